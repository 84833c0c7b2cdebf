package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class StartSequenceTest {
    private Server server;

    @Before
    public void start() throws IOException {
        server = Server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void newUserIsAskedToSignIn() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();

        // The start loads the settings, companies and cities from the server off the main thread
        // and waits up to 2 s for a location before it decides.
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertNotNull("the start opened no screen", next);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }
}
