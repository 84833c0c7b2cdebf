package ru.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

/**
 * The user's family: members who may pay from the account. Its presenter and views (app/family)
 * are not in the build yet: a plain screen with its title for now.
 */
public class FamilyActivity extends BaseActivity {
    /**
     * Runs once when the screen closes, e.g. to refresh the menu that opened it.
     */
    private static BaseOrderActivity.Callback resultCallback;

    public static void start(Context context, BaseOrderActivity.Callback callback) {
        resultCallback = callback;
        context.startActivity(new Intent(context, FamilyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_family);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && resultCallback != null) {
            BaseOrderActivity.Callback callback = resultCallback;
            resultCallback = null;
            callback.execute();
        }
        super.onDestroy();
    }
}
