/*
 * Turns on entrance and apartment in the local server's settings and loads the config, then opens
 * PickupView for the draft's departure address, fills its fields and runs onDoneAction. The
 * assertions read the AddressBeforeCreating object placed at index 0, so the view must write back
 * into that same object.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.address3.AddressBeforeCreating;
import app.order.OrderManager;
import config.AppConfig;
import ru.zenrenix.taxophone.R;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class PickupViewTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // Both flags are set before the config load below, which brings them into AppConfig.
        server.accounts.settings.addProperty("entrance_enabled", true);
        server.accounts.settings.addProperty("apartment_enabled", true);
        AppConfig.getInstance().loadServerConfig().blockingGet();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void doneKeepsDigitsOfEntranceAndApartmentAndThePlainComment() {
        AddressBeforeCreating departure = new AddressBeforeCreating("Lenina 1");
        // Index 0 of the draft is the departure.
        OrderManager.getInstance().getDraft().setAddress(0, departure);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PickupView view = new PickupView(activity);
        activity.setContentView(view);
        view.onContentReady();

        ((CompoundNumericTextView) view.findViewById(R.id.entrance_view)).getEditableView().setText("3a");
        ((CompoundNumericTextView) view.findViewById(R.id.apartment_view)).getEditableView().setText("12");
        ((EditText) view.findViewById(R.id.order_comment)).setText("Gate code 45 \uD83D\uDE95");
        // The inputs are "3a", "12", and a comment ending in a space and a surrogate-pair
        // character; onDoneAction stores them on the departure.
        view.onDoneAction();

        // Only the digit of "3a" is kept.
        assertEquals("3", departure.getEntranceNumber());
        assertEquals("12", departure.getApartmentNumber());
        // The trailing space and the surrogate-pair character are dropped from the comment.
        assertEquals("Gate code 45", departure.getComment());
    }
}
