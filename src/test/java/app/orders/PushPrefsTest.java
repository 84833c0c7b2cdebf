package app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushPrefsTest {

    @Test
    public void freshInstallAllowsPushAndHasNoProcessedToken() {
        assertTrue(PushPrefs.isPushNotificationsAvailable());
        assertFalse(PushPrefs.isPushTokenProcessed());
        assertNull(PushPrefs.getPushToken());
    }

    @Test
    public void storedTokenAndFlagsReadBack() {
        PushPrefs.setPushToken("token-1");
        PushPrefs.setPushTokenProcessed(true);
        PushPrefs.setPushNotificationsAvailable(false);

        assertEquals("token-1", PushPrefs.getPushToken());
        assertTrue(PushPrefs.isPushTokenProcessed());
        assertFalse(PushPrefs.isPushNotificationsAvailable());
    }
}
