package ru.zenrenix.taxophone.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.zones.VtmInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import config.AppConfig;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import server.Server;

import vtm.VtmGroupProvider;

/** About, the guides and the contact screen, each opened by its own starter. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private Server server;

    private static JsonObject loaded() throws Exception {
        Field field = AppConfig.class.getDeclaredField("settings");
        field.setAccessible(true);
        return (JsonObject) field.get(AppConfig.getInstance());
    }

    @Before
    public void chooseCompany() throws Exception {
        server = Server.start(0);
        VtmGroupProvider.getInstance().setCurrentVtm(new Gson().fromJson("{\"company_name\":\"City Taxi\",\"tm_key\":\"city\"}", VtmInfo.class));
        server.accounts.settings.addProperty("phone", "+78001002030");
        server.accounts.settings.addProperty("guides_enabled", true);
        AppConfig.getInstance().loadServerConfig().blockingGet();
    }

    @After
    public void forget() throws Exception {
        loaded().remove("phone");
        loaded().remove("guides_enabled");
        VtmGroupProvider.getInstance().setCurrentVtm(null);
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheCompanyAndLeadsToTheGuides() {
        AboutActivity about = open(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertEquals("City Taxi", ((TextView) about.findViewById(R.id.about_company)).getText().toString());
        assertEquals("+78001002030", ((TextView) about.findViewById(R.id.about_phone)).getText().toString());

        about.findViewById(R.id.about_guides).performClick();
        assertEquals(GuidesActivity.class.getName(), next(about).getComponent().getClassName());
    }

    @Test
    public void theGuidesFromTheStartEndOnTheMainScreen() {
        GuidesActivity guides = open(GuidesActivity.class, new Intent(RuntimeEnvironment.getApplication(), GuidesActivity.class).putExtra("FROM_START", true));
        String[] pages = guides.getResources().getStringArray(R.array.guides_pages);
        for (String page : pages) {
            assertEquals(page, ((TextView) guides.findViewById(R.id.guides_text)).getText().toString());
            guides.findViewById(R.id.guides_next).performClick();
        }
        assertEquals(MainActivity.class.getName(), next(guides).getComponent().getClassName());
        assertTrue(guides.isFinishing());
    }

    @Test
    public void theCompanysPhoneIsDialledFromTheContactScreen() {
        FeedbacksActivity feedbacks = open(FeedbacksActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedbacksActivity.class));
        TextView phone = (TextView) ((ViewGroup) ((ViewGroup) feedbacks.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);
        assertEquals("+78001002030", phone.getText().toString());

        phone.performClick();
        Intent dial = next(feedbacks);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+78001002030", dial.getDataString());
    }
}
