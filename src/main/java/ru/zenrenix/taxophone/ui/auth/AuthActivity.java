package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * Sign-in by phone number and SMS code. Its presenter and views (auth2) are not in the build yet:
 * a plain screen with its title for now.
 */
public class AuthActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_auth);
    }
}
