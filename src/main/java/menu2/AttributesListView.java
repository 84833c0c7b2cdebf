/*
 * Shows a request's requirements as a sorted list and lets the user change their values through
 * dialogs. The host activity class picks a display mode, and that mode decides whether the list
 * comes from the selected work type, the current order bundle or the history bundle in
 * AppPreferences. onContentReady rebuilds the adapter and reloads the list, sorting it with the
 * RequirementsManager comparator. After that, a row tap opens AttrListDialog for NUM_LIST and ENUM
 * values or DateTimePickerDialog for DATE and DATE_TIME values. Each pick is written into the
 * requirement's Value, and only the affected row is refreshed.
 */
package menu2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.AttrListDialog;
import app.dialogs.AttrListDialog.OnItemPickListener;
import app.dialogs.DateTimePickerDialog;
import app.dialogs.DateTimePickerDialog.DateTimePickerCallback;
import app.dialogs.DateTimePickerDialog.PickerMode;

import history.HistoryBundle;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import menu.MenuFooterState;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement.Value;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement.ValueType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.adapters.AdapterConfig;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * View with specified request attributes list
 */
public class AttributesListView extends BaseOverScrollView implements OnItemPickListener {
    private TextView emptyView;
    private RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Replaced by rebuildAdapter on every reload. The dialog callbacks read this field when they
     * run rather than a captured copy, so they always see the current adapter.
     */
    private AdapterConfig adapter;
    private AttributeListener listener;
    /**
     * getRequirementsList switches on this value, so it must be set before that method runs; a
     * switch on a null enum throws NullPointerException. setupAdapter sets it during construction.
     */
    private AdapterConfig.ParamsDisplayMode displayMode;

    public AttributesListView(Context context) {
        super(context);
        init();
    }

    /**
     * bindViews has to run first, because setupTitle and setupAdapter both use the views it looks
     * up.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);
        bindViews(view);
        setupTitle();
        setupAdapter();
    }

    /**
     * Goes only by the class of the view's Context: BundlesStatusActivity gives STATUS and
     * RenviLorActivity gives HISTORY. Any other context gives PARAMS, including one of those
     * activities wrapped in a ContextWrapper, because instanceof does not look through wrappers.
     */
    private AdapterConfig.ParamsDisplayMode resolveDisplayMode() {
        Context context = getContext();

        if (context instanceof BundlesStatusActivity) {
            return AdapterConfig.ParamsDisplayMode.STATUS;
        } else if (context instanceof RenviLorActivity) {
            return AdapterConfig.ParamsDisplayMode.HISTORY;
        }

        return AdapterConfig.ParamsDisplayMode.PARAMS;
    }

    private void setupTitle() {
        titleView.setText(R.string.special_transport_request_attrs_hint);
    }

