package testing;

import com.google.gson.JsonObject;

import address.history.HistoryAddress;
import java.util.Date;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.TaxophoneApplication;

import server.Server;

/**
 * Signs a phone in on the stand-in server as the app's user, runs Rx work in the calling thread,
 * puts orders on the stand-in server, and the user's gestures: taps, the side menu, drags.
 */
public final class Sessions {
    private Sessions() {
    }

    /** Signs the phone in by the app's own two steps (the code the server sent it): the app keeps the session's token, the phone and the client id. */
    public static String signIn(Server server, String phone) throws Exception {
        settings.AppSettings.getInstance().requestCode(phone).blockingGet();
        return settings.AppSettings.getInstance().confirmCode(phone, server.accounts.smsCode(phone)).blockingGet();
    }

    /**
     * A stand-in server whose orders move on a step at a time, Rx work in the calling thread, and the
     * phone signed in (the user's first start, StartSequenceTest.pickCityTaxi, then starts a new process).
     */
    public static Server startSignedIn(String phone, long step) throws Exception {
        Server server = Server.start(0);
        server.orders.setStep(step);
        rxInCallingThread();
        signIn(server, phone);
        return server;
    }

    /** The device on Wi-Fi (and mobile data), connected. */
    public static void connectWifi() {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) TaxophoneApplication.instance().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{android.net.ConnectivityManager.TYPE_WIFI, android.net.ConnectivityManager.TYPE_MOBILE}) {
            android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    type == android.net.ConnectivityManager.TYPE_WIFI);
            org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", type == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            org.robolectric.Shadows.shadowOf(manager).setNetworkInfo(type, info);
        }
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

    /**
     * Puts a running order for the client with the phone on the stand-in server: from Tverskaya 1 to Arbat 10, with the fields
     * given as key, value pairs (as the app's create sends them; a later one takes an earlier's place); its id.
     */
    public static long runningOrder(Server server, String phone, Object... fields) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        JsonObject order = new JsonObject();
        order.add("addresses", gson.toJsonTree(java.util.List.of(
                java.util.Map.of("address", "Tverskaya 1", "subtitle", "Moscow", "lat", 55.757, "lon", 37.613),
                java.util.Map.of("address", "Arbat 10", "subtitle", "Moscow", "lat", 55.751, "lon", 37.596))));
        for (int i = 0; i < fields.length; i += 2) {
            order.add((String) fields[i], gson.toJsonTree(fields[i + 1]));
        }
        return server.orders.place(phone, order);
    }

    /**
     * A running order put on the server for the client (runningOrder), and the server's push that a car is being chosen for it,
     * whose notification's tap opens its crew screen: the device follows the order from then on. Its id.
     */
    public static long followedOrder(Server server, String phone, Object... fields) throws InterruptedException {
        long id = runningOrder(server, phone, fields);
        android.app.Notification shown = push("type", "select_crew", "order_id", String.valueOf(id), "vtm_key", "city-taxi",
                "title", "Your order", "body", "A car is sought");
        org.robolectric.android.controller.ActivityController<?> opened = org.robolectric.Robolectric.buildActivity(
                ru.zenrenix.taxophone.view.activities.load.PushActivity.class, org.robolectric.Shadows.shadowOf(shown.contentIntent).getSavedIntent()).setup();
        org.junit.Assert.assertEquals(".view.activities.SelectCrewActivity", ru.zenrenix.taxophone.view.activities.load.StartSequenceTest.reached(opened.get(), ""));
        opened.pause().stop().destroy();
        return id;
    }

    /** The server's push with the data (key, value pairs), delivered to the app as Firebase delivers it (the host's part): the notification the app shows. */
    public static android.app.Notification push(String... data) {
        org.robolectric.Shadows.shadowOf(TaxophoneApplication.instance()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        com.google.firebase.messaging.RemoteMessage.Builder message = new com.google.firebase.messaging.RemoteMessage.Builder("app");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        org.robolectric.shadows.ShadowNotificationManager manager = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                TaxophoneApplication.instance().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        java.util.List<android.app.Notification> before = manager.getAllNotifications();
        org.robolectric.Robolectric.setupService(ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService.class)
                .onMessageReceived(message.build());
        // The one this push added: the manager lists its notifications in no set order.
        java.util.List<android.app.Notification> shown = manager.getAllNotifications();
        shown.removeAll(before);
        return shown.get(0);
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

    /** Whether the view draws something a user sees: its window drawn with it differs from its window drawn without it (native graphics). */
    public static boolean draws(android.view.View view) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.graphics.Bitmap with = drawn(view.getRootView());
        int visibility = view.getVisibility();
        view.setVisibility(android.view.View.INVISIBLE);
        android.graphics.Bitmap without = drawn(view.getRootView());
        view.setVisibility(visibility);
        return !with.sameAs(without);
    }

    private static android.graphics.Bitmap drawn(android.view.View window) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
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

    /** The user's first start in Moscow (StartSequenceTest.pickCityTaxi), City Taxi tapped on its company list: the main screen it opens. */
    public static ru.zenrenix.taxophone.view.activities.MainActivity launch() throws InterruptedException {
        return org.robolectric.Robolectric.buildActivity(ru.zenrenix.taxophone.view.activities.MainActivity.class,
                ru.zenrenix.taxophone.view.activities.load.StartSequenceTest.toMain(55.75, 37.61)).setup().get();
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

    /** A finger put on the middle of the shown view, moved by (dx, dy) and lifted, as drag does. */
    public static void drag(android.view.View view, float dx, float dy) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(view + " is not shown", view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        drag(view, x, y, x + dx, y + dy);
    }

    /** A finger's tap at the point of the view's window, in the window's pixels: down, lifted 50 ms later, and the main looper run on 100 ms. */
    public static void touch(android.view.View view, float x, float y) {
        android.view.View window = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** The shown texts in the activity's window holding the text. */
    public static java.util.List<android.widget.TextView> texts(android.app.Activity activity, String text) {
        java.util.List<android.widget.TextView> found = new java.util.ArrayList<>();
        findTexts(activity.getWindow().getDecorView(), text, found);
        return found;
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
