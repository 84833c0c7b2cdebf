package testing;

import com.google.gson.JsonObject;

import android.content.Context;

import address.history.HistoryAddress;
import api.ApiClient;
import app.address3.AddressBeforeCreating;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import java.util.Date;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.TaxophoneApplication;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import server.Server;
import vtm.VtmGroupProvider;

/**
 * Signs a phone in on the stand-in server as the app's user, runs Rx work in the calling thread,
 * and creates an order.
 */
public final class Sessions {
    private Sessions() {
    }

    public static String signIn(Server server, String phone) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("phone", phone);
        ApiClient.dataOf(ApiClient.getApi().requestSmsCode(request));
        request.addProperty("code", server.accounts.smsCode(phone));
        String token = ApiClient.dataOf(ApiClient.getApi().confirmSmsCode(request)).get("token").getAsString();
        TaxophoneApplication.instance().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
        return token;
    }

    /**
     * A stand-in server whose orders move on a step at a time, Rx work in the calling thread, the
     * phone signed in, and no earlier test's orders or crew types left in the app-wide managers.
     */
    public static Server startSignedIn(String phone, long step) throws Exception {
        Server server = Server.start(0);
        server.orders.setStep(step);
        rxInCallingThread();
        signIn(server, phone);
        OrderManager.getInstance().clearAll();
        CrewTypeManager.getInstance().resetState();
        return server;
    }

    public static void rxInCallingThread() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    /** Rx work in the calling thread, and its answers taken on the main looper, as the app's screens take them. */
    public static void rxAnswersOnMainLooper() {
        rxInCallingThread();
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> io.reactivex.android.schedulers.AndroidSchedulers.from(android.os.Looper.getMainLooper()));
    }

    /** Also ends the test's timers and polls still running on Rx's own threads, so none reaches the next test. */
    public static void rxReset() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        Schedulers.shutdown();
        Schedulers.start();
    }

    public static HistoryAddress address(String title, double lat, double lon) {
        HistoryAddress address = new HistoryAddress();
        address.setTitle(title);
        address.setSubtitle("Moscow");
        address.setLatitude(lat);
        address.setLongitude(lon);
        address.setHash(title);
        address.setLastUsed(new Date());
        return address;
    }

    /** Creates an order from Tverskaya to Arbat in the company "city-taxi" and loads its state. */
    public static OrderForCreatingResponse createOrder() {
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        OrderManager manager = OrderManager.getInstance();
        manager.setAddress(0, new AddressBeforeCreating(address("Tverskaya 1", 55.757, 37.613)));
        manager.setAddress(1, new AddressBeforeCreating(address("Arbat 10", 55.751, 37.596)));
        manager.generateOrderToken();
        OrderForCreatingResponse created = manager.createOrder().blockingGet();
        manager.loadOrders().blockingAwait();
        return created;
    }

    /** Runs the main looper on, with the background requests answering in real time, until the condition holds (ten seconds at most). */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
    }

    /** Clicks the first shown text holding the text, or the clickable view around it. */
    public static void click(android.app.Activity activity, String text) {
        java.util.List<android.widget.TextView> found = new java.util.ArrayList<>();
        findTexts(activity.getWindow().getDecorView(), text, found);
        android.view.View view = found.get(0);
        while (!view.isClickable()) {
            view = (android.view.View) view.getParent();
        }
        tap(view);
    }

    /**
     * A user's tap, once the main looper is idle and the window has laid the screen out: on a view that
     * is shown and on screen only (performClick also fires on hidden ones, or ones of no size).
     */
    public static void tap(android.view.View view) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(view + " is not shown", view.isShown());
        android.graphics.Rect seen = new android.graphics.Rect();
        android.view.View window = view.getRootView();
        org.junit.Assert.assertTrue(view + " is not on screen", view.getGlobalVisibleRect(seen)
                && !seen.isEmpty() && seen.intersect(0, 0, window.getWidth(), window.getHeight()));
        view.performClick();
    }

    /** The menu button's tap opens the side menu, drawn frame by frame (16 ms apart) as it slides open, and its item's tap. */
    public static void sideMenu(android.app.Activity main, int item) {
        tap(main.findViewById(ru.zenrenix.taxophone.R.id.taxi_company_logo_clickable));
        android.view.View window = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !main.findViewById(item).isShown(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            window.draw(canvas);
        }
        tap(main.findViewById(item));
    }

    /**
     * The launcher's start on a device that has chosen no company yet and lets the app locate it, located in
     * Moscow, where the user taps City Taxi on the company list the start shows: the main screen the start then opens.
     */
    public static ru.zenrenix.taxophone.view.activities.MainActivity launch() throws InterruptedException {
        org.robolectric.Shadows.shadowOf(TaxophoneApplication.instance()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // A new process: no orders an earlier test's start left in the app-wide managers
        OrderManager.getInstance().clearAll();
        application.ApplicationProvider.getInstance().reset();
        vtm.VtmGroupProvider.getInstance().reset();
        config.AppConfig.getInstance().resetVtmSelection();
        ru.zenrenix.taxophone.view.activities.load.StartSequenceTest.locate(55.75, 37.61);
        org.robolectric.android.controller.ActivityController<?> initial = org.robolectric.Robolectric.buildActivity(ru.zenrenix.taxophone.view.activities.load.InitialActivity.class).setup();
        org.junit.Assert.assertEquals(".view.activities.SelectVtmActivity", ru.zenrenix.taxophone.view.activities.load.StartSequenceTest.reached(initial.get(), ""));
        // The start that finished on the company list ends as the system ends it, its work with it
        initial.pause().stop().destroy();
        android.app.Activity companies = next(initial.get(), ru.zenrenix.taxophone.view.activities.SelectVtmActivity.class);
        click(companies, "City Taxi");
        org.junit.Assert.assertEquals(".view.activities.load.InitialActivity", ru.zenrenix.taxophone.view.activities.load.StartSequenceTest.reached(companies, ""));
        android.app.Activity start = next(companies, ru.zenrenix.taxophone.view.activities.load.InitialActivity.class);
        org.junit.Assert.assertEquals(".view.activities.MainActivity", ru.zenrenix.taxophone.view.activities.load.StartSequenceTest.reached(start, ""));
        return next(start, ru.zenrenix.taxophone.view.activities.MainActivity.class);
    }

    /** The launcher's start to the main screen, and there the side menu's item: the screen the item opens. */
    public static <T extends android.app.Activity> T fromSideMenu(int item, Class<T> screen) throws InterruptedException {
        android.app.Activity main = launch();
        sideMenu(main, item);
        // The screen opens as the drawer starts closing
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        return next(main, screen);
    }

    /** The screen the activity started last (or the one StartSequenceTest.reached took), which must be the one named, set up as Android starts it. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> screen) {
        android.content.Intent started = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        if (started == null) {
            started = ru.zenrenix.taxophone.view.activities.load.StartSequenceTest.started;
        }
        org.junit.Assert.assertEquals(screen.getName(), started.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(screen, started).setup().get();
    }

    /** A finger's drag across the window of the view, in the window's pixels: down, moved in ten steps 16 ms apart, lifted. */
    public static void drag(android.view.View view, float fromX, float fromY, float toX, float toY) {
        android.view.View window = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, toX, toY, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void findTexts(android.view.View view, String text, java.util.List<android.widget.TextView> found) {
        if (view instanceof android.widget.TextView && view.isShown() && ((android.widget.TextView) view).getText().toString().contains(text)) {
            found.add((android.widget.TextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                findTexts(((android.view.ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
