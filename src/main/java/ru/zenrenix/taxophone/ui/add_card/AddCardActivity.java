package ru.zenrenix.taxophone.ui.add_card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * Adding a bank card. Its card form is not in the build yet: for now the screen has its title
 * only. The opener hears of a card added by its result for REQUEST_CODE.
 */
public class AddCardActivity extends BaseActivity {
    public static final int REQUEST_CODE = 421;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.add_card_title);
    }
}
