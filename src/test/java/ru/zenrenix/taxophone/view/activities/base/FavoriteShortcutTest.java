package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import address.history.HistoryAddress;
import app.address3.AddressBeforeCreating;
import app.database.DatabaseHolder;
import app.history2.ShortcutAddresses;
import app.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import server.Server;
import testing.Sessions;

/** A launcher shortcut of a favourite address opens the app with that address as the departure. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteShortcutTest {
    private Server server;
    private ActivityController<InitialActivity> screen;

    @Before
    public void start() throws IOException {
        server = StartSequenceTest.firstStart();
        ShortcutAddresses.clearSelectedShortcutAddrId();
    }

    @After
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theShortcutOpensTheAppWithTheFavouriteAsDeparture() throws Exception {
        Sessions.signIn(server, "+79004445566");
        HistoryAddress home = Sessions.address("Pokrovka 3", 55.758, 37.645);
        home.setName("Home");
        home.setSourceId(7);
        // The saved favourite 7 (Room works off the main thread only)
        Completable.fromAction(() -> DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertOrReplaceAll(home))
                .subscribeOn(Schedulers.newThread()).blockingAwait();

        // The intent the app publishes for the shortcut of favourite 7
        Intent shortcut = Robolectric.buildActivity(InitialActivity.class).get().buildFavoriteIntent(7);
        screen = Robolectric.buildActivity(InitialActivity.class, shortcut).setup();

        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(screen.get(), ""));
        assertEquals("Pokrovka 3", departure());
        assertEquals(7, ShortcutAddresses.getSelectedShortcutAddrId());
    }

    private static String departure() {
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        return departure != null ? departure.getTitle() : null;
    }
}
