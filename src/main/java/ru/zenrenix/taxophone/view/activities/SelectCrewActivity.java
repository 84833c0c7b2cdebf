package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;

/**
 * Following an order: the crews offered, the chosen car on its way, the trip. Its views
 * (view/view/select_crew) are not in the build yet: a plain screen with its title for now.
 */
public class SelectCrewActivity extends BaseActivity {
    private static final String EXTRA_ORDER_ID = "ORDER_ID";
    private static final String EXTRA_AUTO_SELECT = "AUTO_SELECT";

    /**
     * Opens the order with this id; null opens the current order.
     */
    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    /**
     * Opens the current order with the crew chosen automatically.
     */
    public static void startAutoSelect(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra(EXTRA_AUTO_SELECT, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_select_crew);
    }
}
