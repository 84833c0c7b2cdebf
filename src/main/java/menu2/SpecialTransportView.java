/*
 * Lists the special-transport items of the stored order and lets the user pick a tech, remove one,
 * or move the order time to an offered availability time. refreshState drives loading: it asks
 * AppPreferences for an updated order on an IO thread, then on the main thread fills the adapter,
 * shows the availability block and tells the listener whether Next may be enabled. onContentReady
 * also subscribes to order changes, which raise a non-cancelable dialog. Confirming that dialog
 * copies the stored order's date and selected id into the order draft and the transport config.
 * All subscriptions share one CompositeDisposable that is cleared on detach.
 */
package menu2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.util.DateParser;

import com.bumptech.glide.Glide;

import app.dialogs.SpecialParamsChangedDialog;

import preferences.AppPreferences;

import logging.ErrorReporter;

import menu.MenuFooterState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import time.TimeProvider;

import ni.PriceInfo;

import schedulers.MainScheduler;

import schedulers.IoScheduler;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.order.OrderManager;

import transitions.ChangeTransition;

public class SpecialTransportView extends BaseOverScrollView implements SpecialTransportAdapter.SpecialTransportListener, SpecialParamsChangedDialog.SpecialParamsChangedListener {

    private TextView titleView;
    private TextView workTimeView;

    private ConstraintLayout rootLayout;
    private Button techAvailabilityButton;
    private ProgressBar progressBar;
    private RecyclerView techList;
    /**
     * Holds the availability message, comment and time button. It stays hidden until a
     * not-yet-created order with an availability time arrives.
     */
    private Group statusGroup;

    private SpecialTransportListener listener;
    private SpecialTransportAdapter techAdapter;

    /**
     * Collects the update and change subscriptions so that detaching the view cancels them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created once and reused; showChangedDialog checks its state before showing it again.
     */
    private SpecialParamsChangedDialog preOrderDialog;

    public SpecialTransportView(Context context) {
        super(context);
        initView();
    }

    /**
     * bindViews must run first because the later steps use its fields, and the adapter must exist
     * before setupRecycler attaches it.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_special_transport_list_view, this, true);
        bindViews();
        showTitle();
        createAdapter();
        setupRecycler();
        setupDialog();
    }

    private void createAdapter() {
        techAdapter = new SpecialTransportAdapter();
        techAdapter.setListener(this);
    }

    /**
     * Only animates while the view is on screen. beginDelayedTransition animates the layout
     * changes made right after it, which is why onOrderLoaded calls this before updating the list
     * and status block.
     */
    private void animateRoot() {
        if (isShown()) {
            Transition transition = new ChangeTransition();
            transition.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            transition.setInterpolator(new AccelerateDecelerateInterpolator());

            TransitionManager.beginDelayedTransition(rootLayout, transition);
        }
    }

