package ru.zenrenix.taxophone.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.imagecache.ImageCache;

import app.zones.VtmInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import config.AppConfig;

import java.lang.reflect.Field;
import java.util.List;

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
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import server.Server;

import testing.Sessions;

import vtm.VtmGroupProvider;

/** About, the guides, the contact screen and the feedback's photos, each opened by its own starter. */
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
        Sessions.rxReset();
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

    /** The device's photos, as the media store lists them. */
    public static class Photos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/photos/a.jpg"});
            cursor.addRow(new Object[] {"/photos/b.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhotoPickedForTheFeedbackGoesBackToIt() {
        Robolectric.buildContentProvider(Photos.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ImageCache.getInstance().reset();
        Sessions.rxInCallingThread();
        boolean[] returned = {false};
        Activity history = Robolectric.setupActivity(Activity.class);
        MediaViewerActivity.openMediaViewer(history, () -> returned[0] = true, null);
        MediaViewerActivity photos = open(MediaViewerActivity.class, next(history));

        RecyclerView grid = photos.findViewById(R.id.media_viewer_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(1).findViewById(R.id.grid_item_image_clickable).performClick();
        photos.findViewById(R.id.media_viewer_action).performClick();

        assertEquals(List.of("/photos/b.jpg"), ImageCache.getInstance().getImagePaths());
        assertTrue(photos.isFinishing());
        assertTrue(returned[0]);
    }
}
