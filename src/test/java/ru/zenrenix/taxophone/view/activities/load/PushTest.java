/*
 * Follows an order push from start to finish: a signed-in user with a running order on the local
 * Server, a push built by Sessions.push, the notification it posts, the PushActivity its content
 * intent opens, and the service its first action starts. Setup grants location and notification
 * permissions and empties the session, order and crew-type singletons. The test subscribes to
 * PushHelper's request-result subject before it starts the service, so the true result from the
 * cancel is recorded.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.reactivex.observers.TestObserver;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import push.PushHelper;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import server.Server;
import settings.AppSettings;
import testing.Sessions;

/** A push about the running order, from the messaging service to its notification, screen and button. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Server server;

    @Before
    public void start() throws IOException {
        server = Server.start(0);
        // POST_NOTIFICATIONS is granted along with location so that posting the push's
        // notification is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppSettings.getInstance().clearSession();
        OrderManager.getInstance().clearAll();
        CrewTypeManager.getInstance().resetState();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void anOrderPushNotifiesOpensItsOrderAndItsButtonCancelsIt() throws Exception {
        Sessions.signIn(server, "+79004445566");
        // Sessions.push takes only strings, so the order id is turned into text here.
        String orderId = String.valueOf(Sessions.runningOrder(server, "+79004445566"));

        // The arguments come in key, value pairs; title and body are what the notification should
        // show.
        Notification notification = Sessions.push("type", "order", "order_id", orderId, "vtm_key", "city-taxi", "title", "Car found", "body", "White sedan");

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push must post exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Car found", shadowOf(notification).getContentTitle().toString());

        // getSavedIntent reads back the intent wrapped in the PendingIntent, so the screen starts
        // as it would from a tap on the notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        PushActivity screen = Robolectric.buildActivity(PushActivity.class, open).setup().get();
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(screen, ""));

        // The test subscribes before the service runs, so a result emitted during the run is
        // caught.
        TestObserver<Boolean> result = PushHelper.getInstance().getRequestResultSubject().test();
        Intent cancel = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(SendRequestFromNotifyService.class, cancel).create().startCommand(0, 1);
        // The cancel finishes later, so the test waits until the notification list is empty before
        // asserting.
        Sessions.until(() -> shadowOf(notifications).size() == 0);
        assertEquals(0, shadowOf(notifications).size());
        // assertValue passes only for exactly one emission, and that emission must be true.
        result.assertValue(true);
    }
}
