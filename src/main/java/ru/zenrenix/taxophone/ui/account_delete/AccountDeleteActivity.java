package ru.zenrenix.taxophone.ui.account_delete;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * Deleting the account after the user retypes its phone. Its presenter (account/delete) is not in
 * the build yet: a plain screen with its title for now.
 */
public class AccountDeleteActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AccountDeleteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_account_delete);
    }
}
