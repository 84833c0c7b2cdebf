package ru.zenrenix.taxophone.view.activities;

import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

/**
 * The base of the app's working screens, with the order helpers of BaseOrderActivity and all the
 * screen helpers below it.
 */
public abstract class BaseActivity extends BaseOrderActivity {

    /**
     * Shows a screen whose own views are not in the build yet: its title only.
     */
    protected void showPlainScreen(int titleId) {
        setContentView(R.layout.activity_plain);
        ((TextView) findViewById(R.id.plain_title)).setText(titleId);
    }
}
