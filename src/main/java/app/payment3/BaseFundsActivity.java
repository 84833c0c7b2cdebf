/*
 * Base for funds screens where the back press just finishes the activity, with a public
 * LinkedHashMap that keeps views by integer key in insertion order.
 */
package app.payment3;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.zenrenix.taxophone.view.activities.BaseActivity;

public abstract class BaseFundsActivity extends BaseActivity {

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void onBackPressed() {
        finish();
    }
}
