package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private DialogHostActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(DialogHostActivity.class);
    }

    private void idle() {
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog shown(DialogFragment fragment) {
        idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(AlertDialog dialog, int which, int labelRes) {
        Button button = dialog.getButton(which);
        assertEquals(activity.getString(labelRes), button.getText().toString());
        button.performClick();
        idle();
    }

    @Test
    public void confirmReportsTheIndexItWasOpenedFor() {
        ArrivalAddressDeleteDialog dialog = new ArrivalAddressDeleteDialog();
        Bundle args = new Bundle();
        args.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", 2);
        dialog.setArguments(args);
        dialog.setListener(activity);
        dialog.showDialog(activity.getSupportFragmentManager(), "ARRIVAL_ADDRESS_DELETE_DIALOG_TAG");

        AlertDialog alert = shown(dialog);
        assertEquals(activity.getString(R.string.dialog_confirmation_title), text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.dialog_arrival_address_delete_msg), text(alert, android.R.id.message));
        assertEquals(activity.getString(R.string.app_no), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE, R.string.app_yes);

        assertEquals(Collections.singletonList("delete 2"), activity.calls);
        assertFalse(alert.isShowing());
    }

    @Test
    public void messageShowsItsTextsAndItsOneButtonReachesItsListener() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(activity.getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(activity.getString(R.string.select_crew_activity_launch_type_error_dialog_msg));
        dialog.setNeutralText(activity.getString(R.string.app_ok));
        dialog.setNeutralListener(() -> activity.calls.add("neutral"));
        dialog.setCloseListener(() -> activity.calls.add("closed"));
        dialog.showWithActivity(activity.getSupportFragmentManager(), null, activity);

        AlertDialog alert = shown(dialog);
        assertEquals(activity.getString(R.string.dialog_about_unable_to_cancel_order_title), text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.select_crew_activity_launch_type_error_dialog_msg), text(alert, android.R.id.message));
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(alert, DialogInterface.BUTTON_POSITIVE, R.string.app_ok);

        assertEquals(Arrays.asList("neutral", "closed"), activity.calls);
    }

    @Test
    public void errorWithRetryReportsRetryOrGivingUpAndTracksWhetherItIsShown() {
        TipsErrorDialog dialog = new TipsErrorDialog();
        dialog.setListener(activity);
        dialog.show(activity.getSupportFragmentManager(), "TIPS_ERROR_DIALOG_TAG");

        AlertDialog alert = shown(dialog);
        assertTrue(dialog.isActive());
        assertEquals(activity.getString(R.string.tips_error_dialog_message), text(alert, android.R.id.message));
        click(alert, DialogInterface.BUTTON_POSITIVE, R.string.chat_msg_send_error_repeat);
        assertFalse(dialog.isActive());

        TipsErrorDialog again = new TipsErrorDialog();
        again.setListener(activity);
        again.show(activity.getSupportFragmentManager(), "TIPS_ERROR_DIALOG_TAG");
        click(shown(again), DialogInterface.BUTTON_NEGATIVE, R.string.user_photo_select_dialog_negative);

        assertEquals(Arrays.asList("retry", "negative"), activity.calls);
    }

    @Test
    public void choiceShowsOnlyTheOffersItIsGivenAndEachReachesItsListener() {
        NetworkErrorDialog2 dialog = new NetworkErrorDialog2();
        dialog.setListener(activity);
        dialog.setShowCall(true);
        dialog.show(activity.getSupportFragmentManager(), "NETWORK_ERROR_DIALOG_TAG");
        idle();

        View view = dialog.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.dialog_network_error_call).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.dialog_network_error_choose_another_vtm).getVisibility());
        view.findViewById(R.id.dialog_network_error_call).performClick();
        view.findViewById(R.id.dialog_network_error_exit).performClick();
        view.findViewById(R.id.dialog_network_error_try_again).performClick();
        idle();

        assertEquals(Arrays.asList("call", "exit", "try again"), activity.calls);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NETWORK_ERROR_DIALOG_TAG"));
    }

    @Test
    public void inputPassesTheEnteredCode() {
        CardAuthDialog dialog = new CardAuthDialog();
        dialog.setListener(activity);
        dialog.show(activity.getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        idle();

        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.card_auth_code)).setText("4821");
        TextView ok = view.findViewById(R.id.card_auth_ok);
        assertEquals(activity.getString(R.string.app_ok), ok.getText().toString());
        ok.performClick();
        idle();

        assertEquals(Collections.singletonList("code 4821"), activity.calls);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void dateAndTimePickerReturnsThePickedMomentWithoutSecondsOrAReset() {
        Calendar start = Calendar.getInstance();
        start.set(2031, Calendar.MARCH, 14, 9, 26, 53);
        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setPickerMode(DateTimePickerDialog.PickerMode.DATE_TIME);
        dialog.setTitle(R.string.dialog_confirmation_title);
        dialog.setCalendar(start);
        dialog.setClearable(true);
        dialog.setCallback(activity);
        dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");

        AlertDialog alert = shown(dialog);
        assertEquals(activity.getString(R.string.dialog_confirmation_title), text(alert, androidx.appcompat.R.id.alertTitle));
        ((DatePicker) alert.findViewById(R.id.date_time_picker_date)).updateDate(2031, Calendar.APRIL, 2);
        ((TimePicker) alert.findViewById(R.id.date_time_picker_time)).setHour(18);
        click(alert, DialogInterface.BUTTON_POSITIVE, R.string.app_ok);

        Calendar picked = Calendar.getInstance();
        picked.setTime(activity.pickedDate);
        assertEquals(Arrays.asList(2031, Calendar.APRIL, 2, 18, 26, 0),
                Arrays.asList(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH),
                        picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), picked.get(Calendar.SECOND)));

        dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        click(shown(dialog), DialogInterface.BUTTON_NEUTRAL, R.string.date_time_picker_clear);
        assertEquals(Arrays.asList("date", "reset"), activity.calls);
    }

    @Test
    public void listChoicePassesThePickedRowsPositionAndCloses() {
        Requirement requirement = new Gson().fromJson(
                "{\"name\": \"Child seat\", \"value\": {\"type\": \"enum\", \"str_list\": [\"Booster\", \"\", \"Cradle\"]}}",
                Requirement.class);
        AttrListDialog dialog = new AttrListDialog();
        dialog.setRequirement(requirement);
        dialog.setListener(activity);
        dialog.show(activity.getSupportFragmentManager(), "ATTR_LIST_DIALOG_TAG");
        idle();

        View view = dialog.requireView();
        assertEquals("Child seat", ((TextView) view.findViewById(R.id.header)).getText().toString());
        LinearLayout list = view.findViewById(R.id.list);
        assertEquals(3, list.getChildCount());
        assertEquals("\u2014", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(2).performClick();
        idle();

        assertEquals(Collections.singletonList("Child seat 2"), activity.calls);
        assertFalse(dialog.isAdded());
    }
}
