/*
 * Shows a panel where the user picks start and finish times for one special transport item, kept
 * inside a work window built from the draft order's start date and the configured work hours.
 * Building the view inflates the layout and wires both time rows to one shared date-time picker.
 * currentTimeType records which row opened the picker, and onDateSelected uses it to check the
 * choice and store it, or to show an error dialog. Chosen times are held in server time in
 * startDate and endDate and shown shifted into the order's time zone. They reach the item only
 * when applyToTransportItem is called.
 */
package menu2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.DateTimePickerDialog;
import app.dialogs.IncorrectTimeDialog;

import app.util.DateParser;

import app.order.OrderManager;
import app.order2.Order2;

import preferences.AppPreferences;

import menu.MenuFooterState;

import java.util.Calendar;
import java.util.Date;

import time.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class MenuSectionView extends BaseOverScrollView implements DateTimePickerDialog.DateTimePickerCallback {
    /**
     * Tells which side the shared picker is editing. The click handlers set it, and onContentReady
     * also sets it briefly because isDefaultTime and isDateInRange read it.
     */
    private enum TimeType {
        START,
        FINISH
    }

    /**
     * Stays null until setTransportItem is called. While it is null, most methods do nothing.
     */
    private SpecialTransportItem transportItem;
    private TextView startTimeValue;
    private TextView endTimeValue;
    private DateTimePickerDialog dateTimePickerDialog;
    private IncorrectTimeDialog incorrectDateTimeDialog;
    private TimeType currentTimeType;
    /**
     * Working copies in server time. Edits stay here and leave the item untouched until
     * applyToTransportItem runs.
     */
    private Date startDate;
    private Date endDate;
    private TextView titleView;
    protected Listener listener;

    /**
     * The dialogs are created here in the constructor, so the click handlers can use
     * dateTimePickerDialog without a null check.
     */
    public MenuSectionView(Context context) {
        super(context);
        initView();
    }

    public void setListener(@Nullable MenuSectionView.Listener listener) {
        this.listener = listener;
    }

    private void initDateTimePickerDialog() {
        if (dateTimePickerDialog == null) {
            dateTimePickerDialog = new DateTimePickerDialog();
            dateTimePickerDialog.setCallback(this);
        }
    }

    private void setTimeLabels() {
        ((TextView) findViewById(R.id.start_time_label)).setText(R.string.sp_trans_time_group_start_time);
        ((TextView) findViewById(R.id.end_time_label)).setText(R.string.sp_trans_time_group_finish_time);
    }

    private void setTimeIcons() {
        // One tinted drawable instance is shared by both icons.
        Drawable moreIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent);
        ((ImageView) findViewById(R.id.start_time_icon)).setImageDrawable(moreIcon);
        ((ImageView) findViewById(R.id.end_time_icon)).setImageDrawable(moreIcon);
    }

    private void initIncorrectDateTimeDialog() {
        if (incorrectDateTimeDialog == null) {
            incorrectDateTimeDialog = new IncorrectTimeDialog();
            // The dialog cannot be cancelled by the user, so it has to be closed through its own
            // controls.
            incorrectDateTimeDialog.setCancelable(false);
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any open dialog is dismissed so it does not stay on screen after this view leaves the
        // window.
        if (dateTimePickerDialog != null && dateTimePickerDialog.isActive()) {
            dateTimePickerDialog.dismiss();
        }
        if (incorrectDateTimeDialog != null && incorrectDateTimeDialog.isActive()) {
            incorrectDateTimeDialog.dismiss();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Writes the working dates into the item as they stand. saveEndDate runs second, so it
     * overwrites any end date that saveStartDate filled in.
     */
    public void applyToTransportItem(){
        saveStartDate(startDate);
        saveEndDate(endDate);
    }

    /**
     * Back is consumed only when a listener is set and the view has been laid out. The host is
     * then asked to show the list of available special transport.
     */
    public boolean onBackPressed() {
        if (listener != null && isLaidOutCompat()) {
            listener.onSelectionRequested(MenuFooterState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }

        return false;
    }

    /**
     * A time counts as default when it equals the matching edge of the window: START against the
     * work start, FINISH against the work finish. With no item or no type it returns false.
     */
    private boolean isDefaultTime(Date selectedDate) {
        if (transportItem != null) {
            if (currentTimeType == TimeType.START) {
                return selectedDate.compareTo(getWorkStartDate()) == 0;
            } else if (currentTimeType == TimeType.FINISH) {
                return selectedDate.compareTo(getWorkFinishDate()) == 0;
            }
        }

        return false;
    }

    /**
     * A start must fall in [workStart, workFinish) and a finish in (workStart, workFinish].
     * Example: an order starting at 10:00 with 8 work hours accepts a start from 10:00 up to just
     * before 18:00. It accepts a finish from just after 10:00 up to 18:00. Each side is checked
     * against the window only, not against the other side's chosen value.
     */
    private boolean isDateInRange(Date selectedDate) {
        if (transportItem != null) {
            if (currentTimeType == TimeType.START) {
                return selectedDate.compareTo(getWorkStartDate()) >= 0 &&
                        selectedDate.compareTo(getWorkFinishDate()) < 0;
            } else if (currentTimeType == TimeType.FINISH) {
                return selectedDate.compareTo(getWorkFinishDate()) <= 0 &&
                        selectedDate.compareTo(getWorkStartDate()) > 0;
            }
        }

        return false;
    }

    private void onStartTimeClick(View v) {
        if (transportItem != null) {
            // The type is set before the picker opens, so the callback knows which field the
            // result belongs to.
            currentTimeType = TimeType.START;
            dateTimePickerDialog.setTitle(R.string.sp_trans_time_group_start_time);
            showDateTimePicker(getStartCalendar());
        }
    }

    private void onEndTimeClick(View v) {
        if (transportItem != null) {
            currentTimeType = TimeType.FINISH;
            dateTimePickerDialog.setTitle(R.string.sp_trans_time_group_finish_time);
            showDateTimePicker(getFinishCalendar());
        }
    }

    /**
     * Loads the dates, then colours each label. Default times use the secondary accent colour and
     * changed ones use the title colour. currentTimeType is switched so that isDefaultTime checks
     * the right edge, and it is left at FINISH afterwards.
     */
    @Override
    public void onContentReady() {
        updateTitle();
        initDates();

        currentTimeType = TimeType.START;
        setTextColorRes(startTimeValue, isDefaultTime(startDate) ?
                R.color.secondary_accent_color : R.color.toolbar_title_text_color);

        currentTimeType = TimeType.FINISH;
        // The condition is negated, but the outcome is the same as for the start label.
        setTextColorRes(endTimeValue, !isDefaultTime(endDate) ?
                R.color.toolbar_title_text_color : R.color.secondary_accent_color);
    }

    private void setTextColorRes(@NonNull TextView textView, @ColorRes int colorRes) {
        textView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * Both labels are reformatted together, so one refresh covers a change to either date.
     */
    private void updateTimeValues() {
        startTimeValue.setText(DateParser.format(convertToWorkZone(startDate)));
        endTimeValue.setText(DateParser.format(convertToWorkZone(endDate)));
    }

    private void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    private void initEndDate() {
        // Falls back to the window's finish when the item has no end date yet.
        endDate = transportItem.endDate == null ? getWorkFinishDate() : transportItem.endDate;
    }

    private void initStartDate() {
        startDate = transportItem.startDate == null ? getWorkStartDate() : transportItem.startDate;
    }

    private void initDates() {
        if (transportItem != null) {
            initStartDate();
            initEndDate();
            updateTimeValues();
        }
    }

    private void showDateTimePicker(Calendar calendar) {
        // The picker needs an AppCompatActivity's fragment manager. The calendar is updated every
        // time, but show is skipped while the dialog is already added or active, which prevents a
        // second copy.
        if (getContext() instanceof AppCompatActivity && dateTimePickerDialog != null) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            dateTimePickerDialog.setCalendar(calendar);
            dateTimePickerDialog.setShowTime(true);
            if (!dateTimePickerDialog.isAdded() && !dateTimePickerDialog.isActive()) {
                dateTimePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
            }
        }
    }

    private void showIncorrectDateTimeDialog() {
        if (getContext() instanceof AppCompatActivity && incorrectDateTimeDialog != null) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            if (incorrectDateTimeDialog != null && !incorrectDateTimeDialog.isAdded() && !incorrectDateTimeDialog.isActive()) {
                incorrectDateTimeDialog.show(activity.getSupportFragmentManager(), "INCORRECT_DATE_TIME_DIALOG_DIALOG_TAG");
            }
        }
    }

    private void saveEndDate(Date date) {
        transportItem.endDate = date;
        // Fills in a missing start so the item never holds only one of the two dates.
        if (transportItem.startDate == null) {
            transportItem.startDate = getWorkStartDate();
        }
    }

    private void saveStartDate(Date date) {
        transportItem.startDate = date;
        // Fills in a missing end, for the same reason as in saveEndDate.
        if (transportItem.endDate == null) {
            transportItem.endDate = getWorkFinishDate();
        }
    }

    @Override
    public void onDateSelected(Date selectedDate) {
        if (transportItem != null && selectedDate != null) {
            // The picked value is converted to server time before any comparison, which is also
            // how startDate and endDate are stored.
            selectedDate = toServerTime(selectedDate);

            if (currentTimeType == TimeType.START) {
                // If the choice is outside the window, the label colour is restored from the
                // stored value, the error dialog is shown, and the method returns before
                // updateTimeValues, so nothing changes. If it is inside, the field is updated, the
                // change is flagged in preferences, and the label is recoloured.
                if (isDateInRange(selectedDate)) {
                    setStartDate(selectedDate);
                    AppPreferences.getInstance().setTimeChanged(true);
                    setTextColorRes(startTimeValue, isDefaultTime(selectedDate) ?
                            R.color.secondary_accent_color : R.color.toolbar_title_text_color);
                } else {
                    setTextColorRes(startTimeValue, isDefaultTime(startDate) ?
                            R.color.secondary_accent_color : R.color.toolbar_title_text_color);
                    showIncorrectDateTimeDialog();
                    return;
                }
            } else if (currentTimeType == TimeType.FINISH) {
                // Example: with a work start of 10:00, a finish of exactly 10:00 is rejected
                // because a finish must be strictly later than the work start.
                if (isDateInRange(selectedDate)) {
                    setEndDate(selectedDate);
                    AppPreferences.getInstance().setTimeChanged(true);
                    setTextColorRes(endTimeValue, isDefaultTime(selectedDate) ?
                            R.color.secondary_accent_color : R.color.toolbar_title_text_color);
                } else {
                    setTextColorRes(endTimeValue, isDefaultTime(endDate) ?
                            R.color.secondary_accent_color : R.color.toolbar_title_text_color);
                    showIncorrectDateTimeDialog();
                    return;
                }
            } else {
                return;
            }

            updateTimeValues();
        }
    }

    private void updateTitle() {
        if (transportItem != null) {
            titleView.setText(transportItem.transport.getTitle());
        }
    }

    private Calendar getFinishCalendar() {
        // Opens at the item's end date in the order's zone if one exists. Otherwise it uses the
        // order start plus the work hours. If the order or the config is missing, it opens at the
        // current time.
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();

            Date date = transportItem.endDate;
            if (date != null) {
                calendar.setTime(convertToWorkZone(date));
            } else {
                Order2 order = OrderManager.getInstance().getDraft();
                SpecialTransportConfig config = AppPreferences.getInstance().getTransportConfig();
                if (order != null && config != null) {
                    calendar.setTime(convertToWorkZone(order.getStartDate()));
                    calendar.add(Calendar.HOUR, config.getWorkHours());
                }
            }

            return calendar;
        }

        return Calendar.getInstance();
    }

    private Calendar getStartCalendar() {
        // Opens at the item's start date, or else at the order start. Without either it opens at
        // the current time.
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();
            Date date = transportItem.startDate;
            if (date != null) {
                calendar.setTime(convertToWorkZone(date));
            } else {
                Order2 order = OrderManager.getInstance().getDraft();
                if (order != null) {
                    calendar.setTime(convertToWorkZone(order.getStartDate()));
                }
            }

            return calendar;
        }

        return Calendar.getInstance();
    }

    /**
     * The finish is the work start plus the configured work hours, for example 10:00 + 8 = 18:00.
     * Without a config the finish equals the start. Both ranges are then empty, so every selection
     * is rejected.
     */
    private Date getWorkFinishDate() {
        final SpecialTransportConfig transportConfig = AppPreferences.getInstance().getTransportConfig();
        if (transportConfig != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getWorkStartDate());
            calendar.add(Calendar.HOUR, transportConfig.getWorkHours());
            return calendar.getTime();
        }
        return getWorkStartDate();
    }

    private Date getWorkStartDate() {
        Order2 order = OrderManager.getInstance().getDraft();
        // With no draft order the window starts at the current moment, and that value is read
        // again on each call.
        return order != null ? order.getStartDate() : new Date();
    }

    // Shifts the date into the draft order's time zone for display
    private Date convertToWorkZone(@NonNull Date date) {
        Order2 order = OrderManager.getInstance().getDraft();
        return order != null ? TimeProvider.getInstance().toZonedCalendar(date, order.getTimeZone()).getTime() : date;
    }

    private Date toServerTime(@NonNull Date date) {
        return TimeProvider.getInstance().toServerDate(date);
    }


    private void initView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout has to be inflated before the findViewById lookups below can find the
        // children.
        inflater.inflate(R.layout.layout_menu_special_transport_set_time, this, true);

        titleView = (TextView) findViewById(R.id.view_title);
        startTimeValue = (TextView) findViewById(R.id.start_time_value);
        endTimeValue = (TextView) findViewById(R.id.end_time_value);

        setTimeIcons();
        setTimeLabels();
        setClickListeners();

        initDateTimePickerDialog();
        initIncorrectDateTimeDialog();
    }

    private void setClickListeners() {
        // Clicks go through method references to the handlers, which do nothing until an item is
        // set.
        findViewById(R.id.start_time_clickable).setOnClickListener(this::onStartTimeClick);
        findViewById(R.id.end_time_clickable).setOnClickListener(this::onEndTimeClick);
    }

    /**
     * This must be called before onContentReady. It does not refresh the labels itself.
     */
    public void setTransportItem(SpecialTransportItem transportItem) {
        this.transportItem = transportItem;
    }

    /**
     * Lets the host switch the menu footer to another state when this panel asks for it.
     */
    public interface Listener {
        void onSelectionRequested(@NonNull MenuFooterState state);
    }
}
