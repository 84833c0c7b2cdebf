package ru.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privacypolicy.PrivacyPolicyPresenter2;
import privacypolicy.PrivacyPolicyStatus;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyViewTest {
    private static final String PHONE = "+7 900 111-22-44";

    private Server server;
    private boolean accepted;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, PHONE);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void showsTheUpdatedPolicyAndTheButtonAcceptsIt() {
        PrivacyPolicyPresenter2 presenter = new PrivacyPolicyPresenter2(RuntimeEnvironment.getApplication());
        PrivacyPolicyView view = new PrivacyPolicyView(RuntimeEnvironment.getApplication());
        presenter.setCallback(() -> accepted = true);
        presenter.setPolicyStatus(PrivacyPolicyStatus.UPDATED);
        presenter.attachView(view);

        presenter.showContent();

        assertTrue(view.policyContent.getText().toString().contains("phone number"));
        assertEquals(View.VISIBLE, view.acceptButton.getVisibility());

        view.acceptButton.performClick();

        assertTrue(server.accounts.policyAccepted(PHONE));
        assertTrue(accepted);
    }
}
