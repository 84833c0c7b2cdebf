/*
 * Setters store the configuration, and onCreateDialog reads it once to build the picker content
 * and buttons, so every setter must run before the dialog is created. The date and 24-hour time
 * pickers are seeded from a working calendar. On OK, getPickedDate merges the picker values into a
 * copy of that calendar, unless a shown enable option is unticked. The inherited active flag is
 * raised when the dialog appears and lowered by OK or Clear.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;

/**
 * Picks a date, or a date and a time, starting from the given calendar. OK reports the picked
 * moment, Clear (when clearable) and an unticked enable option report a reset.
 */
public class DateTimePickerDialog extends CancelableDialog {

    public enum PickerMode {
        DATE,
        DATE_TIME
    }

    public interface DateTimePickerCallback {
        void onDateSelected(Date date);

        void onReset();
    }

    private DateTimePickerCallback callback;
    /**
     * Defaults to the moment the dialog object is built; setCalendar replaces it with a copy.
     */
    private Calendar calendar = Calendar.getInstance();
    private int titleRes;
    private boolean showDate = true;
    private boolean showTime = true;
    private boolean showSeconds;
    private boolean clearable;
    private boolean showEnableOption;
    private boolean parentShown = true;
    private boolean minDateLimited;
    private boolean maxDateLimited;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private CheckBox enableOption;

    public void setCallback(DateTimePickerCallback callback) {
        this.callback = callback;
    }

    /**
     * DATE hides the time; call setShowTime afterwards to override.
     */
    public void setPickerMode(PickerMode mode) {
        // Only showTime changes; showDate keeps its value, so DATE_TIME after setShowDate(false)
        // still hides the date picker.
        showTime = mode == PickerMode.DATE_TIME;
    }

    public void setCalendar(Calendar calendar) {
        // Cloned so later changes to the caller's calendar do not reach the dialog, and the dialog
        // never writes to the caller's object.
        this.calendar = (Calendar) calendar.clone();
    }

    /**
     * Zero means no title is set on the dialog.
     */
    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * Without seconds the picked moment has zero seconds; with them it keeps the starting value's.
     */
    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
    }

    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    public void setShowEnableOption(boolean showEnableOption) {
        this.showEnableOption = showEnableOption;
    }

    /**
     * Opened for a view that is not on screen, the picker closes as soon as it starts.
     */
    public void setParentShown(boolean parentShown) {
        this.parentShown = parentShown;
    }

    public void setMinDateLimited(boolean minDateLimited) {
        this.minDateLimited = minDateLimited;
    }

    public void setMaxDateLimited(boolean maxDateLimited) {
        this.maxDateLimited = maxDateLimited;
    }

    private View createContent() {
        View view = getLayoutInflater().inflate(R.layout.dialog_date_time_picker, null);
        datePicker = view.findViewById(R.id.date_time_picker_date);
        timePicker = view.findViewById(R.id.date_time_picker_time);
        enableOption = view.findViewById(R.id.date_time_picker_enabled);

        // Both limits use the same current instant, so the minimum bars earlier days, the maximum
        // bars later days, and both together leave only today.
        long now = System.currentTimeMillis();
        if (minDateLimited) {
            datePicker.setMinDate(now);
        }
        if (maxDateLimited) {
            datePicker.setMaxDate(now);
        }
        // Calendar.MONTH is zero-based, as DatePicker expects, so no offset is needed.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));

        // Hiding a picker does not stop getPickedDate reading it, so a hidden date picker still
        // yields the seeded date.
        datePicker.setVisibility(showDate ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
        enableOption.setVisibility(showEnableOption ? View.VISIBLE : View.GONE);
        return view;
    }

    private Date getPickedDate() {
        // Fields the pickers do not set keep the starting value: starting at 10:15:42 with time
        // and seconds hidden gives 10:15:00.
        Calendar picked = (Calendar) calendar.clone();
        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        // With the time picker hidden, hour and minute stay as they were in the starting calendar.
        if (showTime) {
            picked.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            picked.set(Calendar.MINUTE, timePicker.getMinute());
        }
        if (!showSeconds) {
            picked.set(Calendar.SECOND, 0);
        }
        picked.set(Calendar.MILLISECOND, 0);
        return picked.getTime();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // Cleared before the callback check, so the flag drops even when no callback is set.
        active = false;
        if (callback == null) {
            return;
        }
        // An unticked enable option takes precedence over whatever date and time are picked.
        if (showEnableOption && !enableOption.isChecked()) {
            callback.onReset();
        } else {
            callback.onDateSelected(getPickedDate());
        }
    }

    private void onClearClicked(DialogInterface dialog, int which) {
        active = false;
        if (callback != null) {
            callback.onReset();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setView(createContent())
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .setNegativeButton(R.string.app_cancel, null);
        // Checked against zero so an unset title leaves the dialog without one.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (clearable) {
            builder.setNeutralButton(R.string.date_time_picker_clear, this::onClearClicked);
        }

        Dialog dialog = builder.create();
        // Raised only once the dialog is actually on screen, not when it is built.
        dialog.setOnShowListener(shown -> active = true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog still starts, then closes at once, without reporting to the callback.
        if (!parentShown) {
            dismiss();
        }
    }
}
