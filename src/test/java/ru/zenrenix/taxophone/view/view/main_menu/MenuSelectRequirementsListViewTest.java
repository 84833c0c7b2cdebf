package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.crew.CrewTypeManager;
import app.dialogs.AttrListDialog;
import app.dialogs.DialogHostActivity;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteHelper;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import server.Server;
import testing.Sessions;

/** The requirements list of a tariff: each value set in a row goes with the order the draft makes. */
@RunWith(RobolectricTestRunner.class)
public class MenuSelectRequirementsListViewTest {
    private static final long CHILD_SEAT = 1, LUGGAGE = 4, COLOUR = 5, SIGN = 6, PICK_UP_BY = 7;

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        RequirementsManager.getInstance().reset();
        RequirementsManager.getInstance().loadRequirements().blockingGet();
        CrewTypeManager.getInstance().selectCrewType(new Gson().fromJson("{\"id\": 2}", CrewType.class));
    }

    @After
    public void tearDown() {
        RequirementsManager.getInstance().reset();
        CrewTypeManager.getInstance().clearInstance();
        Sessions.rxReset();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachValueSetInTheListGoesWithTheOrder() {
        DialogHostActivity activity = Robolectric.setupActivity(DialogHostActivity.class);
        MenuSelectRequirementsListView view = new MenuSelectRequirementsListView(activity);
        view.setListener(new MenuSelectRequirementsListView.RequirementsListListener() {
            @Override public void onRequirementsChanged() { }
            @Override public void onPrevious() { }
            @Override public void onNext() { }
            @Override public void onScrollStateChanged(boolean top, boolean bottom) { }
        });
        activity.setContentView(view);
        view.onContentReady();
        idle();
        RecyclerView list = view.findViewById(R.id.requirements_recycler);

        row(list, CHILD_SEAT).findViewById(R.id.image_view).performClick();
        row(list, LUGGAGE).findViewById(R.id.value_plus).performClick();
        row(list, LUGGAGE).findViewById(R.id.value_plus).performClick();
        row(list, COLOUR).findViewById(R.id.root).performClick();
        idle();
        AttrListDialog dialog = (AttrListDialog) activity.getSupportFragmentManager().findFragmentByTag("ATTRIBUTE_LIST_DIALOG_TAG");
        ((LinearLayout) dialog.requireView().findViewById(R.id.list)).getChildAt(2).performClick();
        idle();
        ((EditText) row(list, SIGN).findViewById(R.id.attr_text)).setText("Anna from Riga");
        row(list, PICK_UP_BY).findViewById(R.id.root).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DATE_TIME_PICKER_DIALOG_TAG")).getDialog();
        ((DatePicker) picker.findViewById(R.id.date_time_picker_date)).updateDate(2031, Calendar.APRIL, 2);
        ((TimePicker) picker.findViewById(R.id.date_time_picker_time)).setHour(18);
        ((TimePicker) picker.findViewById(R.id.date_time_picker_time)).setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Map<Long, Object> sent = new HashMap<>();
        for (Requirement requirement : OrderRemoteHelper.getCurrentCrewRequirements()) {
            sent.put(requirement.getRequirementId(), requirement.getValue().getCurrentValue());
        }
        assertEquals(Boolean.TRUE, sent.get(CHILD_SEAT));
        assertEquals(2L, ((Number) sent.get(LUGGAGE)).longValue());
        assertEquals("Black", sent.get(COLOUR));
        assertEquals("Anna from Riga", sent.get(SIGN));
        Calendar pickUpBy = Calendar.getInstance();
        pickUpBy.setTimeInMillis(((Number) sent.get(PICK_UP_BY)).longValue());
        assertEquals("2031-04-02 18:30:00", String.format("%tF %<tT", pickUpBy));
    }

    private static View row(RecyclerView list, long id) {
        List<Requirement> requirements = ((RequirementsAdapter) list.getAdapter()).getRequirements();
        for (int i = 0; i < requirements.size(); i++) {
            if (requirements.get(i).getRequirementId() == id) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + id);
    }
}
