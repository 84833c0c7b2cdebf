package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.android.plugins.RxAndroidPlugins;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import server.Server;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class FinishPaymentTest {
    private static final long STEP = 60_000L;
    private static final String PHONE = "+79005556677";

    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, PHONE);
        OrderManager.getInstance().clearAll();
        CrewTypeManager.getInstance().resetState();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private FinishOrderActivity openFinishScreen(int steps, int seconds) {
        Sessions.createOrder();
        server.advance(STEP * steps);
        OrderManager.getInstance().loadOrders().blockingAwait();
        RxAndroidPlugins.reset();
        connectWifi();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FinishOrderActivity.startFinishOrder(host);
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle(seconds);
        return activity;
    }

    private static void idle(int seconds) {
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private List<String> shown(FinishOrderActivity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void aCashFareIsTakenByTheDriverAndTheScreenGoesBackToTheMap() {
        FinishOrderActivity activity = openFinishScreen(3, 1);

        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.activity_finish_order_payment_success)));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, type == ConnectivityManager.TYPE_WIFI);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(manager).setNetworkInfo(type, info);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            if (view.isShown()) texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
