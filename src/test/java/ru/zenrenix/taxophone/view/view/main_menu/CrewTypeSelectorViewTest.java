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

import ru.zenrenix.taxophone.R;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class CrewTypeSelectorViewTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.accounts.settings.addProperty("crew_types_enabled", true);
        server.accounts.settings.addProperty("currency_format", "%.0f RUB");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        CrewTypeManager.getInstance().loadCrewState().blockingFirst();
    }

    @After
    public void stop() throws Exception {
        Field field = AppConfig.class.getDeclaredField("settings");
        field.setAccessible(true);
        JsonObject settings = (JsonObject) field.get(AppConfig.getInstance());
        settings.remove("crew_types_enabled");
        settings.remove("currency_format");
        server.stop();
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        CrewTypeQueries.resetTypes();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theServersCrewTypesAreListedWithTheirCostsAndATapSelectsOne() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CrewTypeSelectorView view = new CrewTypeSelectorView(context);
        view.setSelectable(true);
        view.onContentReady();
        RecyclerView list = view.findViewById(R.id.recycler);
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 2000, view.getMeasuredHeight());

        assertEquals(3, list.getChildCount());
        View comfort = list.getChildAt(1);
        assertEquals("Comfort", text(comfort, R.id.type_name));
        assertEquals("from 250 RUB", text(comfort, R.id.min_price));
        assertEquals("Economy", CrewTypeManager.getInstance().getCurrentCrewType().getName());

        comfort.findViewById(R.id.clickable).performClick();

        assertEquals(2, CrewTypeManager.getInstance().getCurrentCrewTypeId());
    }
}