    private void showEmptyMessage() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(GONE);
    }

    /**
     * The new adapter is built before the list is read, so from the first reload onward row taps
     * go to onRequirementSelected instead of onRequirementClicked. Collections.sort reorders the
     * list object returned by the mode's source in place. The tap and pick handlers index a fresh
     * getRequirementsList() result, which lines up with the rows only while that result is this
     * same sorted list.
     */
    private void reloadRequirements() {
        rebuildAdapter();
        List<Requirement> requirements = getRequirementsList();

        if (requirements == null || requirements.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            showEmptyMessage();
            return;
        }

        hideEmptyView();
        Comparator<Requirement> comparator = RequirementsManager.getInstance().getComparator();
        Collections.sort(requirements, comparator);
        adapter.setRequirements(requirements);

        // The empty branch of an earlier reload may have hidden the recycler, so it is made
        // visible again here.
        if (recyclerView.getVisibility() != VISIBLE) {
            recyclerView.setVisibility(VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Called only from setupAdapter. The decoration belongs to the RecyclerView, so it stays when
     * rebuildAdapter swaps the adapter; adding it again would draw a second divider. If the
     * drawable does not resolve, no divider is added at all.
     */
    private void setupDecoration() {
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);

        if (divider != null) {
            decoration.setDrawable(divider);
            recyclerView.addItemDecoration(decoration);
        }
    }

    /**
     * The adapter is created before setDisplayMode, because that method calls adapter.setMode. The
     * click handler set here opens the list dialog for any row, whatever its value type, until
     * reloadRequirements replaces the adapter.
     */
    private void setupAdapter() {
        adapter = new AdapterConfig();
        setDisplayMode(resolveDisplayMode());
        setupDecoration();
        adapter.setOnItemClickListener(this::onRequirementClicked);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void bindViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.list_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        titleView = (TextView) view.findViewById(R.id.attrs_view_title);
    }

    /**
     * Positions at or past the end of the current list are ignored. Otherwise the requirement at
     * that index is passed to showAttributeList.
     */
    private void onRequirementClicked(int position) {
        List<Requirement> requirements = getRequirementsList();

        if (requirements == null || requirements.size() <= position) {
            return;
        }

        Requirement requirement = requirements.get(position);
        showAttributeList(requirement);
    }

    /**
     * Picks the dialog from the value type: NUM_LIST and ENUM open the list dialog, and DATE and
     * DATE_TIME open the picker. A null value or any other type, for example a BOOL row, does
     * nothing here.
     */
    private void onRequirementSelected(int position) {
        List<Requirement> requirements = getRequirementsList();

        if (requirements == null || requirements.size() <= position) {
            return;
        }

        Requirement requirement = requirements.get(position);
        Requirement.Value value = requirement.getValue();

        if (value == null) {
            return;
        }

        Requirement.ValueType type = value.getValueType();

        if (type == Requirement.ValueType.NUM_LIST || type == Requirement.ValueType.ENUM) {
            showAttributeList(requirement);
        } else if (type == Requirement.ValueType.DATE || type == Requirement.ValueType.DATE_TIME) {
            showDateTimePicker(requirement, position);
        }
    }

    /**
     * Shows the picker only when the context is an AppCompatActivity, since the dialog is shown
     * through its support FragmentManager; in any other context the call does nothing. The picker
     * is clearable, hides seconds and the enable option, and starts from createCalendar's value.
     */
    private void showDateTimePicker(Requirement requirement, int position) {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            DateTimePickerDialog dialog = new DateTimePickerDialog();
            PickerMode pickerMode = resolvePickerMode(requirement);
            dialog.setPickerMode(pickerMode);
            dialog.setClearable(true);
            final boolean useSeconds = false;
            dialog.setShowSeconds(useSeconds);
            final boolean showEnableOption = false;
            dialog.setShowEnableOption(showEnableOption);
            Calendar calendar = createCalendar(requirement);
            dialog.setCalendar(calendar);
            // View.isShown is true only when this view and all its ancestors are visible and it is
            // attached; that result becomes the dialog's parent-shown flag.
            final boolean isToMax = isShown();
            dialog.setParentShown(isToMax);
            DateTimePickerCallback listener = createDateListener(requirement, position);
            dialog.setCallback(listener);
            String tag = "DATE_TIME_PICKER_DIALOG_TAG";
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * A positive number value is taken as epoch milliseconds. A zero or negative value, a null
     * requirement or a null value all leave the calendar at the current time; for example, a
     * stored 0 opens the picker at now.
     */
    private Calendar createCalendar(Requirement requirement) {
        Calendar calendar = Calendar.getInstance();

        if (requirement != null) {
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                long time = value.getNumberValue();
                Date date;

                if (time > 0) {
                    date = new Date();
                    date.setTime(time);
                } else {
                    date = new Date();
                }

                calendar.setTime(date);
            }
        }

        return calendar;
    }

    /**
     * Normalises the picked date to the requirement's precision using the default Calendar time
     * zone. For DATE, 14:35:20.500 becomes 00:00:00.000 of the same day. For DATE_TIME without
     * seconds it becomes 14:35:00.000; with seconds it becomes 14:35:20.000. A null input or any
     * other type returns the date unchanged.
     */
    private Date adjustDate(Date date, Requirement requirement) {
        if (requirement == null || date == null) {
            return date;
        }

        ValueType type;
        Value value = requirement.getValue();

        if (value == null) {
            return date;
        }

        type = value.getValueType();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (type == ValueType.DATE) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (type == ValueType.DATE_TIME) {
            if (!value.isUseSecondsForDateTime()) {
                calendar.set(Calendar.SECOND, 0);
            }
        } else {
            // Returns same date for types other than ValueType.DATE and ValueType.DATE_TIME
            return date;
        }

        // Milliseconds are cleared for both DATE and DATE_TIME, so the stored value is always a
        // whole second.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Only DATE gives PickerMode.DATE. A null requirement, a null value or any other type keeps
     * the DATE_TIME default.
     */
    private PickerMode resolvePickerMode(Requirement requirement) {
        PickerMode mode = PickerMode.DATE_TIME;

        if (requirement != null) {
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                Requirement.ValueType type = value.getValueType();

                if (type == Requirement.ValueType.DATE) {
                    mode = PickerMode.DATE;
                } else if (type == Requirement.ValueType.DATE_TIME) {
                    mode = PickerMode.DATE_TIME;
                }
            }
        }

        return mode;
    }

    /**
     * Both callbacks look for the captured requirement by equals in the current adapter's list,
     * then refresh row pos with payload false. onReset restores the default value only on the
     * first match. onDateSelected has no break, so it writes the adjusted milliseconds into every
     * equal entry. A null date writes nothing, but the row is still refreshed.
     */
    private DateTimePickerCallback createDateListener(final Requirement requirement,
            final int pos) {
        return new DateTimePickerCallback() {
            @Override
            public void onReset() {
                List<Requirement> requirements = adapter.getRequirements();

                if (requirements != null && !requirements.isEmpty()) {
                    int size = requirements.size();

                    for (int i = 0; i < size; i++) {
                        Requirement requirement1 = requirements.get(i);

                        if (requirement1 == null || !requirement1.equals(requirement)) {
                            continue;
                        }

                        Requirement.Value value;
                        value = requirement1.getValue();

                        if (value != null) {
                            value.setCurrentValue(value.getDefaultValue());
                        }

                        break;
                    }
                }

                // Row pos is refreshed even when no matching requirement was found.
                adapter.notifyItemChanged(pos, false);
            }

            @Override
            public void onDateSelected(Date date) {
                List<Requirement> requirements = adapter.getRequirements();

                if (requirements != null && !requirements.isEmpty() && date != null) {
                    int size = requirements.size();

                    for (int i = 0; i < size; i++) {
                        Requirement requirement1 = requirements.get(i);

                        if (requirement1 == null || !requirement1.equals(requirement)) {
                            continue;
                        }

                        Requirement.Value value = requirement1.getValue();

                        if (value != null) {
                            ValueType type = value.getValueType();

                            if ((type == ValueType.DATE) || (type == ValueType.DATE_TIME)) {
                                value.setCurrentValue(adjustDate(date, requirement).getTime());
                            }
                        }
                    }
                }

                adapter.notifyItemChanged(pos, false);
            }
        };
    }

    /**
     * Passing this as the listener routes the chosen item back to onItemPicked. Outside an
     * AppCompatActivity no dialog is shown.
     */
    private void showAttributeList(Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            AttrListDialog dialog = new AttrListDialog();
            dialog.setRequirement(requirement);
            dialog.setListener(this);
            String tag = "ATTRIBUTE_LIST_DIALOG_TAG";
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * Reads from AppPreferences on every call; this class keeps no copy of the list. The result is
     * null when the mode's source object is missing, and callers treat that the same as an empty
     * list.
     */
    private List<Requirement> getRequirementsList() {
        List<Requirement> requirements = null;
        AppPreferences appPreferences = AppPreferences.getInstance();

        switch (displayMode) {
            case PARAMS:

                // Requirements of the selected work type
                SpecialTransportConfig config = appPreferences.getSelectedWorkType();

                if (config != null) {
                    requirements = config.getRequirements();
                }

                break;
            case STATUS:

                // Requirements of the current order bundle
                OrderBundle bundle = appPreferences.getOrderBundle();

                if (bundle != null) {
                    requirements = bundle.getRequirements();
                }

                break;
            case HISTORY:

                // Requirements of the history bundle
                HistoryBundle historyBundle = appPreferences.getHistoryBundle();

                if (historyBundle != null) {
                    requirements = historyBundle.getRequirements();
                }

                break;
        }

        return requirements;
    }

    /**
     * Returns false when no listener is set or the view is not laid out yet. Otherwise it asks the
     * listener to switch the footer to SELECTING_SPECIAL_TRANSPORT_REQUEST and returns true.
     */
    public boolean selectRequest() {
        if (listener == null || !super.isLaidOutCompat()) {
            return false;
        }

        listener.onSelectionRequested(MenuFooterState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        return true;
    }

    /**
     * Each call discards the old adapter, so the new one holds no requirements until
     * reloadRequirements sets them. The display mode is resolved again from the context, and taps
     * are routed to onRequirementSelected.
     */
    public void rebuildAdapter() {
        adapter = new AdapterConfig();
        setDisplayMode(resolveDisplayMode());
        adapter.setOnItemClickListener(this::onRequirementSelected);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    protected void onDetachedFromWindow() {
        hideSoftKeyboard(recyclerView);
        super.onDetachedFromWindow();
    }

    @Override
    public void onContentReady() {
        reloadRequirements();
    }

    /**
     * The adapter must already exist. A mode set from outside lasts only until the next reload,
     * because rebuildAdapter resolves the mode from the context again.
     */
    public void setDisplayMode(AdapterConfig.ParamsDisplayMode displayMode) {
        this.displayMode = displayMode;
        adapter.setMode(displayMode);
    }

    public void setListener(AttributeListener listener) {
        this.listener = listener;
    }

    /**
     * index selects from the matched value's NUM_LIST numbers or ENUM strings, and that item
     * becomes the current value; for example, index 2 on [10, 20, 30] sets 30. Entries with a null
     * value are skipped. Only the first equal requirement with a value is updated, and row i is
     * refreshed.
     */
    @Override
    public void onItemPicked(Requirement requirement, int index) {
        List<Requirement> requirements = getRequirementsList();

        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        int size = requirements.size();

        for (int i = 0; i < size; i++) {
            Requirement requirement1 = requirements.get(i);

            if (requirement1 == null || !requirement1.equals(requirement)) {
                continue;
            }

            Requirement.Value value = requirement1.getValue();

            if (value == null) {
                continue;
            }

            Requirement.ValueType type = value.getValueType();

            if (type == Requirement.ValueType.NUM_LIST) {
                List<?> list = value.getTypeNumListValues();

                if (list != null && !list.isEmpty()) {
                    value.setCurrentValue(list.get(index));
                }
            } else if (type == Requirement.ValueType.ENUM) {
                List<?> list = value.getTypeStrListValues();

                if (list != null && !list.isEmpty()) {
                    value.setCurrentValue(list.get(index));
                }
            }

            adapter.notifyItemChanged(i);
            break;
        }
    }

    /**
     * Implemented by the host so it can change the menu footer state when this view asks for a
     * selection.
     */
    public interface AttributeListener {
        void onSelectionRequested(MenuFooterState state);
    }
}
