/*
 * Binds PromoCodeAdapter rows from codes parsed with Gson and reads back their text views. bind()
 * creates a holder under a bare FrameLayout with view type 0 and binds one position, so each check
 * sees one row as the list would draw it. A current code is set on the app-wide PromoManager
 * before binding and cleared afterwards.
 */
package ru.zenrenix.taxophone.view.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import promo.PromoCode;
import promo.PromoManager;
import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeAdapterTest {

    /**
     * A fresh Gson fills PromoCode through the class's own field mapping, in the same way a JSON
     * reply would be read.
     */
    private static PromoCode code(String json) {
        return new Gson().fromJson(json, PromoCode.class);
    }

    private static View bind(PromoCodeAdapter adapter, int position) {
        PromoCodeAdapter.PromoCodeViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void aCodesValueExpiryAndRemainingUsesShowAndACodeGivingNothingHidesItsValue() {
        PromoCodeAdapter adapter = new PromoCodeAdapter();
        adapter.setPromoCodes(Arrays.asList(
                code("{\"code\":\"TAXI10\",\"type\":\"promo\",\"value\":\"10%\",\"valid_until\":\"31.12.2026\",\"count\":3}"),
                code("{\"code\":\"SUMMER\",\"type\":\"promo\",\"value\":\"0\"}")));

        // Marks a current code before the rows are bound, so binding runs with a selection in
        // place; it differs in case from TAXI10.
        PromoManager.getInstance().setPromoCode("taxi10");

        View giving = bind(adapter, 0);
        assertEquals("10%", text(giving, R.id.promo_value).getText().toString());
        assertEquals("TAXI10", text(giving, R.id.promo_code).getText().toString());
        assertEquals("31.12.2026", text(giving, R.id.promo_until).getText().toString());
        // A count of 3 shows as x3.
        assertEquals("x3", text(giving, R.id.promo_counter).getText().toString());

        View nothing = bind(adapter, 1);
        // For a value of "0", the value and counter views are invisible and the code moves to the
        // placeholder view instead of promo_code.
        assertEquals(View.INVISIBLE, text(nothing, R.id.promo_value).getVisibility());
        assertEquals("SUMMER", text(nothing, R.id.promo_code_placeholder).getText().toString());
        assertEquals(View.INVISIBLE, text(nothing, R.id.promo_counter).getVisibility());
        // Clears the app-wide selection so it cannot reach later tests.
        PromoManager.getInstance().clearPromoCode();
    }
}
