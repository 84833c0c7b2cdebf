package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.crew.CrewTypeManager;

import com.google.gson.JsonObject;

import config.AppConfig;

import crewtypes.CrewTypeQueries;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.R;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class CrewTypeListViewTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.addSuperGroup(10, "Cars", 1, 2);
        server.accounts.settings.addProperty("crew_types_enabled", true);
        AppConfig.getInstance().loadServerConfig().blockingGet();
        CrewTypeManager.getInstance().loadCrewState().blockingFirst();
    }

    @After
    public void stop() throws Exception {
        Field field = AppConfig.class.getDeclaredField("settings");
        field.setAccessible(true);
        ((JsonObject) field.get(AppConfig.getInstance())).remove("crew_types_enabled");
        server.stop();
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        CrewTypeQueries.resetTypes();
    }

    @Test
    public void theSuperGroupsTariffsAreListedAndATapSelectsOne() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CrewTypeListView view = new CrewTypeListView(context);
        view.onContentReady();
        RecyclerView list = view.findViewById(R.id.recycler);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1000, view.getMeasuredHeight());

        assertEquals(2, list.getChildCount());
        View comfort = list.getChildAt(1);
        assertEquals("Comfort", ((TextView) comfort.findViewById(R.id.crew_group_name)).getText().toString());
        assertEquals("Economy", CrewTypeManager.getInstance().getCurrentCrewType().getName());

        comfort.performClick();
        ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(2, CrewTypeManager.getInstance().getCurrentCrewTypeId());
    }
}
