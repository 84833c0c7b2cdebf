package menu2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class WorkTypesListViewTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79005556677");
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theChosenWorkTypeGoesIntoTheOrderWithItsAttributes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        WorkTypesListView view = new WorkTypesListView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("Moving loads", AppPreferences.getInstance().getSelectedWorkType().getTitle());
        JsonObject order = server.special.order(AppPreferences.getInstance().getOrder().getId());
        assertEquals(2, order.get("work_type_id").getAsInt());
        assertEquals(2, order.getAsJsonArray("requirements").size());
    }
}
