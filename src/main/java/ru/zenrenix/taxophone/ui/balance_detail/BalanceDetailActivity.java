package ru.zenrenix.taxophone.ui.balance_detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * The history of an account's balance. Its pages (BalanceDetailFragment, AccountPagerAdapter) are
 * not in the build yet: a plain screen with its title for now.
 */
public class BalanceDetailActivity extends BaseActivity {
    /**
     * The account the screen opens on: 1 the company's, 2 the card's, 0 the first one.
     */
    private static final String EXTRA_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    public static void start(Context context) {
        start(context, 0);
    }

    public static void start(Context context, int accountType) {
        Intent intent = new Intent(context, BalanceDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_TYPE, accountType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_balance_detail);
    }
}
