/*
 * Phone helpers. They open the dialer with a tel: URI and show a message when no dialer app
 * exists. They also split a free-form phone string into distinct, trimmed numbers.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.PermissionActivity;

/**
 * Вспомогательные методы для работы с номерами телефонов.
 */
public class PhoneUtils
{
    public static void dial(final Context context, final CharSequence phoneNumber)
    {
        // A null number does nothing, while an empty one still opens the dialer with just tel:.
        if (phoneNumber != null)
        {
            final String phoneURL = "tel:" + phoneNumber;
            // ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
            final Intent intent = new Intent(Intent.ACTION_DIAL);

            intent.setData(Uri.parse(phoneURL));

            try
            {
                context.startActivity(intent);
            }
            catch (final ActivityNotFoundException e)
            {
                showNoPhoneMessage(context);
            }
        }
    }

    public static String[] parsePhoneNumbers(String phone)
    {
        if (phone == null)
        {
            // Null input gives a one-element array holding an empty string.
            return new String[]{""};
        }

        //Убираем все буквы
        phone = phone.replaceAll("\\p{Alpha}+", "");
        //Убираем пробелы
        phone = phone.replaceAll("\\s", "");
        //Парсим несколько телефонов
        String[] phones = phone.split("[.,;]");
        //Убираем дубли и пустые номера
        phones = distinctNonEmpty(phones);
        return phones;
    }

    /**
     * Отображает сообщение об отсутствии приложения для звонков.
     */
    private static void showNoPhoneMessage(final Context context)
    {
        // A PermissionActivity shows its own message; any other context gets a short Toast.
        if (context instanceof PermissionActivity)
        {
            PermissionActivity permissionActivity = ((PermissionActivity) context);
            permissionActivity.showMessage(R.string.activity_taxi_company_no_phone_client);
        }
        else
        {
            Toast.makeText(context, R.string.activity_taxi_company_no_phone_client, Toast.LENGTH_SHORT).show();
        }
    }

    private static String[] distinctNonEmpty(String[] array)
    {
        if (array == null || array.length == 0)
        {
            // Input ',' splits into an empty array and returns [""], while letters-only input
            // splits into [""] and comes back as an empty array after filtering.
            return new String[]{""};
        }
        else
        {
            List<String> list = new ArrayList<>();

            for (String s : array)
            {
                if (!TextUtils.isEmpty(s))
                {
                    // Duplicates are compared after trimming, and the first occurrence's position
                    // is kept.
                    if (!list.contains(s.trim()))
                    {
                        list.add(s.trim());
                    }
                }
            }

            return list.toArray(new String[list.size()]);
        }
    }
}
