package app.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    @Test
    public void logsNothingWhileTheOptionResourceIsOff() {
        DebugLog.logLongMessage("message");
        assertTrue(ShadowLog.getLogsForTag("_TST").isEmpty());
    }
}