    private void showTechAvailabilityTexts() {
        ((TextView) findViewById(R.id.tech_availability_msg))
                .setText(R.string.special_transport_create_order_tech_availability_msg);

        ((TextView) findViewById(R.id.tech_availability_comment))
                .setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    /**
     * The button shows the order time shifted into the draft's zone; tapping it applies that time.
     */
    private void bindOrderButton(SpecialTransportOrder order) {
        techAvailabilityButton.setText(formatOrderTime(order));
        techAvailabilityButton.setOnClickListener(v -> SpecialTransportView.this.onPreOrderClick(order, v));
    }

    private void setupRecycler() {
        techList.setLayoutManager(new LinearLayoutManager(getContext()));
        techList.setAdapter(techAdapter);
    }

    private void setupDialog() {
        preOrderDialog = new SpecialParamsChangedDialog();
        preOrderDialog.setCancelable(false);
        preOrderDialog.setListener(this);
    }

    private void showTitle() {
        titleView.setText(R.string.special_transport_create_order_header_title);
    }

    private void showTechList(List<SpecialTransportItem> items) {
        techAdapter.setItems(items);
        techAdapter.notifyDataSetChanged();
    }

    private void onOrderLoaded(SpecialTransportOrder order) {
        animateRoot();
        showTechList(order.getItems());
        bindOrder(order);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        workTimeView = findViewById(R.id.work_time);

        rootLayout = findViewById(R.id.root_view);
        techAvailabilityButton = findViewById(R.id.tech_availability_time);
        progressBar = findViewById(R.id.load_progressbar);
        techList = findViewById(R.id.tech_list_recycler);

        statusGroup = findViewById(R.id.available_status_view_group);
        statusGroup.setVisibility(GONE);
    }

    /**
     * Moves the draft to the order's time, converted to the draft's zone, but only inside the
     * pre-order limits; times outside them are ignored. The draft is updated, the label refreshed
     * and preferences saved before the order is reloaded. Failures from the time conversion are
     * reported.
     */
    private void onPreOrderClick(SpecialTransportOrder order, View view) {
        try {
            Calendar calendar = calculateOrderTime(order);
            if (calendar == null) {return;}

            Calendar minDate = MenuSelectPreOrderView.DateLimits.getMinDate();
            Calendar maxDate = MenuSelectPreOrderView.DateLimits.getMaxDate(false);

            if (calendar.compareTo(minDate) < 0 || calendar.compareTo(maxDate) > 0) {return;}

            OrderManager.getInstance().getDraft().setOrderTime(calendar.getTime());
            updateWorkTime();
            AppPreferences.getInstance().save();
            refreshState();
        } catch (IllegalArgumentException e) {
            ErrorReporter.getInstance()
                    .report(e);
        }
    }

    private void onOrderSuccess(SpecialTransportOrder order) throws Exception {
        // finishLoading runs first, so the progress bar is hidden and Next is set before the list
        // and status block change.
        finishLoading(order);
        onOrderLoaded(order);
    }

    private void onOrderError(Throwable throwable) throws Exception {
        ErrorReporter.getInstance()
                .report(throwable);

        // Passing null hides the progress bar without changing the Next state.
        finishLoading(null);
        logError(throwable);
    }

    private void onOrderChanged(SpecialTransportOrder order) throws Exception {
        // The emitted order is not used; any change only raises the confirmation dialog.
        showChangedDialog();
    }

    private void refreshState() {
        // Load the order when techs are expected, otherwise reset the list
        if (hasTechs()) {
            statusGroup.setVisibility(8);

            // The update runs on the IO scheduler and its result is observed on the main thread,
            // because both callbacks touch views.
            Disposable disposable =
                    AppPreferences.getInstance().updateOrder()
                            .subscribeOn(IoScheduler.get())
                            .observeOn(MainScheduler.get())
                            .subscribe(
                                    this::onOrderSuccess,
                                    this::onOrderError
                            );
            // Kept in the container so that detaching the view disposes a pending update.
            disposables.add(disposable);
            return;
        }

        // 8 is View.GONE.
        statusGroup.setVisibility(8);

        progressBar.setVisibility(8);
        showTechList(null);
        // getOrder is non-null here, since hasTechs returns false only for an existing order.
        clearOrder();
        if (listener != null) {
            listener.setNextEnabled(true);
        }
    }

    /**
     * Returns false only when a stored order exists, special-transport mode is on and the order's
     * item list is empty. A missing order or mode off counts as true, so a load is still
     * attempted.
     */
    private boolean hasTechs() {
        AppPreferences appPreferences = AppPreferences.getInstance();

        SpecialTransportOrder order = appPreferences.getOrder();

        if (order != null && appPreferences.isSpecialTransportMode()) {
            List<SpecialTransportItem> items = order.getItems();
            return !items.isEmpty();
        }

        return true;
    }

    /**
     * Next follows the order's created flag; with a null order Next is left as it was.
     */
    private void finishLoading(SpecialTransportOrder order) {
        if (listener != null && order != null) {
            listener.setNextEnabled(order.isCreated());
        }
        progressBar.setVisibility(8);
    }

    private void logError(Throwable throwable) {
        ErrorReporter.getInstance()
                .report(throwable);
    }

    private void showLoading() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Marks the stored order as created with no items and persists it.
     */
    private void clearOrder() {
        SpecialTransportOrder order = AppPreferences.getInstance().getOrder();
        order.setCreated(true);
        order.setItems(new ArrayList<>());
        order.save();
    }

    /**
     * getDateTimeString yields an empty string when there is no draft time or no config, and that
     * string is still passed to formatWorkTime.
     */
    private void updateWorkTime() {
        String dateString = getDateTimeString();
        String formattedString = DateParser.formatWorkTime(dateString);
        workTimeView.setText(formattedString);
    }

    private void showChangedDialog() {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            // Skips showing when the dialog is already active or attached, so repeated change
            // events do not show it twice.
            if (preOrderDialog != null && !preOrderDialog.isActive() && !preOrderDialog.isAdded()) {
                preOrderDialog.show(
                        activity.getSupportFragmentManager(),
                        "REQUEST_PARAM_CHANGED_DIALOG_TAG");
            }
        }
    }

