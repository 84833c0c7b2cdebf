/*
 * Signs in, goes through the first start to the main screen, saves a favourite address on the
 * favourites screen the side menu opens, waits for the app to publish a dynamic launcher shortcut
 * for it, then starts the app from that shortcut's intent. It then checks that the main screen is
 * reached with the favourite as the departure and the shortcut's id recorded as the selected one.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.address3.AddressBeforeCreating;
import app.history2.ShortcutAddresses;
import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import server.Server;
import testing.Sessions;

/** A launcher shortcut of a favourite address opens the app with that address as the departure. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteShortcutTest {
    private Server server;
    /**
     * Passed to every StartSequenceTest.open call; stop pauses, stops and destroys each controller
     * in it before the server goes down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws IOException {
        server = StartSequenceTest.firstStart();
        // Cleared before each run so the closing check on the selected shortcut id cannot pass on
        // a value left by an earlier test.
        ShortcutAddresses.clearSelectedShortcutAddrId();
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theShortcutOpensTheAppWithTheFavouriteAsDeparture() throws Exception {
        Sessions.signIn(server, "+79004445566");
        // The favourite Home, Arbat 10, added on the favourite addresses the side menu opens: the app publishes its shortcut
        MainActivity main = StartSequenceTest.open(screens, MainActivity.class, StartSequenceTest.toMain(55.7562, 37.6130));
        Sessions.sideMenu(main, R.id.nav_item_favorites_addresses);
        // Runs the main looper's queued work so the menu item's start of the favourites screen is
        // recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        FavoriteActivity favourites = StartSequenceTest.open(screens, FavoriteActivity.class, shadowOf(main).getNextStartedActivity());
        Sessions.tap(favourites.findViewById(R.id.favorite_action));
        Sessions.tap(favourites.findViewById(R.id.favorite_address));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((EditText) favourites.findViewById(R.id.favorite_address_input)).setText("Arbat");
        ViewGroup found = favourites.findViewById(R.id.favorite_suggestions);
        // Suggestions for the typed text arrive asynchronously, so the test waits for at least one
        // before tapping the first.
        Sessions.until(() -> found.getChildCount() > 0);
        Sessions.tap(found.getChildAt(0));
        Sessions.until(() -> favourites.findViewById(R.id.favorite_action).isShown());
        ((EditText) favourites.findViewById(R.id.favorite_name)).setText("Home");
        Sessions.tap(favourites.findViewById(R.id.favorite_action));
        ShortcutManager shortcuts = favourites.getSystemService(ShortcutManager.class);
        // Publishing is not immediate after the save; get(0) below relies on this favourite's
        // shortcut being the only dynamic one.
        Sessions.until(() -> !shortcuts.getDynamicShortcuts().isEmpty());
        ShortcutInfo home = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Home", home.getShortLabel().toString());
        // The shortcut's tap on the launcher starts the app
        InitialActivity start = StartSequenceTest.open(screens, InitialActivity.class, home.getIntent());
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(start, ""));
        assertEquals("Arbat, 10", departure());
        // The shortcut id is parsed as a number, so a non-numeric id fails here with
        // NumberFormatException.
        assertEquals(Long.parseLong(home.getId()), ShortcutAddresses.getSelectedShortcutAddrId());
    }

    private static String departure() {
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        // Null when no departure is set, so the assertion reports a mismatch instead of throwing.
        return departure != null ? departure.getTitle() : null;
    }
}
