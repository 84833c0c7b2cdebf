package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

/**
 * Topping up the account. Its payment form is not in the build yet: for now the screen has its
 * title only. Leaving it runs the callback its opener handed over, once, so the opener reloads
 * the balance.
 */
public class FundsFillingActivity extends BaseActivity {
    private static BaseOrderActivity.Callback finishCallback;

    public static void start(Context context, BaseOrderActivity.Callback callback) {
        finishCallback = callback;
        context.startActivity(new Intent(context, FundsFillingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.funds_filling_title);
    }

    @Override
    public void finish() {
        BaseOrderActivity.Callback callback = finishCallback;
        finishCallback = null;
        super.finish();
        if (callback != null) {
            callback.execute();
        }
    }
}
