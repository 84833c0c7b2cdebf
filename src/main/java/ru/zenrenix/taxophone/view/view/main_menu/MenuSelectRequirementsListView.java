/*
 * Shows the extra parameters of an order as a list, lets the user edit each one and writes every
 * change back. The list holds the requirements of the current crew type, or of an already created
 * order when that order is supplied. A list item opens a choice dialog or a date/time picker, and
 * the picked value goes through onRequirementSelected into RequirementsManager and, for a created
 * order, into the PreliminaryOrder. Call setWorkMode and setUpdatedOrder before onContentReady,
 * because setupAdapter and reloadRequirements read both. The firstLoad flag and
 * removedRequirements carry over between reloads. Order status events reset them and can trigger a
 * reload.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import schedulers.IoScheduler;
import app.crew.CrewTypeManager;
import decorations.DividerDecoration;
import app.dialogs.AttrListDialog;
import app.dialogs.DateTimePickerDialog;
import s8.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import logging.ErrorReporter;
import schedulers.MainScheduler;
import app.order.OrderManager;
import app.order2.PreliminaryOrder;
import app.order2.Order2;
import requirementvalues.RequirementValue;
import requirements.RequirementsManager;
import time.TimeProvider;
import vtm.VtmGroupProvider;
import app.zones.VtmInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.AdapterConfig;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;

/**
 * Окно с дополнительными параметрами заказа
 */
