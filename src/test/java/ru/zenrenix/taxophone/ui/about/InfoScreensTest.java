/*
 * Covers the About, guides and contact screens, reached both from the main screen's side menu and
 * from the launcher's start. Before each test a fresh Server starts, the location permissions are
 * granted, the app-wide OrderManager is cleared and a client signs in with guides turned on in the
 * server's settings. Photos is a ContentProvider that answers every media query with the same two
 * photo paths.
 */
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
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.order.OrderManager;

import config.AppConfig;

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
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import testing.Sessions;

/** About, the guides and the contact screen, from the launcher's start and the main screen's side menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * A new instance starts before each test and stops after it.
     */
    private Server server;

    @Before
    public void signIn() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears orders an earlier test may have left in the app-wide OrderManager.
        OrderManager.getInstance().clearAll();
        Sessions.signIn(server, "+7 900 555-66-77");
        // The flag goes into the server's account settings after sign-in and before any screen
        // opens.
        server.accounts.settings.addProperty("guides_enabled", true);
    }

    @After
    public void forget() throws Exception {
        // The next tests' settings load without the guides
        server.accounts.settings.remove("guides_enabled");
        server.accounts.settings.remove("has_unseen_guides");
        // blockingGet waits until the config has reloaded from the server, which happens before
        // the server stops.
        AppConfig.getInstance().loadServerConfig().blockingGet();
        Sessions.rxReset();
        server.stop();
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * yields the next start, or null when none is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheCompanyAndLeadsToTheGuides() throws Exception {
        AboutActivity about = Sessions.fromSideMenu(R.id.nav_item_about, AboutActivity.class);
        assertEquals("City Taxi", ((TextView) about.findViewById(R.id.about_company)).getText().toString());
        assertEquals("+74950000001", ((TextView) about.findViewById(R.id.about_phone)).getText().toString());

        Sessions.tap(about.findViewById(R.id.about_guides));
        // The tap queues the start of GuidesActivity rather than running it, and next() reads that
        // queued intent.
        assertEquals(GuidesActivity.class.getName(), next(about).getComponent().getClassName());
    }

    /** Guides the user has not seen open at the start, before the main screen. */
    @Test
    public void theGuidesFromTheStartEndOnTheMainScreen() throws Exception {
        // Set before the launcher is built, so the start sequence already loads settings that
        // carry this flag.
        server.accounts.settings.addProperty("has_unseen_guides", true);
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // reached returns the reached screen's class name relative to the app package, so
        // ".ui.guides.GuidesActivity" means GuidesActivity.
        assertEquals(".ui.guides.GuidesActivity", StartSequenceTest.reached(initial, ""));
        GuidesActivity guides = Sessions.next(initial, GuidesActivity.class);
        // Each page's text is checked before its next tap. The tap after the last page must start
        // MainActivity and finish the guides.
        String[] pages = guides.getResources().getStringArray(R.array.guides_pages);
        for (String page : pages) {
            assertEquals(page, ((TextView) guides.findViewById(R.id.guides_text)).getText().toString());
            Sessions.tap(guides.findViewById(R.id.guides_next));
        }
        assertEquals(MainActivity.class.getName(), next(guides).getComponent().getClassName());
        assertTrue(guides.isFinishing());
    }

    @Test
    public void theCompanysPhoneIsDialledFromTheContactScreen() throws Exception {
        FeedbacksActivity feedbacks = Sessions.fromSideMenu(R.id.nav_item_feedback, FeedbacksActivity.class);
        ViewGroup links = feedbacks.findViewById(R.id.container);
        // The contact rows load asynchronously, so until polls until the container's first child
        // is a ViewGroup holding at least one view.
        Sessions.until(() -> links.getChildAt(0) instanceof ViewGroup && ((ViewGroup) links.getChildAt(0)).getChildCount() > 0);
        TextView phone = (TextView) ((ViewGroup) links.getChildAt(0)).getChildAt(0);
        assertEquals("+74950000001", phone.getText().toString());

        Sessions.tap(phone);
        // ACTION_DIAL only opens the dialer with the number filled in. It places no call and needs
        // no call permission.
        Intent dial = next(feedbacks);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+74950000001", dial.getDataString());
    }

    /** The device's photos, as the media store lists them (the photo pick of FinishPaymentTest and OrdersHistoryActivityTest). */
    public static class Photos extends ContentProvider {
        /**
         * Returning true reports that the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Whatever the uri, selection or sort order, the cursor has a single DATA column with
            // two fixed rows.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/photos/a.jpg"});
            cursor.addRow(new Object[] {"/photos/b.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported. Insert, delete and update change nothing, so the provider
            // is read-only.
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
}
