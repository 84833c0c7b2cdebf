package address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import address.history.HistoryAddress;
import app.database.DatabaseHolder;
import config.AppConfig;
import app.dialogs2.SavedAddressNoAddressDialog;
import app.dialogs2.SavedAddressNoNameDialog;
import io.reactivex.Completable;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.MainMapTest;
import ru.zenrenix.taxophone.view.activities.OrderFormTest;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import server.Server;
import testing.Sessions;

/** The favourite-address screen, from the launcher by the side menu: its list, adding by search or on the map, editing, removing and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteScreenTest {
    private Server server;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private FavoriteActivity screen;

    @Before
    public void start() throws Exception {
        server = StartSequenceTest.firstStart();
        // The saved favourites go to the client's info on the server.
        Sessions.signIn(server, "+79007778899");
        server.accounts.settings.addProperty("entrance_enabled", true);
        server.accounts.settings.addProperty("apartment_enabled", true);
        SavedAddressesProvider.getInstance().setCurrentAddress(null);
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        server.accounts.settings.remove("entrance_enabled");
        server.accounts.settings.remove("apartment_enabled");
        server.accounts.settings.remove("geo_provider");
        server.accounts.settings.remove("arrival_enabled");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void anAddressFoundByTextIsPickedIntoTheNewFavourite() throws Exception {
        open();
        click(R.id.favorite_action);
        addAddress("Arbat");
        assertEquals("Arbat, 10, Moscow", text(R.id.favorite_address));

        // Back with the new favourite unsaved asks first; its confirmation leaves the screen
        screen.onBackPressed();
        confirm("SAVED_ADDRESS_LOST_DIALOG_TAG");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFavouriteIsAddedEditedAndRemovedAndTheScreenRefusesWhatItCannotSave() throws Exception {
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.favorite_empty).getVisibility());

        // Saved with no address, the dialog's OK opens the search
        click(R.id.favorite_action);
        click(R.id.favorite_action);
        assertDialog(SavedAddressNoAddressDialog.class);
        search("Arbat");
        click(R.id.favorite_action);
        assertDialog(SavedAddressNoNameDialog.class);

        type(R.id.favorite_name, "Home");
        type(R.id.favorite_entrance, "3");
        click(R.id.favorite_action);
        waitFor(() -> list().getChildCount() == 1);
        assertEquals("Home: Arbat, 10", row(0).getText().toString());

        Sessions.tap(row(0));
        waitFor(() -> "Home".equals(text(R.id.favorite_name)));
        assertEquals("3", text(R.id.favorite_entrance));
        type(R.id.favorite_name, "Work");
        type(R.id.favorite_apartment, "12");
        click(R.id.favorite_action);
        waitFor(() -> list().getChildCount() == 1 && row(0).getText().toString().startsWith("Work"));
        assertEquals("entrance 3 apartment 12", favourites().get(0).getEntrance());

        Sessions.tap(((ViewGroup) list().getChildAt(0)).getChildAt(1));
        confirm("SAVED_ADDRESS_REMOVE_DIALOG_TAG");
        waitFor(() -> screen.findViewById(R.id.favorite_empty).getVisibility() == View.VISIBLE);
        assertTrue(favourites().isEmpty());

        // Thirty favourites, the store's limit, read as the screen opens again
        List<HistoryAddress> saved = new ArrayList<>();
        for (int i = 0; i < 30; i++) saved.add(Sessions.address("Saved " + i, 55.7 + i / 1000.0, 37.6));
        saved.forEach(address -> address.setName(address.getTitle()));
        onDatabase(() -> DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertOrReplaceList(saved));
        ShadowDialog.reset();
        open();
        click(R.id.favorite_action);
        addAddress("Arbat");
        type(R.id.favorite_name, "Home");
        click(R.id.favorite_action);
        assertNotNull(dialog("SAVED_ADDRESS_LIMIT_DIALOG_TAG"));
    }

    @Test
    public void movingTheMapPicksTheNewFavouritesAddress() throws Exception {
        open();
        click(R.id.favorite_action);
        click(R.id.favorite_address);
        click(R.id.favorite_show_map);
        idle(1000);
        // A finger drags Tverskaya 7 under the pin of the map (the stand-in's, Yandex's)
        MainMapTest.underThePin((BaseMapView) ((ViewGroup) screen.findViewById(R.id.favorite_map_layer)).getChildAt(0), 55.7579, 37.6130);
        waitFor(() -> text(R.id.favorite_address).startsWith("Tverskaya, 7"));
        click(R.id.favorite_action);
        // The address line is no comment: the favourite keeps only the entrance typed
        assertEquals("", text(R.id.favorite_comment));
        type(R.id.favorite_name, "Home");
        type(R.id.favorite_entrance, "3");
        click(R.id.favorite_action);
        waitFor(() -> list().getChildCount() == 1);
        assertTrue(row(0).getText().toString().startsWith("Home: Tverskaya, 7"));
        assertEquals("entrance 3", favourites().get(0).getEntrance());
    }

    @Test
    public void withTheGeocoderFirstAPlaceIsFoundByItsName() throws Exception {
        server.accounts.settings.addProperty("geo_provider", "tm_geo_service_and_taxi_master");
        open();
        click(R.id.favorite_action);
        addAddress("Belorussky");
        assertTrue(text(R.id.favorite_address).startsWith("Belorussky station"));
    }

    @Test
    public void withTheServerSearchingTheThirdProvidersDataAHouseIsFound() throws Exception {
        server.accounts.settings.addProperty("geo_provider", "taxi_master_and_double_gis_by_tm");
        open();
        click(R.id.favorite_action);
        addAddress("Arbat 10");
        assertEquals("Arbat, 10, Moscow", text(R.id.favorite_address));
    }

    @Test
    public void theAddressesOfAnOrderComeBackInTheSearchAsRecent() throws Exception {
        // The user's order from the main screen's form: its route picked from the form's search (which waits on Rx's clock for the
        // typing to pause, its answers taken on the main looper) and sent by the order button
        server.accounts.settings.addProperty("arrival_enabled", true);
        Sessions.connectWifi();
        Intent start = StartSequenceTest.toMain(55.7562, 37.6130);
        TestScheduler clock = new TestScheduler();
        Sessions.rxInCallingThread();
        RxAndroidPlugins.reset();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MainActivity main = StartSequenceTest.open(screens, MainActivity.class, start);
        OrderFormTest.route(main, clock, "Tverskaya", "Arbat");
        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        Sessions.rxReset();

        // Back on the main screen, the favourite addresses' search offers the order's arrival (as the search found it)
        open(main);
        click(R.id.favorite_action);
        click(R.id.favorite_address);
        ViewGroup suggestions = screen.findViewById(R.id.favorite_suggestions);
        waitFor(() -> {
            for (int i = 0; i < suggestions.getChildCount(); i++) {
                if (((TextView) suggestions.getChildAt(i)).getText().toString().startsWith("Arbat, 10")) return true;
            }
            return false;
        });
    }

    /** From the launcher (located in Moscow, City Taxi tapped on the company list), the side menu's favourite addresses. */
    private void open() throws InterruptedException {
        open(StartSequenceTest.open(screens, MainActivity.class, StartSequenceTest.toMain(55.7562, 37.6130)));
    }

    /** The main screen's side menu's favourite addresses. */
    private void open(MainActivity main) {
        Sessions.sideMenu(main, R.id.nav_item_favorites_addresses);
        idle(150);
        screen = StartSequenceTest.open(screens, FavoriteActivity.class, shadowOf(main).getNextStartedActivity());
        idle(500);
        // Its lists load with no error dialog
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Opens the search from the new favourite's form, types the text and picks the first address found ("Arbat 10" shows as "Arbat, 10"). */
    private void addAddress(String text) {
        click(R.id.favorite_address);
        search(text);
    }

    /** In the open search, types the text and picks the first address found. */
    private void search(String text) {
        idle(500);
        type(R.id.favorite_address_input, text);
        ViewGroup suggestions = screen.findViewById(R.id.favorite_suggestions);
        waitFor(() -> suggestions.getChildCount() > 0 && ((TextView) suggestions.getChildAt(0)).getText().toString().startsWith(text.replace(" ", ", ")));
        Sessions.tap(suggestions.getChildAt(0));
        waitFor(() -> screen.findViewById(R.id.favorite_search_fields).getVisibility() == View.GONE);
    }

    /** The presenter shows its no-address and no-name dialogs under the remove dialog's tag. */
    private void assertDialog(Class<?> type) {
        assertEquals(type, dialog("SAVED_ADDRESS_REMOVE_DIALOG_TAG").getClass());
        confirm("SAVED_ADDRESS_REMOVE_DIALOG_TAG");
    }

    private DialogFragment dialog(String tag) {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void confirm(String tag) {
        Sessions.tap(((AlertDialog) dialog(tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle(500);
    }

    private ViewGroup list() {
        return screen.findViewById(R.id.favorite_list);
    }

    private TextView row(int position) {
        return (TextView) ((ViewGroup) list().getChildAt(position)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        Sessions.tap(screen.findViewById(id));
        idle(500);
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        idle(100);
    }

    private static List<HistoryAddress> favourites() {
        List<HistoryAddress>[] result = new List[1];
        onDatabase(() -> result[0] = AddressManager.getFavoriteAddresses());
        return result[0];
    }

    /** Room works off the main thread only. */
    private static void onDatabase(Runnable work) {
        Completable.fromAction(work::run).subscribeOn(Schedulers.newThread()).blockingAwait();
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) idle(50);
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
