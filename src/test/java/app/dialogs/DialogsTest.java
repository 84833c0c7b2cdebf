package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewTest;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;

import server.Server;

import testing.Sessions;

/**
 * The dialog kind no screen's test drives through its buttons: an error with retry. The others are
 * driven where the app opens them: confirm (FavoriteScreenTest, UserInfoActivityTest, NewsTest),
 * message (FavoriteScreenTest), list choice and date and time (OrderFormTest's requirements job;
 * the birthday in AuthActivityTest), input (AuthActivityTest's SMS code dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Server server;
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(60_000L);
        server.accounts.settings.addProperty("chat_allowed", true);
        Sessions.signIn(server, "+79005556677");
        // The user's first start in Moscow picked City Taxi, whose orders the app follows.
        StartSequenceTest.pickCityTaxi(55.75, 37.61);
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** Runs the screen's clock on: the chat sends half a second after the tap and polls every few seconds. */
    private void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idle();
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aChatMessageThatCouldNotGoIsSentAgainFromTheErrorDialog() throws Exception {
        Sessions.followedOrder(server, "+79005556677");
        server.advance(60_000L);
        // The launcher's start opens the running order's crew screen, its chat open with the car assigned.
        SelectCrewActivity activity = SelectCrewTest.fromLauncher(clock);
        run(0);
        View chat = activity.findViewById(R.id.select_crew_chat);

        System.setProperty("taxophone.port", "1");
        ((EditText) chat.findViewById(R.id.message_txt)).setText("I'm at the entrance");
        Sessions.tap(chat.findViewById(R.id.send_message));
        run(1);
        AlertDialog error = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG")).getDialog();
        assertEquals(activity.getString(R.string.chat_msg_send_error_dialog_msg),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        System.setProperty("taxophone.port", String.valueOf(server.port()));
        Sessions.tap(error.getButton(DialogInterface.BUTTON_POSITIVE));
        run(10);
        RecyclerView messages = chat.findViewById(R.id.messages_recycler);
        assertEquals("I'm at the entrance", ((RecyclerDecorations) messages.getAdapter()).getLastMessage().getText());
    }
}