    /**
     * Change events are handled on the main thread, and stream errors go to the error reporter.
     */
    private void subscribeOrderChanges() {
        Disposable disposable = AppPreferences.getInstance()
                .watchOrderChanges()
                .observeOn(MainScheduler.get())
                .subscribe(
                        this::onOrderChanged,
                        ErrorReporter.getInstance()::report
                );
        disposables.add(disposable);
    }

    /**
     * The status block is shown only for a not-yet-created order with an availability time. A
     * not-created order without a time leaves the group as it was, and a null or created order
     * hides it. 0 is View.VISIBLE.
     */
    private void bindOrder(SpecialTransportOrder order) {
        if (order != null && !order.isCreated()) {
            if (!TextUtils.isEmpty(order.getAvailabilityTime())) {
                statusGroup.setVisibility(0);
                showTechAvailabilityTexts();
                bindOrderButton(order);
            }
        } else {
            statusGroup.setVisibility(8);
        }
    }

    /**
     * Copies the stored order's date into the draft and its selected id into the transport config.
     * A null date string leaves the draft time unchanged, and a selected id of 0 counts as no
     * selection.
     */
    private void applyOrderToSession() {
        AppPreferences preferences = AppPreferences.getInstance();
        OrderManager orderManager = OrderManager.getInstance();

        SpecialTransportOrder order = preferences.getOrder();
        if (order == null) {return;}
        String dateString = order.getDateString();

        Calendar calendar = dateString != null ? DateParser.parseCalendar(order.getDateString()) : null;
        Integer orderId = order.getSelectedId() != 0 ? order.getSelectedId() : null;

        if (calendar != null) {
            orderManager.getDraft().setOrderTime(calendar.getTime());
        }

        SpecialTransportConfig config = preferences.getTransportConfig();
        if (orderId != null && config != null) {
            config.setSelectedId(orderId);
        }
    }

    private void refreshWorkTime() {
        updateWorkTime();
    }

    /**
     * Converts the draft time into the zone given by the draft's PriceInfo and formats it with the
     * config's precision. The final true flag differs from formatOrderTime, which passes false.
     */
    private String getDateTimeString() {
        Date date = OrderManager.getInstance().getDraft().getOrderTime();

        if (date == null) {
            return "";
        }

        SpecialTransportConfig config = AppPreferences.getInstance().getTransportConfig();

        if (config == null) {
            return "";
        }

        PriceInfo priceInfo = OrderManager.getInstance().getDraft().getTimeZone();
        int precision = config.getPrecision();

        return DateParser.formatDate(TimeProvider.getInstance().toZonedCalendar(date, priceInfo)
                .getTime(), precision, true);
    }

    /**
     * Returns an empty string for a null order or a missing config; a conversion failure is
     * reported and also gives an empty string.
     */
    private String formatOrderTime(SpecialTransportOrder order) {
        if (order == null) {
            return "";
        }

        try {
            Calendar calendar = calculateOrderTime(order);
            SpecialTransportConfig config = AppPreferences.getInstance().getTransportConfig();

            if (config == null) {
                return "";
            }

            int precision = config.getPrecision();
            return DateParser.formatDate(calendar.getTime(), precision, false);
        } catch (IllegalArgumentException e) {
            ErrorReporter.getInstance()
                    .report(e);
            return "";
        }
    }

