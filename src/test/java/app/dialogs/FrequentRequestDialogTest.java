/*
 * Makes the server refuse a second SMS code request for the same number. It then shows the
 * frequent-request dialog in a plain host activity and reads its message. The message is expected
 * to show a remaining wait taken from that refusal.
 */
package app.dialogs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class FrequentRequestDialogTest {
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
    public void afterTooManyCodesTheDialogShowsTheWaitForTheNextOne() {
        AppSettings.getInstance().requestCode("+79007778899").blockingGet();
        // blockingGet rethrows the refusal as a RuntimeException, which is caught so the test can
        // go on to the dialog.
        try {
            AppSettings.getInstance().requestCode("+79007778899").blockingGet();
        } catch (RuntimeException tooFrequent) {
            // the server's refusal says how long to wait
        }
        DialogHostActivity activity = Robolectric.setupActivity(DialogHostActivity.class);

        FrequentRequestDialog dialog = new FrequentRequestDialog();
        dialog.showDialog(activity.getSupportFragmentManager(), "FREQUENT");
        // Idling the main looper runs the pending fragment transaction, so requireView has a view
        // to search.
        shadowOf(Looper.getMainLooper()).idle();

        String message = ((TextView) dialog.requireView().findViewById(ru.alneria.sdk.R.id.message)).getText().toString();
        // The wait must be a mm:ss value under two minutes, such as 00:59 or 01:00, and not 00:00.
        // On failure the message itself is printed.
        assertTrue(message, message.matches(".* 0[01]:\\d\\d") && !message.endsWith("00:00"));
    }
}
