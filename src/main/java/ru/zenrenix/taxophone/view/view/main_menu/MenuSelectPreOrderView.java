/*
 * Provides the pre-order section of a menu, where the user turns pre-ordering on or off, picks a
 * departure date and time between computed bounds, and types a flight number. It works on one of
 * two targets chosen by workMode: the draft held by the OrderManager singleton for an uncreated
 * order, or a PreliminaryOrder passed in for an order already created. Construction inflates the
 * layout and prepares the flight-number field. onContentReady then loads a missing time zone while
 * a progress bar shows, and afterwards configures the picker and the switch. Picker, switch and
 * text changes write into the active target and notify the PreOrderListener. DateLimits derives
 * the picker's minimum and maximum dates from server time, the draft's time zone and OrderManager
 * values.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import time.TimeProvider;

import app.util.DateParser;
import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.order.OrderManager;

import app.order2.Order2;
import app.order2.PreliminaryOrder;
import app.order2.Order;

import logging.ErrorReporter;

import analytics.Analytics;

import ni.PriceInfo;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class MenuSelectPreOrderView extends AbstractMenuView
        implements SingleDateAndTimePicker.m_2 {

    /**
     * Used as the class tag for every DateLogger message.
     */
    public static final Class<?> pickerClass = SingleDateAndTimePicker.class;

    private final s8.a_2 disposables = new s8.a_2();

    private TextView titleView;
    private ProgressBar progressBar;
    private SwitchCompat switchView;
    private View divider;
    private SingleDateAndTimePicker dateTimePicker;
    private EditText flightNumberEdit;
    private ViewGroup requirementsRoot;
    private TextView warningView;
    /**
     * Natural height of the picker, measured once in applyPickerState; zero means it has not been
     * measured yet. It is the height that showDateTimePicker animates to.
     */
    private int measuredPickerHeight;
    private LinearLayout flightNumberLayout;
    /**
     * Layout height recorded by updateFlightNumberHeight before it overwrites it;
     * expandFlightNumber animates back to this value.
     */
    private int flightNumberLayoutHeight;
    private PreOrderListener listener;
    /**
     * Order being edited in CREATED_ORDER mode; in that mode the time and flight-number code reads
     * and writes this object instead of the draft.
     */
    private PreliminaryOrder updatedOrder;
    /**
     * Defaults to the uncreated mode, so the setup done from the constructors always uses the
     * draft; setWorkMode takes effect only for work done after it is called.
     */
    private MenuCommentView.OrderState workMode = MenuCommentView.OrderState.UNCREATED_ORDER;

    public MenuSelectPreOrderView(Context context) {
        super(context);
        init();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Views must be inflated and looked up before setupLayout runs, because setupLayout reads and
     * changes them.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_requirements_pre_order, this, true);
        findViews();
        setupLayout();
    }

    public void setupLayout() {
        // The compact style is applied only on low-resolution devices, and only when the
        // flight-number row also has to fit.
        if (DisplayUtils.isLowResolutionDevice() && shouldShowFlightNumber()) {
            applyCompactStyle();
        }

        updateFlightNumberHeight();
        setupFlightNumberInput();
        setupFlightNumberTitle();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        progressBar = findViewById(R.id.time_zone_load_progress);
        requirementsRoot = findViewById(R.id.requirements_pre_order_root);
        dateTimePicker = findViewById(R.id.requirements_datetime);
        switchView = findViewById(R.id.requirements_switch);
        switchView.setText(R.string.requirements_views_pre_order_title);
        flightNumberEdit = findViewById(R.id.flight_number);
        divider = findViewById(R.id.divider);
        warningView = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
    }

    private boolean isCreatedOrder() {
        return (workMode != null && workMode == MenuCommentView.OrderState.CREATED_ORDER);
    }

    /**
     * In uncreated mode the row shows when the feature is enabled and the draft is not set to
     * leave now. In created mode it shows when the feature is enabled and the current order is a
     * pre-order. Any other mode, or a null draft or order, hides it.
     */
    private boolean shouldShowFlightNumber() {
        OrderManager orderManager = OrderManager.getInstance();
        if (workMode == MenuCommentView.OrderState.UNCREATED_ORDER) {
            Order2 order = orderManager.getDraft();
            return orderManager.isFlightNumberEnabled() && order != null && !order.isTimeNow();
        } else if (workMode == MenuCommentView.OrderState.CREATED_ORDER) {
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            if (currentOrder != null) {
                return orderManager.isFlightNumberEnabled() && currentOrder.isPreorder();
            }
        }

        return false;
    }


    /**
     * Records the height in force before changing it, then collapses the row to 0 or lets it wrap
     * its content. When onContentReady calls this again, it records the value set by the earlier
     * call.
     */
    private void updateFlightNumberHeight() {
        ViewGroup.LayoutParams params = flightNumberLayout.getLayoutParams();
        flightNumberLayoutHeight = params.height;
        params.height = !shouldShowFlightNumber() ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        flightNumberLayout.setLayoutParams(params);
    }

    /**
     * Gives the initial text for the field. Uncreated mode reads the draft. Created mode tries, in
     * order, the updated order, then the current order, then the draft. It returns null when
     * nothing is found, which leaves the field empty.
     */
    private String getFlightNumberText() {
        if (workMode == MenuCommentView.OrderState.UNCREATED_ORDER) {
            Order2 orderProperties = OrderManager.getInstance().getDraft();
            if (orderProperties != null) {
                return orderProperties.getFlightNumber();
            }
        } else if (workMode == MenuCommentView.OrderState.CREATED_ORDER) {
            if (updatedOrder != null) {
                return updatedOrder.getFlightNumber();
            } else {
                Order currentOrder = OrderManager.getInstance().getCurrentOrder();
                if (currentOrder != null) {
                    return currentOrder.getTariffCode();
                } else {
                    Order2 order = OrderManager.getInstance().getDraft();
                    if (order != null) {
                        return order.getFlightNumber();
                    }
                }
            }
        }

        return null;
    }

    private void setupFlightNumberTitle() {
        TextView flightNumberTitle = findViewById(R.id.flight_number_title);
        flightNumberTitle.setText(R.string.menu_select_flight_number_title);
    }

    private void setupFlightNumberInput() {
        // The text is set before the watcher is added, so filling the field here does not write
        // back into the order or notify the listener.
        flightNumberEdit.setText(getFlightNumberText());
        flightNumberEdit.addTextChangedListener(getFlightNumberTextWatcher());
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is trimmed and upper-cased, so " ab12 " is stored as "AB12". In uncreated
                // mode an empty field is stored on the draft as an empty string and the listener
                // is notified. In created mode an empty field becomes null on the updated order,
                // and no notification is sent.
                if (workMode == MenuCommentView.OrderState.UNCREATED_ORDER) {
                    setFlightNumberText(s.toString().trim().toUpperCase());
                    if (listener != null) {
                        listener.onChanged();
                    }
                } else if (workMode == MenuCommentView.OrderState.CREATED_ORDER && updatedOrder != null) {
                    String fNumber = s.toString().trim().toUpperCase();
                    updatedOrder.setFlightNumber(fNumber.isEmpty() ? null : fNumber);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach hands the picker the device's local current time; setCurrentPickerDate later
        // passes its clamped date through this same call.
        dateTimePicker.w(Calendar.getInstance());
    }


    @Override
    protected void onDetachedFromWindow() {
        // Called before super, on the same holder that received each time-zone load chain.
        disposables.f();
        super.onDetachedFromWindow();
    }

    @Override
    public void clearSubscriptions() {

    }

    /**
     * Any mode other than UNCREATED_ORDER, including null, takes the created-order path.
     */
    private Calendar getPreOrderDate() {
        if (workMode == MenuCommentView.OrderState.UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        } else {
            return getPreOrderDateForCreatedOrder();
        }
    }

    /**
     * Returns the updated order's own time only when it is marked as not immediate. That time is
     * moved by the order's zone offset minus the current zone offset. For example, an order offset
     * of 180 minutes and a current offset of 120 add 60 minutes. In every other case, including
     * any NullPointerException raised on the way, it falls back to the draft-based date.
     */
    private Calendar getPreOrderDateForCreatedOrder() {
        try {
            TimeProvider timeProvider = TimeProvider.getInstance();
            Calendar now = timeProvider.toServerTime(
                    timeProvider.getNow(isCreatedOrder()));

            if (updatedOrder != null && updatedOrder.isImmediate() != null && !updatedOrder.isImmediate()) {
                now.setTime(updatedOrder.getOrderTime());
                PriceInfo orderPrice = updatedOrder.getTimeZone();
                PriceInfo currentPrice = TimeProvider.getInstance().getTimeZone();

                if (orderPrice != null && currentPrice != null) {
                    int timeDiff = orderPrice.getOffsetMinutes() - currentPrice.getOffsetMinutes();
                    now.add(Calendar.MINUTE, timeDiff);
                }

                return now;
            }
        } catch (NullPointerException e) {
            // Ignore
        }

        return getPreOrderDateForUncreatedOrder();
    }

    /**
     * Starts from the server's current time and replaces it with the draft's order time only when
     * the draft is not "now" and that time is not null.
     */
    private Calendar getPreOrderDateForUncreatedOrder() {
        TimeProvider timeProvider = TimeProvider.getInstance();
        Calendar now = timeProvider.toServerTime(
                timeProvider.getNow(isCreatedOrder()));

        Order2 order = OrderManager.getInstance().getDraft();
        if (order != null && !order.isTimeNow()) {
            Date departureTime = order.getOrderTime();
            if (departureTime != null) {
                now.setTime(departureTime);
            }
        }

        DateLogger.logOrderDate(now);
        return now;
    }

    /**
     * Nothing happens while the row should stay hidden; otherwise the row grows back to its
     * recorded height.
     */
    private void expandFlightNumber() {
        if (!shouldShowFlightNumber()) {
            return;
        }
        AnimationUtils.animateHeight(requirementsRoot, flightNumberLayout,
                flightNumberLayoutHeight, true);
    }

    private void setFlightNumberText(String flightNumber) {
        Order2 orderProperties = OrderManager.getInstance().getDraft();
        if (orderProperties != null) {
            orderProperties.setFlightNumber(flightNumber);
        }
    }

    /**
     * Collapses the row, clears the draft's flight number and notifies the listener. The text
     * field itself is cleared separately by the caller.
     */
    private void clearFlightNumber() {
        AnimationUtils.animateHeight(requirementsRoot, flightNumberLayout, 0, true);
        setFlightNumberText(null);
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * The time zone is loaded first, because the picker, switch and warning are set up only when
     * that load ends. In created mode the flight-number row is then re-evaluated, because
     * setupLayout ran earlier under the default uncreated mode.
     */
    @Override
    public void onContentReady() {
        loadPreOrderTime();
        updateTitle();

        if (workMode == MenuCommentView.OrderState.CREATED_ORDER) {
            updateFlightNumberHeight();
            int visibility = shouldShowFlightNumber() ? VISIBLE : GONE;
            flightNumberLayout.setVisibility(visibility);
        }
    }

    @Override
    public void setActive(boolean isActive) {

    }

    @Override
    public void W3(final String displayed, final Date date) {
        final Date minDate = DateLimits.getMinDate().getTime();
        final Date maxDate = DateLimits.getMaxDate(true).getTime();
        if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {
            setDepartureTime(date);
        }
    }

    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }

    private void loadPreOrderTime() {
        if (workMode == MenuCommentView.OrderState.UNCREATED_ORDER) {
            loadUncreatedOrderTime();
        } else if (workMode == MenuCommentView.OrderState.CREATED_ORDER) {
            loadCreatedOrderTime();
        }
    }

    /**
     * Loading is skipped, and setup finishes at once, when there is no updated order or it already
     * has a time zone.
     */
    private void loadCreatedOrderTime() {
        if (updatedOrder == null || updatedOrder.getTimeZone() != null) {
            onLoadFinished();
            return;
        }

        showLoading();
        // The chain runs on the io scheduler and delivers on the main thread. A success goes to
        // onCreatedTimeLoaded; a failure goes to onLoadError, which still finishes setup.
        final s8.b_2 currentTime = TimeProvider.getInstance()
                .loadCreatedOrderTimeZone()
                .F()
                .y(Schedulers.io())
                .q(AndroidSchedulers.mainThread())
                .v(priceInfo -> onCreatedTimeLoaded(priceInfo), error -> onLoadError(error));
        disposables.a(currentTime);
    }

    /**
     * Same flow as the created-order load, but it is skipped when the draft is missing or already
     * has a time zone, and the result is stored on the draft.
     */
    private void loadUncreatedOrderTime() {
        final Order2 order = OrderManager.getInstance().getDraft();
        if (order == null || order.getTimeZone() != null) {
            onLoadFinished();
            return;
        }

        showLoading();
        final s8.b_2 currentTime = TimeProvider.getInstance()
                .loadTimeZone()
                .F()
                .y(Schedulers.io())
                .q(AndroidSchedulers.mainThread())
                .v(priceInfo -> onUncreatedTimeLoaded(priceInfo), error -> onLoadError(error));

        disposables.a(currentTime);
    }

    /**
     * The switch listener is already attached by onLoadFinished. So setChecked(true) runs
     * onSwitchChanged whenever the switch was unchecked, which marks the draft as a pre-order. The
     * switch and divider are then hidden.
     */
    private void onCreatedTimeLoaded(final PriceInfo priceInfo) throws Exception {
        updatedOrder.setTimeZone(priceInfo);
        onLoadFinished();
        switchView.setChecked(true);
        switchView.setVisibility(GONE);

        divider.setVisibility(GONE);
    }

    private void onUncreatedTimeLoaded(final PriceInfo priceInfo) throws Exception {
        OrderManager.getInstance().getDraft().setTimeZone(priceInfo);
        onLoadFinished();
    }

    /**
     * Shared end point of both loads and of their early exits. It makes the picker usable again,
     * then configures the picker, switch and warning text.
     */
    private void onLoadFinished() {
        progressBar.setVisibility(GONE);
        dateTimePicker.setVisibility(VISIBLE);
        dateTimePicker.setEnabled(true);
        setupPicker();
        setupSwitch();
        showWarning();
        dateTimePicker.invalidate();
    }

    /**
     * On a load failure the section stays usable, with no time zone, and the error is reported.
     */
    private void onLoadError(final Throwable error) {
        onLoadFinished();
        final ErrorReporter errorReporter = ErrorReporter.getInstance();
        errorReporter.report(error);
    }

    /**
     * The picker is made INVISIBLE rather than GONE, so it keeps its place in the layout while the
     * progress bar shows.
     */
    private void showLoading() {
        dateTimePicker.setVisibility(INVISIBLE);
        dateTimePicker.setEnabled(false);
        progressBar.setVisibility(VISIBLE);
    }

    private void updateTitle() {
        final OrderManager orderManager = OrderManager.getInstance();
        // The title shows when the order map is enabled or an existing order is being edited, and
        // is hidden otherwise.
        if (orderManager.isOrderMapEnabled() || isCreatedOrder()) {
            titleView.setText(R.string.requirements_views_pre_order_time);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Clamps the date into the DateLimits range, then writes the clamped value back to the order,
     * so the order matches what the picker shows. For example, a stored time ten minutes before
     * the minimum becomes the minimum.
     */
    private void setCurrentPickerDate(final Calendar date) {
        if (dateTimePicker == null || date == null) {
            return;
        }

        final Calendar minDate = DateLimits.getMinDate();
        final Calendar maxDate = DateLimits.getMaxDate(true);
        Calendar selectedDate;

        if (date.compareTo(minDate) < 0) {
            selectedDate = minDate;
        } else if (date.compareTo(maxDate) > 0) {
            selectedDate = maxDate;
        } else {
            selectedDate = date;
        }

        dateTimePicker.w(selectedDate);
        setDepartureTime(selectedDate.getTime());
    }

    private void setDepartureTime(final Date date) {
        if (workMode == MenuCommentView.OrderState.UNCREATED_ORDER) {
            setUncreatedOrderDateTime(date);
        } else if (workMode == MenuCommentView.OrderState.CREATED_ORDER) {
            setCreatedOrderDateTime(date);
        }
    }

    /**
     * Reverses the shift done in getPreOrderDateForCreatedOrder by adding the current offset minus
     * the order's offset. With 120 and 180, that moves the picked time back 60 minutes. The start
     * time is written only when the order has a time zone and the formatted string is not empty.
     * Formatting uses the current zone, or PriceInfo.DEFAULT when that is missing.
     */
    private void setCreatedOrderDateTime(final Date time) {
        if (updatedOrder == null || time == null) {
            return;
        }

        final PriceInfo orderPrice = updatedOrder.getTimeZone();
        final PriceInfo currentTimePrice = TimeProvider.getInstance().getTimeZone();
        Date travelTime = time;

        Calendar c = Calendar.getInstance();
        c.setTime(time);

        // Shift the picked time by the difference between the current and the order's offset
        if (orderPrice != null && currentTimePrice != null) {
            int timeDiff = currentTimePrice.getOffsetMinutes() - orderPrice.getOffsetMinutes();
            c.add(Calendar.MINUTE, timeDiff);
            travelTime = c.getTime();
        }

        PriceInfo timeZonePrice;
        if (orderPrice != null) {
            if (currentTimePrice != null) {
                timeZonePrice = currentTimePrice;
            } else {
                timeZonePrice = PriceInfo.DEFAULT;
            }

            final String formattedTime = DateParser.formatDate(travelTime, timeZonePrice);

            if (!formattedTime.isEmpty()) {
                updatedOrder.setStartTime(formattedTime);
                if (listener != null) {
                    listener.onChanged();
                }
            }
        }
    }

    private void setUncreatedOrderDateTime(final Date date) {
        Order2 order = OrderManager.getInstance().getDraft();
        if (order == null) {
            return;
        }

        // Writes the date as given, with no clamping; callers either clamp it first or check the
        // range.
        order.setDate(date);
        DateLogger.logSetOrderDate(date);
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Steps are 5 minutes, five rows are visible, and the bounds come from DateLimits at the
     * moment of setup. The visibility work is posted, so it runs only after this configuration has
     * finished.
     */
    private void setupPicker() {
        final OrderManager orderManager = OrderManager.getInstance();

        dateTimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        dateTimePicker.setStepMinutes(5);
        dateTimePicker.setDisplayDays(true);
        dateTimePicker.setVisibleItemCount(5);
        dateTimePicker.setMinDate(DateLimits.getMinDate().getTime());
        dateTimePicker.setMaxDate(DateLimits.getMaxDate(true).getTime());
        dateTimePicker.v(this);
        dateTimePicker.n(this);
        dateTimePicker.post(() -> applyPickerState(orderManager));
    }

    /**
     * Posted, so getPreOrderDate reads the order state after the current handler finishes.
     */
    private void refreshPicker() {
        dateTimePicker.post(this::applyPickerDate);
    }

    private void showDateTimePicker() {
        final OrderManager orderManager = OrderManager.getInstance();
        // The warning is shown only when the route cost has been updated, and hideDateTimePicker
        // hides it only under the same condition.
        final boolean needWarning = orderManager.isRouteCostUpdated();
        if (needWarning) {
            warningView.setVisibility(VISIBLE);
        }
        AnimationUtils.animateHeight(requirementsRoot, dateTimePicker, measuredPickerHeight, true);
        divider.setVisibility(VISIBLE);
    }

    private void hideDateTimePicker(final boolean animate) {
        final OrderManager orderManager = OrderManager.getInstance();
        final boolean needWarning = orderManager.isRouteCostUpdated();
        if (needWarning) {
            warningView.setVisibility(GONE);
        }
        AnimationUtils.animateHeight(requirementsRoot, dateTimePicker, 0, animate);
        divider.setVisibility(GONE);
    }

    private void setupSwitch() {
        final Order2 order = OrderManager.getInstance().getDraft();
        // The checked state is set before the listener is attached, so the first setup does not
        // count as a user change.
        switchView.setChecked(!order.isTimeNow());

        // The switch is offered only for an uncreated order.
        switchView.setVisibility(workMode == MenuCommentView.OrderState.UNCREATED_ORDER
                ? VISIBLE : GONE);

        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked));
    }

    private void onSwitchChanged(final CompoundButton buttonView, final boolean isChecked) {
        final Order2 order = OrderManager.getInstance().getDraft();
        if (isChecked) {
            setPreOrdersAllowed(order);

            Bundle params = new Bundle();
            Analytics.getInstance().logEvent("on_pre_order_check", params);
        } else {
            setPreOrdersNotAllowed(order);
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Marks the draft as not immediate with the server's current time. The picker date refresh is
     * posted and runs after the show animation starts. The draft is then stored back on the
     * OrderManager.
     */
    private void setPreOrdersAllowed(final Order2 order) {
        order.setImmediate(false);
        order.setDate(TimeProvider.getInstance()
                        .toServerTime(TimeProvider.getInstance().getNow(isCreatedOrder())).getTime());

        refreshPicker();
        showDateTimePicker();
        if (shouldShowFlightNumber()) {
            expandFlightNumber();
        }
        OrderManager.getInstance().setDraft(order);
    }

    /**
     * Clearing the field runs the text watcher, which in uncreated mode stores an empty string and
     * notifies the listener. clearFlightNumber and the next line then set the flight number to
     * null.
     */
    private void setPreOrdersNotAllowed(final Order2 order) {
        order.setImmediate(true);
        order.setDate(TimeProvider.getInstance()
                        .toServerTime(TimeProvider.getInstance().getNow(isCreatedOrder())).getTime());
        hideDateTimePicker(true);
        flightNumberEdit.setText(null);
        clearFlightNumber();
        order.setFlightNumber(null);
        OrderManager.getInstance().setDraft(order);
    }

    private void applyPickerDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    /**
     * Measuring with UNSPECIFIED gives the picker's full natural height, cached as the target for
     * later expansion. When the picker starts hidden, it collapses to zero height and is made
     * visible again, so later height animations can grow it.
     */
    private void applyPickerState(final OrderManager orderManager) {
        dateTimePicker.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        if (measuredPickerHeight == 0) {
            measuredPickerHeight = dateTimePicker.getMeasuredHeight();
        }

        final Order2 order = orderManager.getDraft();
        final boolean shouldBeHidden = order.isTimeNow()
                && workMode == MenuCommentView.OrderState.UNCREATED_ORDER;

        if (shouldBeHidden) {
            dateTimePicker.setVisibility(GONE);
            hideDateTimePicker(false);
            dateTimePicker.setVisibility(VISIBLE);
        } else {
            showDateTimePicker();
        }

        refreshPicker();
    }

    /**
     * Dimensions are cast to int, so fractional pixel values are truncated.
     */
    private void applyCompactStyle() {
        dateTimePicker.setPadding(0, 0, 0, 0);

        final int textSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        dateTimePicker.setTextSize(textSize);

        final int vPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
        final int hPadding = (int) getResources().getDimension(R.dimen.medium_margin);
        switchView.setPadding(hPadding, vPadding, hPadding, vPadding);
    }

    /**
     * Only the text is set here; the warning's visibility is changed by showDateTimePicker and
     * hideDateTimePicker.
     */
    private void showWarning() {
        if (warningView == null) {
            return;
        }

        warningView.setText(R.string.requirements_views_pre_order_warning_text);
    }

    /**
     * After 500 ms the switch is checked if it is not already; because the listener is attached by
     * then, the pre-order path runs as if the user had turned it on.
     */
    public void checkSwitchDelayed() {
        switchView.postDelayed(() -> ensureSwitchChecked(), 500);
    }

    private void ensureSwitchChecked() {
        if (!switchView.isChecked()) {
            switchView.setChecked(true);
        }
    }

    /**
     * The mode must be set before onContentReady for loading, the title and the flight-number row
     * to follow it.
     */
    public void setWorkMode(MenuCommentView.OrderState orderState) {
        workMode = orderState;
    }

    public void setUpdatedOrder(PreliminaryOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public PreliminaryOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public interface PreOrderListener {
        void onChanged();
    }

    static class DateLogger {
        static void logOrderDate(final Calendar calendar) {
            final ErrorReporter errorReporter = ErrorReporter.getInstance();
            final String message = String.format("Get order date: %s", calendar.getTime());
            errorReporter.log(pickerClass, message);
        }

        /**
         * This message is formatted with Locale.US; the other messages use the default locale.
         */
        static void logMinDate(final Calendar calendar, final int offsetMins) {
            final ErrorReporter errorReporter = ErrorReporter.getInstance();
            final String message = String.format(Locale.US, "Min date: %1$s offset: %2$d mins", calendar.getTime(),
                    offsetMins);
            errorReporter.log(pickerClass, message);
        }

        static void logMaxDate(final Calendar calendar) {
            final ErrorReporter errorReporter = ErrorReporter.getInstance();
            final String message = String.format("Max date: %s", calendar.getTime());
            errorReporter.log(pickerClass, message);
        }

        static void logSetOrderDate(final Date date) {
            final ErrorReporter errorReporter = ErrorReporter.getInstance();
            final String message = String.format("Set order date: %s", date);
            errorReporter.log(pickerClass, message);
        }
    }

    public static class DateLimits {
        /**
         * Starts from getMinDate, optionally sets the time of day on it, then adds
         * getTariffCount() days. A fresh Calendar comes from getMinDate on each call, so changing
         * it here does not affect other callers.
         */
        public static Calendar getMaxDate(final boolean tariffLimitOnly) {
            final OrderManager orderManager = OrderManager.getInstance();

            final Calendar minDate = getMinDate();
            if (tariffLimitOnly) {
                // Move to the very end of the day
                minDate.set(Calendar.HOUR_OF_DAY, 23);
                minDate.set(Calendar.MINUTE, 59);
                minDate.set(Calendar.SECOND, 60);
            }
            minDate.add(Calendar.DATE, orderManager.getTariffCount());
            DateLogger.logMaxDate(minDate);
            return minDate;
        }

        /**
         * Starts from the server's current time. When the draft's zone offset differs from the
         * offset TimeProvider gives, the gap is added, so 240 against 180 adds 60 minutes. Then
         * getOrderStateCode() is added as minutes. The draft must not be null here.
         */
        public static Calendar getMinDate() {
            final OrderManager orderManager = OrderManager.getInstance();
            final PriceInfo tariffTimePrice =
                    orderManager.getDraft().getTimeZone();
            final Date nowZero = TimeProvider.getInstance().toServerTime(Calendar.getInstance()).getTime();
            final Calendar minDate = Calendar.getInstance();
            minDate.setTime(nowZero);
            int offset = 0;
            int nowOffset = TimeProvider.getInstance().getOffset(minDate);
            if (tariffTimePrice != null) {
                int price = tariffTimePrice.getOffsetMinutes();
                if (price != nowOffset) {
                    offset = price - nowOffset;
                    minDate.add(Calendar.MINUTE, offset);
                }
            }
            minDate.add(Calendar.MINUTE, orderManager.getOrderStateCode());
            DateLogger.logMinDate(minDate, offset);
            return minDate;
        }
    }
}
