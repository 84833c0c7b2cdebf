/*
 * Drives PrivacyPolicyPresenter2 against PolicyScreen, which records what it is given. With status
 * CURRENT the presenter only shows text; with UPDATED it shows a dialog whose accept action
 * records acceptance for the phone on the server and then runs the callback. start signs in, sets
 * the callback to raise the accepted flag, and attaches the screen before any test calls the
 * presenter.
 */
package privacypolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import mvp.BackCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    /**
     * The server's acceptance record is looked up with this same string, spaces and dashes
     * included.
     */
    private static final String PHONE = "+7 900 111-22-33";

    private Server server;
    private final PolicyScreen screen = new PolicyScreen();
    private final PrivacyPolicyPresenter2 presenter = new PrivacyPolicyPresenter2(RuntimeEnvironment.getApplication());
    private boolean accepted;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, PHONE);
        presenter.setCallback(() -> accepted = true);
        presenter.attachView(screen);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theCurrentPolicyIsReadAndBackLeaves() {
        presenter.setPolicyStatus(PrivacyPolicyStatus.CURRENT);
        presenter.showContent();

        assertTrue(screen.text.toString().contains("phone number"));
        // A null accept action shows that the text came through showText and not through the
        // dialog.
        assertNull(screen.accept);
        assertTrue(presenter.isPolicyRequired());
    }

    @Test
    public void anUpdatedPolicyIsAcceptedOnTheServerBeforeGoingOn() {
        presenter.setPolicyStatus(PrivacyPolicyStatus.UPDATED);
        presenter.showContent();

        assertTrue(screen.text.toString().contains("phone number"));
        // Before accept runs, the policy is not marked required and the server has no acceptance
        // for the phone.
        assertFalse(presenter.isPolicyRequired());
        assertFalse(server.accounts.policyAccepted(PHONE));

        screen.accept.invoke();

        assertTrue(server.accounts.policyAccepted(PHONE));
        assertTrue(accepted);
    }

    @Test
    public void theTopBarShowsTheTitle() {
        TopBarView topBar = new TopBarView(RuntimeEnvironment.getApplication());
        // The title reaches the test only through the view's initTopBar, which PolicyScreen
        // records.
        presenter.setupTopBar(topBar, () -> { });
        assertEquals("Privacy policy", screen.title);
    }

    /**
     * Keeps the last values it receives. showDialog sets both text and accept, while showText sets
     * only the text.
     */
    private static final class PolicyScreen implements PrivacyPolicyView2 {
        Spanned text;
        Function0<Unit> accept;
        String title;

        @Override
        public void initTopBar(TopBarView topBar, BackCallback back, String title, boolean backButtonVisible) {
            this.title = title;
        }

        @Override
        public void showText(Spanned text) {
            this.text = text;
        }

        @Override
        public void showDialog(Spanned text, Function0<Unit> accept) {
            this.text = text;
            this.accept = accept;
        }
    }
}
