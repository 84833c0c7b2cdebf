package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * About the app. Its own views are not in the build yet: a plain screen with its title for now.
 */
public class AboutActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_about);
    }
}
