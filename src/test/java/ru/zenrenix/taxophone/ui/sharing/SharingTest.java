/*
 * Covers the screen that shares a partner's promo code, reached in two ways: from the main
 * screen's side menu, and at the end of a followed trip through the finish screen. The first test
 * waits for the code to load, checks the lines describing what the friend and the user get, and
 * checks that sharing starts a chooser whose text carries the code. The second moves a trip
 * forward on the server clock through the crew and finish screens to the sharing screen. It then
 * checks that going back finishes that screen and that the finish screen shows its rate-the-app
 * dialog. Each test turns on the features it needs through server settings before any screen
 * opens.
 */
package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private static final String PHONE = "+7 900 444-55-66";

    private Server server;
    /**
     * Set by each test before text() is called, since text() reads views from whichever sharing
     * activity this field holds.
     */
    private SharingActivity activity;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Sessions.signIn(server, PHONE);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A partner of the company opens "Invite friends" in the side menu of the main screen the launcher opens. */
    @Test
    public void thePromoCodeIsSharedWithWhatItGives() throws Exception {
        // The signed-in phone is made a partner on the server before the screen opens, as the
        // promo code belongs to a partner.
        server.accounts.partner(PHONE);
        server.accounts.settings.addProperty("my_code_enabled", true);
        activity = Sessions.fromSideMenu(R.id.nav_item_my_code, SharingActivity.class);
        // The code loads after the screen opens, so the test waits until the first line carries
        // it.
        Sessions.until(() -> text(R.id.sharing_line_1).startsWith("FRIEND"));

        assertTrue(text(R.id.sharing_line_1).startsWith("FRIEND"));
        assertEquals("Your friend gets 100 off the first trip", text(R.id.sharing_line_2));
        assertEquals("You get 50 bonus points for each friend", text(R.id.sharing_line_3));

        Sessions.tap(activity.findViewById(R.id.sharing_share));

        // ACTION_CHOOSER wraps the real send intent in EXTRA_INTENT, so the test unwraps it to
        // check that the shared text holds the code.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(R.id.sharing_line_1)));
    }

    /** A trip's end: its finish screen offers the promo code, and closing the offer goes back to it, which asks to rate the app. */
    @Test
    public void theOfferAfterATripClosesToTheRatePrompt() throws Exception {
        server.accounts.partner(PHONE);
        server.accounts.settings.addProperty("sharing_enabled", true);
        server.accounts.settings.addProperty("rate_app_enabled", true);
        // The step and the advances below use the same unit: the first advance equals one step,
        // and the second equals three.
        server.orders.setStep(60_000L);
        // The user's first start in Moscow picked City Taxi, whose orders the app follows.
        StartSequenceTest.pickCityTaxi(55.75, 37.61);
        // The order is created before the start, so InitialActivity finds it and opens the crew
        // screen rather than the form.
        Sessions.followedOrder(server, PHONE);
        server.advance(60_000L);
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(initial, ""));
        Activity crew = Sessions.next(initial, SelectCrewActivity.class);
        // This advance carries the trip to its end, which moves the crew screen on to the finish
        // screen.
        server.advance(180_000L);
        assertEquals(".view.activities.FinishOrderActivity", StartSequenceTest.reached(crew, ""));
        FinishOrderActivity finish = Sessions.next(crew, FinishOrderActivity.class);
        assertEquals(".ui.sharing.SharingActivity", StartSequenceTest.reached(finish, ""));
        activity = Sessions.next(finish, SharingActivity.class);

        Sessions.tap(activity.findViewById(R.id.top_bar_back));
        assertTrue(activity.isFinishing());
        // The rating dialog is a fragment looked up by its tag. The wait lasts until it is added,
        // and then its dialog must be showing.
        Sessions.until(() -> finish.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG") != null);
        assertTrue(((DialogFragment) finish.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG")).getDialog().isShowing());
    }
}