public class MenuSelectRequirementsListView extends AbstractMenuView
        implements AttrListDialog.OnItemPickListener,
                   RequirementsAdapter.RequirementSelectListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //    Types

    public enum WorkMode {
        /**
         * UNCREATED_ORDER works on the current crew type and the OrderManager draft, and
         * CREATED_ORDER works on updatedOrder and its crew type. Mode defaults to UNCREATED_ORDER.
         */
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Callbacks to the host: a requirement value changed, the two special list positions were
     * clicked, or the scroll position changed.
     */
    public interface RequirementsListListener {
        void onRequirementsChanged();

        void onPrevious();

        void onNext();

        /**
         * The first flag is whether the list can still scroll down, or true when it cannot scroll
         * at all. The second flag is whether it can scroll up.
         */
        void onScrollStateChanged(boolean isScrolledTop, boolean isScrolledBottom);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //    Fields

    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Requirements whose ids were in OrderManager's order id list on a first load. They are kept
     * across reloads and cleared only when a VTM info update arrives.
     */
    private final List<Requirement> removedRequirements = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView titleView;
    private RequirementsAdapter adapter;

    /**
     * Order edited in CREATED_ORDER mode. It must be set before onContentReady in that mode, or
     * reloadRequirements returns without loading anything.
     */
    private PreliminaryOrder updatedOrder;
    private RequirementsListListener listener;

    /**
     * True until the next filter pass. Only a pass with this flag set records filtered-out
     * requirements in removedRequirements. Order status and VTM info events set it back to true.
     */
    private boolean firstLoad = true;
    /**
     * Gates scroll callbacks to the listener. Detaching sets it to false.
     */
    private boolean active;

    private WorkMode workMode = WorkMode.UNCREATED_ORDER;

    /**
     * Held apart from the composite, so detaching does not dispose it. Only clearSubscriptions
     * does.
     */
    private Disposable orderSubscription;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //    Constructors

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        // Both constructors inflate the layout and subscribe here. The list itself stays empty
        // until onContentReady builds the adapter.
        init();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //    Public methods

    public PreliminaryOrder getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The composite is also handed to the adapter in setupAdapter, so clearing it here drops
        // the adapter's disposables along with the order status subscription.
        hideSoftKeyboard(recyclerView);

        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.clear();
        }

        setActive(false);

        super.onDetachedFromWindow();
    }

    @Override
    public void onContentReady() {
        // Order matters: the adapter must exist before reloadRequirements hands it data. A new
        // adapter is created on every call, and order status events call this again in
        // UNCREATED_ORDER mode.
        setupAdapter();
        reloadRequirements();
        updateTitle();
    }

    @Override
    public void setActive(boolean isActive) {
        active = isActive;
    }

    public void setListener(RequirementsListListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(PreliminaryOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    // AttrListDialog.OnItemPickListener interface

    @Override
    public void onItemPicked(Requirement requirement, int itemIndex) {

        // Matches by equals and not by position, because the dialog reports only the requirement
        // and the index of the chosen item within its value list.
        List<Requirement> requirements = adapter.getRequirements();

        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        final int reqCount = requirements.size();

        for (int index = 0; index < reqCount; index++) {
            final Requirement entry = requirements.get(index);
            if (entry == null || !entry.equals(requirement)) {
                continue;
            }

            Requirement.Value value = entry.getValue();
            if (value == null) {
                continue;
            }

            Requirement.ValueType type = value.getValueType();
            // itemIndex indexes the numeric list for NUM_LIST and the string list for ENUM. Other
            // value types leave the value unchanged, but the row is still refreshed and reported.
            if (type == Requirement.ValueType.NUM_LIST) {
                List<?> values = value.getTypeNumListValues();

                if (values != null && !values.isEmpty()) {
                    final Object val = values.get(itemIndex);
                    value.setCurrentValue(val);
                }
            } else if (type == Requirement.ValueType.ENUM) {
                List<?> values = value.getTypeStrListValues();

                if (values != null && !values.isEmpty()) {
                    final Object val = values.get(itemIndex);
                    value.setCurrentValue(val);
                }
            }

            // Only the first matching row is updated and reported, and then the loop ends.
            adapter.notifyItemChanged(index, false);
            onRequirementSelected(entry);

            break;
        }
    }

    // RequirementsAdapter.RequirementSelectListener interface
    @Override
    public void onRequirementSelected(Requirement entry) {

        // Changes are only stored while a listener is set. Without one, the picked value stays in
        // the adapter's copy only.
        if (listener != null) {
            if (workMode == WorkMode.UNCREATED_ORDER) {
                CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
                RequirementsManager.getInstance().updateRequirement(crewType, entry);
            } else  if (workMode == WorkMode.CREATED_ORDER) {
                if (updatedOrder != null) {

                    // A null crew group falls back to id 0 for the lookup.
                    int crewTypeId = updatedOrder.getCrewGroup() != null ? updatedOrder.getCrewGroup().intValue() : 0;
                    CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);

                    RequirementsManager.getInstance().updateRequirement(crewType, entry);
                    // Keeps the order's own requirement value lists in step with the manager for
                    // the created order.
                    syncUpdatedOrder(entry);
                }
            }

            listener.onRequirementsChanged();
        }
    }

    @Override
    public void clearSubscriptions() {
        // Disposes and nulls the subscription, so the null check in subscribeOrderEvents would
        // allow a fresh subscription later.
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //     Private methods

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);

        recyclerView = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);
        addDivider();

        subscribeOrderEvents();
        subscribeSessionEvents();
        addScrollListener();
        applyOverScrollMode(recyclerView);
    }

    /**
     * The divider is optional: if the drawable cannot be resolved, the list has no item
     * decoration.
     */
    private void addDivider() {
        final Drawable divider =
                ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);

        if (divider != null) {
            DividerDecoration decor = new DividerDecoration(divider);
            recyclerView.addItemDecoration(decor);
        }
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) asks whether the list can move further down, and -1 asks
                // whether it can move up.
                boolean isScrolledTop = recyclerView.canScrollVertically(1);
                boolean isScrolledBottom = recyclerView.canScrollVertically(-1);

                if (listener != null && active) {
                    // Example: a list shorter than the screen cannot scroll either way, so it
                    // reports (true, false). At the top of a long list it reports (true, false),
                    // in the middle (true, true), and at the bottom (false, true).
                    boolean allOrNone = isScrolledTop || isScrolledBottom? isScrolledTop : true;
                    listener.onScrollStateChanged(allOrNone, isScrolledBottom);
                }
            }
        });

    }

    private void setupAdapter() {
        adapter = new RequirementsAdapter();
        adapter.setDisposables(subscriptions);
        // The work mode doubles as the adapter's sort order. A null mode is treated as
        // UNCREATED_ORDER.
        WorkMode sortOrder = workMode != null ? workMode : WorkMode.UNCREATED_ORDER;
        adapter.setSortOrder(sortOrder);
        adapter.setMode(AdapterConfig.ParamsDisplayMode.PARAMS);
        adapter.setListener(this);
        adapter.setOnItemClickListener(this::onItemClick);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private List<Requirement> copyRequirements(List<Requirement> source) {
        // Builds a new Requirement for each entry with the copy constructor. A null or empty
        // source is returned as is and not replaced with a new list.
        if (source != null && !source.isEmpty()) {
            List<Requirement> copy = new ArrayList<>();

            for (Requirement entry : source) {
                Requirement newEntry = new Requirement(entry);
                copy.add(newEntry);
            }

            return copy;
        } else {
            return source;
        }
    }

    /**
     * Drops requirements whose id is in OrderManager's order id list, but only when the order is
     * editable, editing is allowed and that id list is non-empty. Otherwise the source comes back
     * unchanged. Every path clears firstLoad, so only the first pass after a reset adds dropped
     * entries to removedRequirements. Later passes still drop them but do not add duplicates.
     */
    private List<Requirement> filterRemovedRequirements(List<Requirement> source) {

        if (!isEditable() || source == null || source.isEmpty()) {
            firstLoad = false;
            return source;
        }

        List<Requirement> requirements = new ArrayList<>();
        boolean isEdit = OrderManager.getInstance().canEditOrder();
        List<Long> orderIds = OrderManager.getInstance().getOrderIdList();

        if (!isEdit || orderIds == null || orderIds.isEmpty()) {
            firstLoad = false;
            return source;
        }

        for (Requirement entry : source) {
            if (orderIds.contains(entry.getRequirementId())) {
                if (firstLoad) {
                    removedRequirements.add(entry);
                }
            } else {
                requirements.add(entry);
            }
        }

        firstLoad = false;

        return requirements;
    }

    /**
     * Non-negative positions are list rows. Negative positions -100 and -200 call onPrevious and
     * onNext, each only when its OrderManager flag is on and a listener is set. Any other negative
     * value is ignored.
     */
    private void onItemClick(int position) {

        List<Requirement> requirements = adapter.getRequirements();

        if (requirements == null) {
            return;
        }

        if (position >= 0) {
            // A position past the end of the current list is ignored, for example position 5 in a
            // four-row list.
            if (requirements.size() <= position) {
                return;
            }

            Requirement entry = requirements.get(position);
            Requirement.Value value = entry.getValue();

            if (value == null) {
                return;
            }

            // Only NUM_LIST, ENUM, DATE and DATE_TIME values open a dialog. Clicks on other types
            // do nothing here.
            if (value.getValueType() == Requirement.ValueType.NUM_LIST ||
                    value.getValueType() == Requirement.ValueType.ENUM) {

                showAttributeList(entry);
            } else if (value.getValueType() == Requirement.ValueType.DATE ||
                    value.getValueType() == Requirement.ValueType.DATE_TIME) {
                showDateTimePicker(entry, position);
            }
        } else if (position == -100) {
            if (OrderManager.getInstance().isCommentEnabled() && listener != null) {
                listener.onPrevious();
            }
        } else if (position == -200) {
            if (OrderManager.getInstance().isOrderForOtherEnabled() && listener != null) {
                listener.onNext();
            }
        }
    }

    private void showDateTimePicker(Requirement requirement, int position) {
        // The dialog needs the activity's fragment manager. With any other context, nothing is
        // shown.
        if (getContext() instanceof AppCompatActivity) {

            FragmentActivity myContext =
                    (AppCompatActivity) getContext();

            DateTimePickerDialog dlg = new DateTimePickerDialog();
            dlg.setPickerMode(pickerMode(requirement));
            // No date bounds are set, and clearing is allowed, which routes to onReset.
            dlg.setMinDateLimited(false);
            dlg.setMaxDateLimited(false);
            dlg.setClearable(true);
            dlg.setCalendar(createInitialCalendar(requirement));
            dlg.setParentShown(isShown());
            dlg.setCallback(createPickerCallback(requirement, position));

            dlg.show(myContext.getSupportFragmentManager(),
                    "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * Both callbacks capture the clicked position and requirement. They refresh that position even
     * when no list entry equal to the requirement is found.
     */
    private DateTimePickerDialog.DateTimePickerCallback createPickerCallback(final Requirement requirement,
                                                                             final int position) {
        return new DateTimePickerDialog.DateTimePickerCallback() {
            @Override
            public void onDateSelected(Date date) {
                List<Requirement> requirements = adapter.getRequirements();
                // Stays the originally clicked requirement when the date is null, no entry
                // matches, or the type is not a date type. That unchanged object is then still
                // reported as selected.
                Requirement selected = requirement;

                if (requirements != null && !requirements.isEmpty() && date != null) {
                    final int reqCount = requirements.size();

                    for (int index = 0; index < reqCount; index++) {
                        final Requirement entry = requirements.get(index);
                        if (entry == null || !entry.equals(requirement)) {
                            continue;
                        }

                        Requirement.Value value = entry.getValue();
                        if (value == null) {
                            break;
                        }

                        Requirement.ValueType type = value.getValueType();

                        if (type != Requirement.ValueType.DATE
                                && type != Requirement.ValueType.DATE_TIME) {
                            break;
                        }

                        final Date curDate = normalizeDate(date, requirement);
                        // Stored as epoch milliseconds, which createInitialCalendar reads back
                        // through getNumberValue.
                        value.setCurrentValue(curDate.getTime());
                        selected = entry;

                        break;
                    }
                }

                adapter.notifyItemChanged(position, false);
                onRequirementSelected(selected);
            }

            @Override
            public void onReset() {

                List<Requirement> requirements = adapter.getRequirements();

                if (requirements != null && !requirements.isEmpty()) {
                    final int reqCount = requirements.size();

                    for (int index = 0; index < reqCount; index++) {
                        final Requirement entry = requirements.get(index);
                        if (entry == null || !entry.equals(requirement)) {
                            continue;
                        }

                        Requirement.Value value = entry.getValue();
                        if (value == null) {
                            break;
                        }

                        // A zero value means no date. createInitialCalendar then opens the picker
                        // on the current time.
                        value.setCurrentValue(0);
                        break;
                    }
                }

                adapter.notifyItemChanged(position, false);
                // Reports the captured requirement, which may be a different object than the list
                // entry that was just reset.
                onRequirementSelected(requirement);
            }
        };
    }

    /**
     * Picks DATE only for DATE values. Everything else, including a null requirement or value,
     * opens in DATE_TIME mode.
     */
    private DateTimePickerDialog.PickerMode pickerMode(Requirement requirement) {

        if (requirement != null) {
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                Requirement.ValueType type = value.getValueType();

                if (type == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.PickerMode.DATE;
                } else if (type == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.PickerMode.DATE_TIME;
                }
            }
        }

        return DateTimePickerDialog.PickerMode.DATE_TIME;
    }

    private Calendar createInitialCalendar(Requirement requirement) {
        final Calendar initialCalendar = Calendar.getInstance();

        if (requirement != null) {
            Requirement.Value p = requirement.getValue();

            if (p != null) {
                Date newDate = null;
                // A positive number is read as epoch milliseconds. Zero or a negative value opens
                // the picker at the current time.
                long value = p.getNumberValue();

                if (value > 0) {
                    newDate = new Date();
                    newDate.setTime(value);
                } else {
                    newDate = new Date();
                }

                initialCalendar.setTime(newDate);
            }
        }

        return initialCalendar;
    }

    /**
     * For DATE, the time of day is zeroed, so 14:35:27.450 becomes 00:00:00.000 on the same day.
     * For DATE_TIME without seconds, it becomes 14:35:00.000. Milliseconds are always zeroed for
     * these two types. Both results are built from the local calendar copy taken before the server
     * conversion.
     */
    private Date normalizeDate(Date source, Requirement requirement) {

        if (requirement == null || source == null) {
            return source;
        }

        Requirement.Value value = requirement.getValue();

        if (value == null) {
            return source;
        }

        Requirement.ValueType type = value.getValueType();
        Calendar tmp = Calendar.getInstance();
        tmp.setTime(source);
        // The server-converted date is only returned for value types other than DATE and
        // DATE_TIME.
        source = TimeProvider.getInstance().toServerDate(source);

        if (type == Requirement.ValueType.DATE) {
            tmp.set(Calendar.HOUR_OF_DAY, 0);
            tmp.set(Calendar.MINUTE, 0);
            tmp.set(Calendar.SECOND, 0);
        } else if (type == Requirement.ValueType.DATE_TIME) {

            if (!value.isUseSecondsForDateTime()) {
                tmp.set(Calendar.SECOND, 0);
            }
        } else {
            return source;
        }

        tmp.set(Calendar.MILLISECOND, 0);

        return tmp.getTime();
    }

    /**
     * Editable means the mode's order exists and is not read-only: the draft for UNCREATED_ORDER,
     * and updatedOrder for CREATED_ORDER.
     */
    private boolean isEditable() {
        boolean isEditable = false;

        if (workMode == WorkMode.UNCREATED_ORDER) {
            Order2 order = OrderManager.getInstance().getDraft();
            isEditable = order != null && !order.isReadOnly();
        } else if (workMode == WorkMode.CREATED_ORDER) {
            isEditable = updatedOrder != null && !updatedOrder.isReadOnly();
        }

        return isEditable;
    }

    /**
     * The crew type source depends on the mode. In CREATED_ORDER mode without updatedOrder, the
     * list keeps whatever it already shows.
     */
    private void reloadRequirements() {
        CrewType crewType = null;

        if (workMode == WorkMode.UNCREATED_ORDER) {
            crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        } else if (workMode == WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                crewType = updatedOrder.getCrewType();
            } else {
                return;
            }
        } else {
            return;
        }

        saveRequirements(crewType);
    }


    /**
     * Loads, filters, merges removed entries, shows the result and stores it, in that order. A
     * null crew type leaves the adapter untouched.
     */
    private void saveRequirements(CrewType type) {
        if (type == null) {
            return;
        }

        List<Requirement> requirements = loadRequirements(type);
        requirements = filterRemovedRequirements(requirements);
        boolean isEdit = OrderManager.getInstance().canEditOrder();
        List<Long> orderIds = OrderManager.getInstance().getOrderIdList();

        if (isEdit && orderIds != null && !orderIds.isEmpty() &&
                removedRequirements != null && !removedRequirements.isEmpty()) {

            // When the order cannot be edited, the removed entries are reset to defaults, added
            // back and re-sorted with the manager's comparator, so the list shows the full set.
            // contains uses equals, which prevents duplicates. When it can be edited, the manager
            // is told which ones were removed.
            if (!isEditable()) {
                for (Requirement entry : removedRequirements) {

                    if (entry != null && !requirements.contains(entry)) {
                        entry.restoreDefault();
                        requirements.add(entry);
                    }
                }

                Collections.sort(requirements, RequirementsManager.getInstance().getComparator());
            } else {
                RequirementsManager.getInstance().addRemovedRequirements(type, removedRequirements);
            }
        }

        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();

        // The manager receives a new list object, so later changes to the adapter's list do not
        // change the stored list.
        RequirementsManager.getInstance().saveRequirements(type, new ArrayList<>(requirements));
    }

    private void updateTitle() {
        // The title shows when OrderManager enables it, and always in CREATED_ORDER mode.
        if (OrderManager.getInstance().isRequirementsTitleEnabled() ||
                workMode == WorkMode.CREATED_ORDER) {
            titleView.setText(R.string.requirements_views_list_title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Stored requirements take priority. Only when there are none are the defaults copied and
     * filled from the created order's values. Either way, the result is rebuilt from new
     * Requirement objects with nulls dropped, so the adapter edits copies and not the manager's
     * own instances.
     */
    private List<Requirement> loadRequirements(CrewType crewType) {
        List<Requirement> requirements = null;

        requirements = RequirementsManager.getInstance().getRequirements(crewType, false, true);

        if (requirements == null || requirements.isEmpty()) {
            requirements = RequirementsManager.getInstance().getDefaultRequirements(crewType);
            requirements = copyRequirements(requirements);

            applyOrderValues(requirements);
        }

        List<Requirement> filtered = new ArrayList<>();

        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement entry : requirements) {
                if (entry != null) {
                    filtered.add(new Requirement(entry));
                }
            }
        }

        return filtered;
    }

    private void applyOrderValues(List<Requirement> requirements) {
        // Only CREATED_ORDER mode has order values to apply. In UNCREATED_ORDER mode, the defaults
        // are used as they come.
        if (workMode != WorkMode.CREATED_ORDER) {
            return;
        }

        if (requirements == null || requirements.isEmpty() ||
                updatedOrder == null) {
            return;
        }

        List<RequirementValue> orderRequirements = updatedOrder.getRequirementValues();
        if (orderRequirements == null || orderRequirements.isEmpty()) {
            return;
        }

        for (RequirementValue orderEntry : orderRequirements) {

            if (orderEntry == null) {
                continue;
            }

            for (Requirement myEntry : requirements) {
                if (myEntry == null) {
                    continue;
                }

                // Every requirement matched by each order value is updated. A continue inside the
                // switch skips to the next requirement without setting a value.
                if (orderEntry.matches(myEntry)) {
                    Requirement.Value value = myEntry.getValue();

                    if (value == null) {
                        continue;
                    }

                    Object currentValue = null;

                    switch (value.getValueType()) {
                        case BOOL: {
                            currentValue = orderEntry.getBoolValue();
                            break;
                        }

                        case NUM:
                        case NUM_LIST: {
                            currentValue = orderEntry.getNumberValue();
                            break;
                        }

                        case DATE:
                        case DATE_TIME: {
                            if (orderEntry.getNumberValue() != null) {
                                // The time offset is subtracted before scaling by 1000, so it is
                                // in the same unit as the stored number. Example: a stored value
                                // of 1000 with an offset of 100 gives 900000 milliseconds.
                                Long dateMs = orderEntry.getNumberValue().longValue()
                                        - TimeProvider.getInstance().getTimeOffset();
                                currentValue = dateMs * 1000L;
                            } else {
                                continue;
                            }

                            break;
                        }

                        case STR: {
                            currentValue = orderEntry.getStringValue();
                            break;
                        }

                        case ENUM: {
                            List<Requirement.EnumValue> values = value.getTypeEnumValues();
                            if (values == null || values.isEmpty()) {
                                continue;
                            }

                            // The order stores an index into the enum values, and a null index
                            // means index 0. An index at or beyond the list size leaves the value
                            // unset, for example index 3 with three values.
                            int valueIndex = orderEntry.getNumberValue() != null ? orderEntry.getNumberValue().intValue() : 0;
                            if (valueIndex >= values.size()) {
                                continue;
                            }

                            Requirement.EnumValue entry = values.get(valueIndex);
                            currentValue = entry.first;

                            break;
                        }

                        default: {
                            continue;
                        }
                    }

                    value.setCurrentValue(currentValue);
                }
            }

        }
    }

    /**
     * A changed value is added to the order. A value back at its default is removed from the
     * order's values and recorded as removed instead.
     */
    private void syncUpdatedOrder(Requirement requirement) {
        if (requirement == null || updatedOrder == null) {
            return;
        }

        // Built before the null value check. If there is no value, it is discarded and the order
        // is left untouched.
        RequirementValue requirementValue = new RequirementValue(requirement);
        Requirement.Value value = requirement.getValue();

        if (value == null) {
            return;
        }

        if (value.isValueChanged()) {
            updatedOrder.addRequirementValue(requirementValue);
        } else {
            updatedOrder.removeRequirementValue(requirementValue);
            updatedOrder.addRemovedRequirementValue(requirementValue);
        }
    }

    private void showAttributeList(Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity myContext =
                    (AppCompatActivity) getContext();
            // The dialog reports the choice back through onItemPicked, because this view is its
            // listener.
            AttrListDialog dlg = new AttrListDialog();
            dlg.setRequirement(requirement);
            dlg.setListener(this);

            dlg.show(myContext.getSupportFragmentManager(),
                    "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    private void subscribeSessionEvents() {
        // Added to the composite, so it ends on detach. It is only subscribed from the
        // constructors.
        Disposable subscription = OrderManager.getInstance()
                .getStatusSubject()
                .observeOn(MainScheduler.get())
                .subscribe(this::onOrderChanged, ErrorReporter.getInstance()::report);
        subscriptions.add(subscription);
    }

    private void subscribeOrderEvents() {
        // The null check keeps a single VTM info subscription. Updates are received on the main
        // thread, so onOrderReset runs on the UI thread.
        if (orderSubscription == null) {
            orderSubscription = VtmGroupProvider.getInstance().getInfoUpdates()
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .subscribe(this::onOrderReset, ErrorReporter.getInstance()::report);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //    Event handlers

    private void onOrderChanged(Boolean isChanged) throws Exception {
        // Forces the next filter pass to record removed requirements again. Only UNCREATED_ORDER
        // mode rebuilds the list right away, and the incoming flag is ignored.
        firstLoad = true;
        if (workMode == WorkMode.UNCREATED_ORDER) {
            onContentReady();
        }
    }

    private void onOrderReset(VtmInfo info) throws Exception {
        // Sets firstLoad and clears removedRequirements without reloading, so the change shows on
        // the next reload.
        firstLoad = true;
        removedRequirements.clear();
    }
}
