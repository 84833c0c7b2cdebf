/*
 * Tests the orders history screen against a local server. It covers filtering past orders by state
 * tab and period, one order's detail, map track and chat, feedback with rating, favourite, photo
 * and comment, and the options menu's repeat, departure reuse and delete. Setup clears in-memory
 * caches and switches on the server settings the screens need, and teardown removes them and
 * reloads the config. open, openTheOrder and openOrderMenu chain to reach the order's menu, and
 * clickInDialog taps an item inside a shown fragment. find walks the view tree by type, because
 * these screens swap in custom views rather than new activities.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import api.ApiClient;
import app.dralato.OrdersHistoryScreen;
import app.crew.CrewTypeManager;
import app.history.OrderHistoryRequests;
import history.PastOrdersTest;
import app.imagecache.ImageCache;
import config.AppConfig;
import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.about.InfoScreensTest;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryChatView;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryDetailView;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryFeedbackView;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTrackView;
import requirements.RequirementsManager;
import server.Server;
import session.AppSession;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {
    /**
     * One minute in milliseconds. The tests advance the server by 10 * STEP, that is 600,000 ms.
     */
    private static final long STEP = 60_000L;

    private Server server;
    /**
     * Token from sign-in, used to query the server's API directly in the asserts.
     */
    private String token;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        Sessions.rxAnswersOnMainLooper();
        token = Sessions.signIn(server, "+79007778811");
        // Clears process-wide caches so orders, requirements and images from an earlier test
        // cannot show up.
        AppSession.getInstance().clearCache();
        OrderManager.getInstance().clearAll();
        RequirementsManager.getInstance().reset();
        ImageCache.getInstance().reset();
        server.accounts.settings.addProperty("chat_allowed", true);
        server.accounts.settings.addProperty("favorites_enabled", true);
        // The order's detail shows its map
        server.accounts.settings.addProperty("map_type", "osm");
        server.accounts.settings.addProperty("distance_matrix", "false");
        // The list's period chips, a past order's repeat and options, and the feedback's photos (with cashless payment)
        server.accounts.settings.addProperty("history_period_filter", true);
        server.accounts.settings.addProperty("order_repeat_enabled", true);
        server.accounts.settings.addProperty("cashless_enabled", true);
    }

    @After
    public void stop() {
        server.accounts.settings.remove("chat_allowed");
        server.accounts.settings.remove("favorites_enabled");
        server.accounts.settings.remove("map_type");
        server.accounts.settings.remove("distance_matrix");
        server.accounts.settings.remove("history_period_filter");
        server.accounts.settings.remove("order_repeat_enabled");
        // Only aPastOrdersOptions adds this setting, but removing it here after every test does no
        // harm.
        server.accounts.settings.remove("multi_order_enabled");
        server.accounts.settings.remove("cashless_enabled");
        // Reloads the config once the settings are removed, so the next test starts from the
        // server's defaults.
        AppConfig.getInstance().loadServerConfig().blockingGet();
        RequirementsManager.getInstance().reset();
        CrewTypeManager.getInstance().clearInstance();
        Sessions.rxReset();
        server.stop();
    }

    /** The past orders by state tab and period; one order's route, tips, tariff and options, its track on a map, and its chat. */
    @Test
    public void pastOrdersByTabAndPeriodThenAnOrdersRouteAndChat() throws Exception {
        MainActivity main = withAFinishedOrder();
        // Tips order 1001 with 15. The detail below shows it as "15 ₽".
        tip(1001, 15);
        OrdersHistoryActivity activity = open(main);
        RecyclerView list = activity.findViewById(R.id.orders_recycler_view);
        ViewGroup tabs = activity.findViewById(R.id.filter_tabs);

        // Filter tab 1 shows none of the finished orders; tab 0 shows the one order.
        Sessions.tap(tabs.getChildAt(1));
        idle(200);
        assertEquals(0, list.getAdapter().getItemCount());
        Sessions.tap(tabs.getChildAt(0));
        idle(200);
        assertEquals(1, list.getAdapter().getItemCount());
        ViewGroup periods = activity.findViewById(R.id.filter_chips);
        // Period chip 2 leaves the list empty. Chip 1 brings the order back and stays selected.
        Sessions.tap(periods.getChildAt(2));
        idle(300);
        assertEquals(0, list.getAdapter().getItemCount());
        Sessions.tap(periods.getChildAt(1));
        idle(300);
        assertTrue(periods.getChildAt(1).isSelected());
        assertEquals(1, list.getAdapter().getItemCount());

        assertEquals("Tverskaya 1", ((TextView) list.getChildAt(0).findViewById(R.id.history_item_departure)).getText().toString());
        Sessions.tap(list.getChildAt(0));
        idle(200);
        // The detail is a view inside this activity, so it is found by type in the view tree.
        OrdersHistoryDetailView detail = find(activity, OrdersHistoryDetailView.class);
        assertNotNull(detail);
        // The tip paid for the order on the gate, the tariff and the child seat asked for
        assertTrue(detail.findViewById(R.id.tips_value).isShown());
        assertEquals("15 ₽", ((TextView) detail.findViewById(R.id.tips_value)).getText().toString());
        assertEquals(activity.getText(R.string.order_history_detail_tips_lable), ((TextView) detail.findViewById(R.id.tips_label)).getText());
        assertEquals("Economy", ((TextView) detail.findViewById(R.id.crew_group_text_view)).getText().toString());
        assertEquals("Child seat", ((TextView) ((ViewGroup) detail.findViewById(R.id.requirements_list_layout)).getChildAt(0)).getText().toString());
        // The map opens the track the server kept, from Tverskaya 1 to Arbat
        Sessions.tap(detail.findViewById(R.id.map_view_touchable_layer));
        idle(200);
        OrdersHistoryTrackView track = find(activity, OrdersHistoryTrackView.class);
        // The track arrives asynchronously; the test waits until the map holds the expected
        // polyline.
        Sessions.until(() -> hasTrack(track));
        assertTrue(hasTrack(track));

        // Back leaves the track for the order's detail, where the options button is found again.
        activity.onBackPressed();
        idle(200);
        Sessions.tap(find(activity, OrdersHistoryDetailView.class).findViewById(R.id.orders_history_detail_more_options_button));
        idle(200);
        clickInDialog(activity, R.id.order_history_view_chat);
        assertNotNull(find(activity, OrdersHistoryChatView.class));
    }

    /** Feedback on a past order: one star offers no blacklist; five stars, the driver a favourite, a photo, a comment; sent. */
    @Test
    public void feedbackOnAPastOrder() throws Exception {
        // Registers the photo provider under the "media" authority and grants image reads, so the
        // media viewer has pictures to list.
        Robolectric.buildContentProvider(InfoScreensTest.Photos.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        OrdersHistoryActivity activity = openTheOrder(open(withAFinishedOrder()));
        // The id of the order now open, used below to read it back from the server.
        long orderId = AppSession.getInstance().getCurrentItem().getOrderId();
        // No tip was given for it: the detail shows none.
        assertFalse(find(activity, OrdersHistoryDetailView.class).findViewById(R.id.tips_value).isShown());
        Sessions.tap(find(activity, OrdersHistoryDetailView.class).findViewById(R.id.add_feedback_clickable));
        idle(200);
        OrdersHistoryFeedbackView feedback = find(activity, OrdersHistoryFeedbackView.class);

        // One star offers no blacklist while the company allows favourites alone
        RatingBar stars = feedback.findViewById(R.id.orderRating);
        // One pixel inside the left padding lands on the first star, so the rating is 1.
        touch(stars, stars.getPaddingLeft() + 1);
        assertEquals(1f, stars.getRating(), 0f);
        // The favourite/blacklist button is hidden at one star.
        assertFalse(feedback.findViewById(R.id.universalButtonTextView).isShown());

        // A finger on the fifth star
        touch(stars, stars.getWidth() - stars.getPaddingRight() - 1);
        assertEquals(5f, stars.getRating(), 0f);
        Sessions.tap(feedback.findViewById(R.id.universalButtonTextView));
        idle(300);
        // Confirms the dialog the button raised. The view then records the favourite kind.
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle(300);
        assertEquals("favourite", feedback.getFavoriteKind());

        // A photo from the device's ones goes with the feedback
        Sessions.tap(feedback.findViewById(R.id.addPhotoTextView));
        // The media viewer is built from the intent the feedback started. Its second grid item is
        // chosen, and the action button returns it.
        MediaViewerActivity photos = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView grid = photos.findViewById(R.id.media_viewer_grid);
        idle(200);
        Sessions.tap(grid.getChildAt(1).findViewById(R.id.grid_item_image_clickable));
        Sessions.tap(photos.findViewById(R.id.media_viewer_action));
        idle(200);

        // The comment link opens a comment editor in the activity. Its text is typed, then
        // confirmed with done.
        Sessions.tap(feedback.findViewById(R.id.commentLink).findViewById(R.id.clickable));
        idle(200);
        ((EditText) activity.findViewById(R.id.order_comment)).setText("Smooth ride");
        Sessions.tap(activity.findViewById(R.id.order_comment_done));
        idle(200);
        // The feedback view is looked up again after the comment editor, before sending.
        Sessions.tap(find(activity, OrdersHistoryFeedbackView.class).findViewById(R.id.sendCommentView));
        idle(300);
        // Kept among the favourites
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle(1000);

        // Reads the order back through the API using the test's token. It checks rating 5, the
        // comment, one photo and, from the server's own record, the favourite kind.
        JsonObject order = ApiClient.dataOf(ApiClient.getApi().getOrdersState(token, true, String.valueOf(orderId), "city-taxi"))
                .getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(5, order.get("rating").getAsInt());
        assertEquals("Smooth ride", order.get("feedback").getAsString());
        assertEquals(1, order.getAsJsonArray("photos").size());
        assertEquals("favourite", server.orders.favouriteKind(orderId));
    }

    private static boolean hasTrack(View track) {
        // A track view without a MapView gives an empty list, so hasTrack returns false.
        MapView map = find(track, MapView.class);
        for (Overlay overlay : map != null ? map.getOverlays() : List.<Overlay>of()) {
            // Matches only a polyline whose points print exactly as these two, in this order; an
            // extra point would fail the match.
            if (overlay instanceof Polyline
                    && ((Polyline) overlay).getActualPoints().toString().equals("[55.757,37.613,0.0, 55.751,37.596,0.0]")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A past order's options: repeat it reversed, while another order goes on, and send it from the new main screen;
     * its departure into a new order; delete it.
     */
    @Test
    public void aPastOrdersOptions() throws Exception {
        // The stand-in's own map (Yandex's) looks up the place under its pin; orders may go on side by side
        server.accounts.settings.addProperty("map_type", "yandex");
        // Lets the new order run while the past one is repeated.
        server.accounts.settings.addProperty("multi_order_enabled", true);
        // A Business trip (not the first tariff), over and done with
        Sessions.runningOrder(server, "+79007778811", "crew_group", 3);
        server.advance(10 * STEP);
        MainActivity main = Sessions.launch();
        // A car ordered from the device's place, the one the map found
        Sessions.until(() -> OrderManager.getInstance().getDeparture() != null);
        Sessions.connectWifi();
        // Sends an order from the main screen; reaching crew selection shows it was placed.
        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        OrdersHistoryActivity activity = openTheOrder(open(main));
        openOrderMenu(activity);
        // Repeat reversed makes the past order's destination the draft's first address, and the
        // history screen closes.
        clickInDialog(activity, R.id.order_history_repeat_reverse);
        assertEquals("Arbat 10", OrderManager.getInstance().getDraft().getAddresses().get(0).getTitle());
        assertTrue(activity.isFinishing());

        // A new main screen opens on the draft: once its map has settled on the device's place, the order goes from Arbat 10
        main = Sessions.next(activity, MainActivity.class);
        // Waits two seconds of wall-clock time through Sessions.until, so the new main screen's
        // map can settle first.
        long settled = System.currentTimeMillis() + 2000;
        Sessions.until(() -> System.currentTimeMillis() > settled);
        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        // The server's copy of the order just sent, looked up by the current order's id.
        JsonObject sent = server.orders.order(OrderManager.getInstance().getCurrentOrder().getOrderId());
        assertEquals("Arbat 10", sent.getAsJsonArray("addresses").get(0).getAsJsonObject().get("address").getAsString());
        // in the past order's tariff
        assertEquals(3, sent.get("crew_group").getAsInt());

        // The history again from the main screen's side menu
        activity = openTheOrder(open(main));
        openOrderMenu(activity);
        // Insert departure puts the past order's departure first in the draft, and the history
        // screen closes again.
        clickInDialog(activity, R.id.order_history_insert_departure);
        assertEquals("Tverskaya 1", OrderManager.getInstance().getDraft().getAddresses().get(0).getTitle());
        assertTrue(activity.isFinishing());

        activity = openTheOrder(open(main));
        openOrderMenu(activity);
        clickInDialog(activity, R.id.order_history_delete_order);
        // After deleting, the screen is back on the list and the server's first page of past
        // orders is empty.
        assertEquals(OrdersHistoryScreen.ORDERS_LIST, activity.presenter.getScreen());
        assertTrue(OrderHistoryRequests.fetchOrders(token, true, "", 1).isEmpty());
    }

    private OrdersHistoryActivity openTheOrder(OrdersHistoryActivity activity) {
        RecyclerView list = activity.findViewById(R.id.orders_recycler_view);
        // Taps the first row and waits 200 ms for the detail to open.
        Sessions.tap(list.getChildAt(0));
        idle(200);
        return activity;
    }

    /** The order's menu, by its detail's options button. */
    private static void openOrderMenu(OrdersHistoryActivity activity) {
        Sessions.tap(find(activity, OrdersHistoryDetailView.class).findViewById(R.id.orders_history_detail_more_options_button));
        idle(200);
    }

    /** An Economy trip with a child seat from Tverskaya 1 to Arbat 10, over and done with; the main screen the launcher opens. */
    private MainActivity withAFinishedOrder() throws Exception {
        // Places the past order, moves the server ten steps on, then launches the app.
        PastOrdersTest.order(server, "+79007778811");
        server.advance(10 * STEP);
        return Sessions.launch();
    }

    /** The client's tip for the order, paid on the gate as the finish screen pays it. */
    private void tip(long orderId, double amount) throws Exception {
        // The gate is set to accept payments before the tip is posted to it.
        server.gate.setPaying(true);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("taxi_id", "1");
        attributes.addProperty("pay_token", "card-1");
        attributes.addProperty("payment_systems", "card");
        // String.valueOf of a double: 15 becomes "15.0".
        attributes.addProperty("amount", String.valueOf(amount));
        attributes.addProperty("order_id", String.valueOf(orderId));
        JsonObject data = new JsonObject();
        data.addProperty("type", "tips_by_order");
        data.add("attributes", attributes);
        JsonObject body = new JsonObject();
        body.add("data", data);
        // Posts the tip straight to the server's gate endpoint over HTTP on its port, and closes
        // the response.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://127.0.0.1:" + server.port() + "/gate/tips_by_order")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString())).build()).execute().close();
    }

    /** The history, from the main screen's side menu. */
    private static OrdersHistoryActivity open(MainActivity main) {
        Sessions.sideMenu(main, R.id.nav_item_orders_history);
        idle(200);
        // Consumes the intent the main screen started, so each call needs a fresh side-menu tap.
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(200);
        return activity;
    }

    /** A finger's tap at x in the view, dispatched through its window. */
    private static void touch(View view, float x) {
        // Runs the ready tasks first so the view is laid out before its position is read.
        idle(0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window x is the view's left plus the offset; y is the view's vertical middle.
        Sessions.touch(view, at[0] + x, at[1] + view.getHeight() / 2f);
        idle(200);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void clickInDialog(OrdersHistoryActivity activity, int id) {
        // Checks only fragments that have a view and taps the first match. It throws if no
        // fragment shows the id.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View v = f.getView() != null ? f.getView().findViewById(id) : null;
            if (v != null) {
                Sessions.tap(v);
                idle(200);
                return;
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    private static <T extends View> T find(OrdersHistoryActivity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match, or
     * null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
