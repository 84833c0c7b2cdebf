/*
 * Signs a user in on a local test server and gives the account's settings a Telegram link. It then
 * opens the contact screen from the side menu and taps that link. Location permissions are granted
 * before sign-in. The RxJava hooks are reset in stop before the server goes down.
 */
package app.chatlinks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

import server.Server;

import testing.Sessions;

/** The company's messenger links, as its settings give them, open in the messenger's app. */
@RunWith(RobolectricTestRunner.class)
public class ChatLinksTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Sessions.signIn(server, "+7 900 666-77-88");
        // Both assertions compare against this exact string, so the link shown and the link opened
        // must match it unchanged.
        server.accounts.settings.addProperty("telegram_chat", "https://t.me/citytaxi");
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** The contact screen of the main screen's side menu lists the company's Telegram chat. */
    @Test
    public void aTappedMessengerOpensTheCompanysChatInItsApp() throws Exception {
        FeedbacksActivity activity = Sessions.fromSideMenu(R.id.nav_item_feedback, FeedbacksActivity.class);
        // The text appears only after the screen has loaded the settings, so the test waits until
        // a TextView with the link is found before tapping it.
        Sessions.until(() -> {
            ArrayList<android.widget.TextView> found = new ArrayList<>();
            Sessions.findTexts(activity.getWindow().getDecorView(), "https://t.me/citytaxi", found);
            return !found.isEmpty();
        });

        Sessions.click(activity, "https://t.me/citytaxi");
        // Robolectric records the started intent instead of launching it. Its package pins the
        // Telegram app, and its data is the link itself.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.telegram.messenger", opened.getPackage());
        assertEquals("https://t.me/citytaxi", opened.getDataString());
    }
}
