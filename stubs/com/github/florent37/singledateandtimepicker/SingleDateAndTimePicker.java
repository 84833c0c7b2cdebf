// Stand-in for SingleDateAndTimePicker (florent37): shows the chosen time and, on a tap, asks through Android's own DatePickerDialog and TimePickerDialog.
package com.github.florent37.singledateandtimepicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shrunk names kept from the library: m_2 = OnDateChangedListener (W3 = onDateChanged),
 * w = selectDate, n = addOnDateChangedListener, v = removeOnDateChangedListener.
 */
public class SingleDateAndTimePicker extends TextView {
    public interface m_2 {
        void W3(String displayed, Date date);
    }

    private final Set<m_2> listeners = new LinkedHashSet<>();
    private final Calendar selected = Calendar.getInstance();
    private Date minDate;
    private Date maxDate;
    private int stepMinutes = 1;
    private boolean displayDays = true;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> askDate());
        showSelected();
    }

    /** selectDate: shows the date without telling the listeners. */
    public void w(Calendar date) {
        selected.setTime(date.getTime());
        showSelected();
    }

    /** addOnDateChangedListener */
    public void n(m_2 listener) {
        listeners.add(listener);
    }

    /** removeOnDateChangedListener */
    public void v(m_2 listener) {
        listeners.remove(listener);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, stepMinutes);
    }

    public void setDisplayDays(boolean displayDays) {
        this.displayDays = displayDays;
        showSelected();
    }

    /** The selected value is the only row shown, so the selector colour is its text colour. */
    public void setSelectorColor(int color) {
        setTextColor(color);
    }

    /** The dialogs have their own rows, so there are none to count here. */
    public void setVisibleItemCount(int count) {
    }

    /** Text size in pixels, as the library takes it. */
    public void setTextSize(int textSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void askDate() {
        if (!displayDays) {
            askTime();
            return;
        }
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (view, year, month, day) -> {
            selected.set(year, month, day);
            askTime();
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        dialog.show();
    }

    private void askTime() {
        new TimePickerDialog(getContext(), (view, hour, minute) -> {
            selected.set(Calendar.HOUR_OF_DAY, hour);
            selected.set(Calendar.MINUTE, minute / stepMinutes * stepMinutes);
            selected.set(Calendar.SECOND, 0);
            selected.set(Calendar.MILLISECOND, 0);
            onSelected();
        }, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE), true).show();
    }

    /** Keeps the choice within the min and max dates, shows it and tells the listeners. */
    private void onSelected() {
        if (minDate != null && selected.getTime().before(minDate)) {
            selected.setTime(minDate);
        }
        if (maxDate != null && selected.getTime().after(maxDate)) {
            selected.setTime(maxDate);
        }
        showSelected();
        for (m_2 listener : new LinkedHashSet<>(listeners)) {
            listener.W3(getText().toString(), selected.getTime());
        }
    }

    private void showSelected() {
        String pattern = displayDays ? "EEE d MMM HH:mm" : "HH:mm";
        setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(selected.getTime()));
    }
}
