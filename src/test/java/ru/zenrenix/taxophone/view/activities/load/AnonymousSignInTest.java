/*
 * Checks that the start sequence, and then the main screen, each give the device a Firebase
 * anonymous session. Setup prepares a first start through StartSequenceTest.firstStart and signs
 * Firebase out, so each test begins with no current user. The second test builds MainActivity from
 * StartSequenceTest.started, the intent the start fired. Teardown ends the start screen, ends the
 * main screen if one was built, and then stops the server.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.Server;
import testing.Sessions;

/** The device's anonymous sign-in, which the start asks for under the app's own sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousSignInTest {
    private Server server;
    private ActivityController<?> start;
    private ActivityController<?> main;

    @Before
    public void start() throws Exception {
        server = StartSequenceTest.firstStart();
        // Signing out here is what gives the null check at the start of the first test its
        // meaning.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void stop() {
        start.pause().stop().destroy();
        // Only the second test builds a main screen, so main can be null here.
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theStartSignsTheDeviceInAnonymously() throws Exception {
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        start = Robolectric.buildActivity(InitialActivity.class).setup();

        // The start has to get as far as the app's own sign-in screen, and by then the anonymous
        // session must already exist.
        assertEquals(".ui.auth.AuthActivity", StartSequenceTest.reached(start.get(), ""));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** The start opens the main screen for a signed-in user; with the device's anonymous session gone meanwhile, the main screen signs it in again. */
    @Test
    public void theMainScreenSignsTheDeviceInAgain() throws Exception {
        Sessions.signIn(server, "+79004445566");
        start = Robolectric.buildActivity(InitialActivity.class).setup();
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(start.get(), ""));
        // Drops the anonymous session between the start and the main screen, so any session found
        // afterwards comes from the main screen.
        FirebaseAuth.getInstance().signOut();
        main = Robolectric.buildActivity(MainActivity.class, StartSequenceTest.started).setup();

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
