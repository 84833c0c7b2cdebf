/*
 * Runs the app's start against a local test server whose settings mark the privacy policy as
 * pending. It checks that the start stops at the policy screen, that the screen loads the policy
 * text and shows an accept button, and that accepting opens the main screen and records the
 * acceptance on the server. A second start then goes straight to the main screen. Setup gives each
 * test a fresh server and a signed-in session, and teardown resets Rx before stopping the server.
 */
package ru.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import server.Server;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    private static final String PHONE = "+7 900 111-22-44";

    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // Both location permissions are granted before sign-in, so the start sequence runs with
        // location access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // OrderManager is a shared singleton that outlives each test, so orders left by an earlier
        // test are cleared first.
        OrderManager.getInstance().clearAll();
        Sessions.signIn(server, PHONE);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theStartShowsAnUpdatedPolicyAndAcceptingItOpensTheMainScreenAlsoOnTheNextStart() throws Exception {
        server.accounts.settings.addProperty("privacy_policy_pending", true);
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertEquals(".ui.privacy_policy.PrivacyPolicyActivity", StartSequenceTest.reached(initial, ""));

        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, StartSequenceTest.started).setup().get();
        PrivacyPolicyView view = (PrivacyPolicyView) screen.view;
        // The policy text arrives after the screen is set up, so the test waits for non-empty text
        // before checking its content.
        Sessions.until(() -> view.policyContent.getText().length() > 0);
        assertTrue(view.policyContent.getText().toString().contains("phone number"));
        assertEquals(View.VISIBLE, view.acceptButton.getVisibility());

        Sessions.tap(view.acceptButton);
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(screen, ""));
        // The server must hold the acceptance for this phone; otherwise the next start would show
        // the policy again.
        assertTrue(server.accounts.policyAccepted(PHONE));

        // A fresh InitialActivity acts as the next app start, and with the acceptance stored it
        // skips the policy screen.
        InitialActivity next = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(next, ""));
    }
}
