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

import androidx.test.platform.app.InstrumentationRegistry;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.Server;
import testing.Sessions;

/** The device's anonymous sign-in, which the start asks for under the app's own sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousSignInTest {
    private Server server;
    private ActivityController<?> start;

    @Before
    public void start() throws Exception {
        server = StartSequenceTest.firstStart();
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void stop() {
        if (start != null) start.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theStartSignsTheDeviceInAnonymously() throws Exception {
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        start = Robolectric.buildActivity(InitialActivity.class).setup();

        assertEquals(".ui.auth.AuthActivity", StartSequenceTest.reached(start.get(), ""));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** The main screen the launcher opens, the device's user gone while the user is away: back on it, the device is signed in again. */
    @Test
    public void theMainScreenSignsTheDeviceInAgain() throws Exception {
        Sessions.signIn(server, "+79001230000");
        MainActivity main = Sessions.launch();
        FirebaseAuth.getInstance().signOut();
        // The system pauses the screen as the user leaves it and resumes it on the user's return
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
