/*
 * Fills the OrderManager draft with three addresses, shows MenuTrackListView in the mode for an
 * order not yet created, and taps the remove button of the middle stop. The view reads the draft
 * after onContentReady and an idle of the main looper. The assertions look at the draft, not the
 * list, so the removal has to reach the order itself.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.address3.AddressBeforeCreating;
import app.dialogs.DialogHostActivity;
import app.order.OrderManager;
import app.order2.Order2;
import ru.zenrenix.taxophone.R;
import testing.Sessions;

/** The route list: a stop's remove button takes it out of the draft's route. */
@RunWith(RobolectricTestRunner.class)
public class MenuTrackListViewTest {

    @Test
    public void aRemovedStopLeavesTheDraftsRoute() {
        Order2 draft = OrderManager.getInstance().getDraft();
        draft.setAddress(0, new AddressBeforeCreating(Sessions.address("Tverskaya 1", 55.757, 37.613)));
        draft.setAddress(1, new AddressBeforeCreating(Sessions.address("Tverskaya 13", 55.761, 37.609)));
        draft.setAddress(2, new AddressBeforeCreating(Sessions.address("Arbat 10", 55.751, 37.596)));
        DialogHostActivity activity = Robolectric.setupActivity(DialogHostActivity.class);
        MenuTrackListView view = new MenuTrackListView(activity);
        view.setDisplayType(MenuTrackListView.TrackListMode.UNCREATED_ORDER);
        activity.setContentView(view);
        view.onContentReady();
        shadowOf(Looper.getMainLooper()).idle();
        // The RecyclerView is taken as the view's first child.
        RecyclerView list = (RecyclerView) view.getChildAt(0);

        // Position 1 is the middle stop, Tverskaya 13; its holder exists only because the idle
        // above laid out the rows.
        Sessions.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.action_button));

        // Three addresses minus the removed one leaves 2.
        assertEquals(2, draft.getAddresses().size());
        // With the middle stop gone, the last address, Arbat 10, is the destination.
        assertEquals("Arbat 10", draft.getDestination().getTitle());
    }
}
