package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import app.imagecache.ImageCache;
import config.AppConfig;
import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.about.InfoScreensTest;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryChatView;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryDetailView;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryFeedbackView;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTrackView;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import server.Server;
import session.AppSession;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {
    private static final long STEP = 60_000L;

    private Server server;
    private String token;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        Sessions.rxInCallingThread();
        token = Sessions.signIn(server, "+79007778811");
        AppSession.getInstance().clearCache();
        RequirementsManager.getInstance().reset();
        ImageCache.getInstance().reset();
        server.accounts.settings.addProperty("chat_allowed", true);
        server.accounts.settings.addProperty("favorites_enabled", true);
        // The order's detail shows its map
        server.accounts.settings.addProperty("map_type", "osm");
        server.accounts.settings.addProperty("distance_matrix", "false");
        AppConfig.getInstance().loadServerConfig().blockingGet();
    }

    @After
    public void stop() {
        server.accounts.settings.remove("chat_allowed");
        server.accounts.settings.remove("favorites_enabled");
        server.accounts.settings.remove("map_type");
        server.accounts.settings.remove("distance_matrix");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        RequirementsManager.getInstance().reset();
        CrewTypeManager.getInstance().clearInstance();
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theHistoryListsAFinishedOrder() {
        OrdersHistoryActivity activity = openWithAFinishedOrder();

        TextView departure = activity.findViewById(R.id.history_item_departure);
        assertEquals("Tverskaya 1", departure.getText().toString());
    }

    /** Job 1: the past orders by state tab and period; one order's route, tips, tariff and options, and its chat. */
    @Test
    public void pastOrdersByTabAndPeriodThenAnOrdersRouteAndChat() {
        RequirementsManager.getInstance().loadRequirements().blockingGet();
        CrewTypeManager.getInstance().loadCrewState().blockingFirst();
        CrewType economy = CrewTypeManager.getInstance().getCrewTypeById(1);
        Requirement seat = RequirementsManager.getInstance().getRequirements(economy).get(0);
        seat.getValue().setCurrentValue(true);
        RequirementsManager.getInstance().updateRequirement(economy, seat);
        CrewTypeManager.getInstance().selectCrewType(economy);
        OrdersHistoryActivity activity = openWithAFinishedOrder();
        RecyclerView list = activity.findViewById(R.id.orders_recycler_view);
        ViewGroup tabs = activity.findViewById(R.id.filter_tabs);

        tabs.getChildAt(1).performClick();
        idle(200);
        assertEquals(0, list.getAdapter().getItemCount());
        tabs.getChildAt(0).performClick();
        idle(200);
        assertEquals(1, list.getAdapter().getItemCount());
        ViewGroup periods = activity.findViewById(R.id.filter_chips);
        periods.getChildAt(2).performClick();
        idle(300);
        assertEquals(0, list.getAdapter().getItemCount());
        periods.getChildAt(1).performClick();
        idle(300);
        assertTrue(periods.getChildAt(1).isSelected());
        assertEquals(1, list.getAdapter().getItemCount());

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        idle(200);
        OrdersHistoryDetailView detail = find(activity, OrdersHistoryDetailView.class);
        assertNotNull(detail);
        // The tip the driver got (a tenth of the fare on the stand-in server), the tariff and the child seat asked for
        assertTrue(detail.findViewById(R.id.tips_value).isShown());
        assertEquals("15 ₽", ((TextView) detail.findViewById(R.id.tips_value)).getText().toString());
        assertEquals(activity.getText(R.string.order_history_detail_tips_lable), ((TextView) detail.findViewById(R.id.tips_label)).getText());
        assertEquals("Economy", ((TextView) detail.findViewById(R.id.crew_group_text_view)).getText().toString());
        assertEquals("Child seat", ((TextView) ((ViewGroup) detail.findViewById(R.id.requirements_list_layout)).getChildAt(0)).getText().toString());
        detail.findViewById(R.id.map_view_touchable_layer).performClick();
        idle(200);
        assertNotNull(find(activity, OrdersHistoryTrackView.class));

        activity.onBackPressed();
        idle(200);
        find(activity, OrdersHistoryDetailView.class).findViewById(R.id.orders_history_detail_more_options_button).performClick();
        idle(200);
        clickInDialog(activity, R.id.order_history_view_chat);
        assertNotNull(find(activity, OrdersHistoryChatView.class));
    }

    /** Job 2: feedback on a past order: five stars, the driver a favourite, a photo, a comment; sent. */
    @Test
    public void feedbackOnAPastOrder() throws Exception {
        Robolectric.buildContentProvider(InfoScreensTest.Photos.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        OrdersHistoryActivity activity = openTheOrder(openWithAFinishedOrder());
        long orderId = AppSession.getInstance().getCurrentItem().getOrderId();
        find(activity, OrdersHistoryDetailView.class).findViewById(R.id.add_feedback_clickable).performClick();
        idle(200);
        OrdersHistoryFeedbackView feedback = find(activity, OrdersHistoryFeedbackView.class);

        RatingBar stars = feedback.findViewById(R.id.orderRating);
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 5f, true);
        feedback.findViewById(R.id.universalButtonTextView).performClick();
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("favourite", feedback.getFavoriteKind());

        // A photo from the device's ones goes with the feedback
        feedback.findViewById(R.id.addPhotoTextView).performClick();
        MediaViewerActivity photos = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView grid = photos.findViewById(R.id.media_viewer_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(1).findViewById(R.id.grid_item_image_clickable).performClick();
        photos.findViewById(R.id.media_viewer_action).performClick();
        idle(200);

        feedback.findViewById(R.id.commentLink).findViewById(R.id.clickable).performClick();
        idle(200);
        ((EditText) activity.findViewById(R.id.order_comment)).setText("Smooth ride");
        activity.findViewById(R.id.order_comment_done).performClick();
        idle(200);
        find(activity, OrdersHistoryFeedbackView.class).findViewById(R.id.sendCommentView).performClick();
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);

        JsonObject order = ApiClient.dataOf(ApiClient.getApi().getOrdersState(token, true, String.valueOf(orderId), "city-taxi"))
                .getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(5, order.get("rating").getAsInt());
        assertEquals("Smooth ride", order.get("feedback").getAsString());
        assertEquals(1, order.getAsJsonArray("photos").size());
    }

    /** A past order's map opens its track: the one the server kept, from Tverskaya 1 to Arbat. */
    @Test
    public void aPastOrdersTrackIsDrawn() throws Exception {
        OrdersHistoryActivity activity = openTheOrder(openWithAFinishedOrder());
        find(activity, OrdersHistoryDetailView.class).findViewById(R.id.map_view_touchable_layer).performClick();
        idle(200);
        OrdersHistoryTrackView track = find(activity, OrdersHistoryTrackView.class);

        Sessions.until(() -> hasTrack(track));
        assertTrue(hasTrack(track));
    }

    private static boolean hasTrack(View track) {
        MapView map = find(track, MapView.class);
        for (Overlay overlay : map != null ? map.getOverlays() : List.<Overlay>of()) {
            if (overlay instanceof Polyline
                    && ((Polyline) overlay).getActualPoints().toString().equals("[55.751,37.596,0.0, 55.757,37.613,0.0]")) {
                return true;
            }
        }
        return false;
    }

    /** Job 3: a past order's options: repeat it reversed; its departure into a new order; delete it. */
    @Test
    public void aPastOrdersOptions() throws Exception {
        OrdersHistoryActivity activity = openTheOrder(openWithAFinishedOrder());
        activity.openOrderMenu(AppSession.getInstance().getCurrentItem());
        idle(200);
        clickInDialog(activity, R.id.order_history_repeat_reverse);
        assertEquals("Arbat 10", OrderManager.getInstance().getDraft().getAddresses().get(0).getTitle());
        assertTrue(activity.isFinishing());

        activity = openTheOrder(open());
        activity.openOrderMenu(AppSession.getInstance().getCurrentItem());
        idle(200);
        clickInDialog(activity, R.id.order_history_insert_departure);
        assertEquals("Tverskaya 1", OrderManager.getInstance().getDraft().getAddresses().get(0).getTitle());

        activity = openTheOrder(open());
        activity.openOrderMenu(AppSession.getInstance().getCurrentItem());
        idle(200);
        clickInDialog(activity, R.id.order_history_delete_order);
        assertEquals(OrdersHistoryScreen.ORDERS_LIST, activity.presenter.getScreen());
        assertTrue(OrderHistoryRequests.fetchOrders(token, true, "", 1).isEmpty());
    }

    private OrdersHistoryActivity openTheOrder(OrdersHistoryActivity activity) {
        RecyclerView list = activity.findViewById(R.id.orders_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        idle(200);
        return activity;
    }

    private OrdersHistoryActivity openWithAFinishedOrder() {
        Sessions.createOrder();
        server.advance(10 * STEP);
        // The trip is over: no current order is left to block a new one
        OrderManager.getInstance().clearOrders();
        return open();
    }

    private OrdersHistoryActivity open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrdersHistoryActivity.start(host, false, null);
        Intent opened = shadowOf(host).getNextStartedActivity();
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class, opened).setup().get();
        idle(200);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void clickInDialog(OrdersHistoryActivity activity, int id) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View v = f.getView() != null ? f.getView().findViewById(id) : null;
            if (v != null) {
                v.performClick();
                idle(200);
                return;
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    private static <T extends View> T find(OrdersHistoryActivity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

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