    /**
     * Shifts the order's calendar by the difference between the draft's and the order's zone
     * offsets. For example, a draft offset of 180 and an order offset of 120 add 60 minutes, while
     * equal PriceInfo values leave the time unchanged.
     */
    private Calendar calculateOrderTime(SpecialTransportOrder order) throws IllegalArgumentException {
        Calendar calendar = order.getCalendar();

        PriceInfo orderPriceInfo = order.getPriceInfo();
        PriceInfo priceInfo = OrderManager.getInstance().getDraft().getTimeZone();

        if (!priceInfo.equals(orderPriceInfo)) {
            calendar.add(Calendar.MINUTE, priceInfo.getOffsetMinutes() - orderPriceInfo.getOffsetMinutes());
        }

        return calendar;
    }

    /**
     * Consumes the back press only when laid out and a listener exists, and asks the listener to
     * return the footer to the request-selection state.
     */
    public boolean handleBack() {
        if (listener == null) {return false;}
        if (isLaidOutCompat()) {
            listener.onSelectionRequested(MenuFooterState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    /**
     * Shows the progress bar before reloading, because refreshState only hides it.
     */
    public void refresh() {
        showLoading();
        refreshState();
    }

    /**
     * Passes the tapped item to the listener first, then asks for the work-time selection state.
     */
    @Override
    public void onTimeClick(SpecialTransportItem item) {
        if (listener != null) {
            listener.onTechSelected(item);
            listener.onSelectionRequested(MenuFooterState.SELECTING_WORK_TIME);
        }
    }

    /**
     * Sets the time-changed flag before any checks, so even ignored clicks set it. A reload
     * happens only when the order has items and an item was given.
     */
    @Override
    public void onRemoveClick(SpecialTransportItem item) {
        AppPreferences appPreferences = AppPreferences.getInstance();
        appPreferences.setTimeChanged(true);

        SpecialTransportOrder order = appPreferences.getOrder();

        if (order == null) {return;}
        List<SpecialTransportItem> items = order.getItems();

        if (items.isEmpty() || item == null) {return;}
        appPreferences.setSelectedTech(item);
        showLoading();
        refreshState();
    }

    /**
     * Called when the order-change dialog is confirmed: the stored order is applied to the
     * session, then the work-time label is refreshed.
     */
    @Override
    public void onConfirmed() {
        applyOrderToSession();
        refreshWorkTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear disposes the pending subscriptions but keeps the container usable for the next
        // onContentReady.
        disposables.clear();
        showTechList(new ArrayList<>());
        Glide.get(getContext())
                .clearMemory();
        if (listener != null) {
            // Re-enables Next so the footer is not left disabled after this view goes away.
            listener.setNextEnabled(true);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // On regaining focus, for example after the dialog closes, Next is synced to the stored
        // order's created flag.
        if (hasWindowFocus) {
            SpecialTransportOrder order = AppPreferences.getInstance().getOrder();
            if (order != null && listener != null) {
                List<SpecialTransportItem> items = order.getItems();
                listener.setNextEnabled(order.isCreated());
            }
        }
    }

    @Override
    protected void onContentReady() {
        // Subscribes before loading, so order changes made during the load still raise the dialog.
        subscribeOrderChanges();
        showLoading();
        refreshState();
        updateWorkTime();

        // Initial Next state: enabled when no techs are expected; otherwise it needs a created
        // order with at least one item, and a missing order disables it.
        if (listener != null) {
            boolean enabled = hasTechs();
            if (!enabled) {
                listener.setNextEnabled(true);
            } else {
                SpecialTransportOrder order = AppPreferences.getInstance().getOrder();
                if (order != null) {
                    List<SpecialTransportItem> items = order.getItems();
                    listener.setNextEnabled(order.isCreated() && !items.isEmpty());
                } else {
                    listener.setNextEnabled(false);
                }
            }
        }
    }

    public void setListener(SpecialTransportListener listener) {
        this.listener = listener;
    }

    public interface SpecialTransportListener {
        void onTechSelected(SpecialTransportItem specialTransportItem);

        void onSelectionRequested(MenuFooterState menuFooterState);

        void setNextEnabled(boolean isNextEnable);
    }
}
