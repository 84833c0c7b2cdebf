package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import server.Server;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class FinishOrderTest {
    private static final long STEP = 60_000L;

    private Server server;

    @Before
    public void start() throws Exception {
        server = Sessions.startSignedIn("+79005556677", STEP);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void aFinishedTripOpensItsFinishScreenWithTheFare() throws InterruptedException {
        // The summary lists the fare's rows for a company taking several orders
        server.accounts.settings.addProperty("multi_order_enabled", true);
        FinishPaymentTest.followed(server, "+79005556677");
        server.advance(STEP * 4);
        // The launcher's start opens the finish screen, which follows the order on the main looper, over a Wi-Fi connection.
        FinishOrderActivity activity = FinishPaymentTest.finishFromLauncher(null);
        // The trip is finished, so the screen goes straight to rating it, with its summary.
        List<String> summary = new ArrayList<>();
        Sessions.until(() -> {
            summary.clear();
            collectTexts(activity.findViewById(R.id.finish_order_statistics), summary);
            return summary.contains(OrderManager.getInstance().getOrderPriceText());
        });
        // The fare beside Total, the trip's distance beside Distance
        assertEquals(summary.toString(), OrderManager.getInstance().getFormattedCost() + " ₽", summary.get(summary.indexOf("Total") + 1));
        assertEquals("1.3 km", summary.get(summary.indexOf("Distance") + 1));
        // Once the screen is laid out, its labels' texts are laid out over the labels' widths (not cut to a letter)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (int id : new int[]{R.id.statistics_total_cost_lable, R.id.statistics_payment_type_lable, R.id.statistics_time_lable, R.id.statistics_dist_lable}) {
            TextView label = activity.findViewById(id);
            assertEquals(label.getWidth(), label.getLayout().getWidth());
        }
        // The rating bar is five star tiles wide; a tap on the third star fills three of them (the clipped progress layer)
        RatingBar bar = activity.findViewById(R.id.finish_order_rating);
        FinishPaymentTest.rate(activity, 3);
        ClipDrawable chosen = (ClipDrawable) ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
        assertEquals(5 * chosen.getDrawable().getIntrinsicWidth(), bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        assertEquals(3 * 10000 / 5, chosen.getLevel());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
