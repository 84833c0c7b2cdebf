/*
 * Checks the language screen, reached from settings opened through the main screen's side menu.
 * Choosing a language and confirming it in the dialog must reload the screen with its title
 * translated. The JVM default locale is captured when the test instance is created and restored in
 * teardown, so a changed default does not leak into later tests. Teardown then resets Rx and stops
 * the server.
 */
package ru.zenrenix.taxophone.ui.select_lang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {
    /**
     * Field initialisers run when the test instance is created, before any test body, so this
     * holds the locale the run started with.
     */
    private final Locale systemLocale = Locale.getDefault();
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Sessions.signIn(server, "+7 900 333-44-55");
    }

    @After
    public void stop() {
        Locale.setDefault(systemLocale);
        Sessions.rxReset();
        server.stop();
    }

    /**
     * Reads the top bar title from whichever activity instance is passed, which matters once the
     * screen has reloaded.
     */
    private static String title(SelectLangActivity activity) {
        return ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString();
    }

    /** The language of the settings, from the main screen's side menu. */
    @Test
    public void aConfirmedLanguageIsTheOneTheScreenShows() throws Exception {
        SettingsActivity settings = Sessions.fromSideMenu(R.id.nav_item_settings, SettingsActivity.class);
        Sessions.tap(settings.findViewById(R.id.settings_language));
        // Robolectric records the intent the settings tap started instead of launching it, so the
        // test builds the language screen from that intent itself.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SelectLangActivity.class.getName(), started.getComponent().getClassName());
        // The controller is kept, not only the activity, because after the reload the title must
        // be read from the instance the controller now holds.
        ActivityController<SelectLangActivity> screen = Robolectric.buildActivity(SelectLangActivity.class, started).setup();
        SelectLangActivity activity = screen.get();
        assertEquals("Language", title(activity));

        Sessions.click(activity, "Deutsch");
        // Idling the main looper lets the confirmation dialog appear before it is fetched as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The screen reloads in the language: its controller holds the new one
        Sessions.until(() -> "Sprache".equals(title(screen.get())));

        assertEquals("Sprache", title(screen.get()));
    }
}
