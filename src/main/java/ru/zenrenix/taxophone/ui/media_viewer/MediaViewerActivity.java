package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * The photo viewer of an order's feedback. Its photo views are not in the build yet: for now the
 * screen has its title only. Leaving it runs the callback its opener handed over, once.
 */
public class MediaViewerActivity extends BaseActivity {
    private static final String MEDIA_URL = "MEDIA_URL";

    private static OrdersHistoryActivity.FinishCallback finishCallback;

    public static void openMediaViewer(Context context, OrdersHistoryActivity.FinishCallback callback, String url) {
        finishCallback = callback;
        context.startActivity(new Intent(context, MediaViewerActivity.class).putExtra(MEDIA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.media_viewer_title);
    }

    @Override
    public void finish() {
        OrdersHistoryActivity.FinishCallback callback = finishCallback;
        finishCallback = null;
        super.finish();
        if (callback != null) {
            callback.execute();
        }
    }
}
