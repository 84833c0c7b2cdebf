package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;

/**
 * The state of the selected special-transport bundle. Its own views are not in the build yet: a plain screen with its title for now.
 */
public class BundlesStatusActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_bundles_status);
    }
}
