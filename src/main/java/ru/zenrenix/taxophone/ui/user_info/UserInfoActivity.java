package ru.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * The signed-in user's profile. Its own views are not in the build yet: a plain screen with its title for now.
 */
public class UserInfoActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_user_info);
    }
}
