/*
 * Shows a list of requirement attributes in a RecyclerView and lets the user edit their values
 * through a list picker or a date-time dialog. The data source depends on the hosting activity.
 * Construction inflates the layout, binds the views, injects the preferences and the requirements
 * manager, and installs a first adapter. onContentReady then builds a fresh adapter and fills it
 * with the list, sorted by the manager's comparator, or shows the empty message instead. Taps
 * re-read the list by position and open the matching dialog. Picks return through onItemPicked or
 * the date callback, which write currentValue on the equal requirement and refresh its row.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.AttrListDialog
import app.dialogs.DateTimePickerDialog
import app.dialogs.DateTimePickerDialog.DateTimePickerCallback
import app.dialogs.DateTimePickerDialog.PickerMode
import butterknife.BindView
import butterknife.ButterKnife
import preferences.AppPreferences
import java.util.Calendar
import java.util.Collections
import java.util.Date
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement.Value
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement.ValueType
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.adapters.AdapterConfig
import ru.zenrenix.taxophone.view.adapters.AdapterConfig.ParamsDisplayMode
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import requirements.RequirementsManager

/**
 * Представление, отображающее список атрибутов спец. транспорта.
 */
class MenuSpecTransportAttrsListView2 @JvmOverloads constructor(context: Context) :
    BaseOverScrollView(context),
    AttrListDialog.OnItemPickListener {

    /**
     * Holds the three lists read by getRequirementsList: orderBundle, transportConfig and
     * requirementsResult, chosen by displayMode.
     */
    @Inject
    lateinit var specialTransportProvider: AppPreferences

    /**
     * Supplies the comparator that orders the list before display.
     */
    @Inject
    lateinit var requirementsProvider: RequirementsManager

    @BindView(R.id.attrs_view_title)
    lateinit var titleTextView: TextView

    @BindView(R.id.recycler)
    lateinit var recyclerView: RecyclerView

    @BindView(R.id.list_empty)
    lateinit var emptyMsgTextView: TextView

    /**
     * Replaced by both setupRecycler and resetAdapter, and every use dereferences it with !!, so
     * setDisplayMode can only run once an adapter exists.
     */
    private var adapter: AdapterConfig? = null
    /**
     * Picks which stored list getRequirementsList reads; null yields no list at all.
     */
    private var displayMode: ParamsDisplayMode? = null
    private var listener: Listener? = null

    /**
     * Runs initViews during construction, so views are bound and dependencies injected before any
     * public method or callback can be called.
     */
    init {
        initViews()
    }

    private fun hideEmptyMessage() {
        emptyMsgTextView.visibility = GONE
    }

    /**
     * Inflating and binding come first because every later step touches a bound view; injection
     * precedes setupRecycler so its tap handler can reach the providers.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_attrs_view, this, true)
        ButterKnife.bind(this)
        applyOverScrollMode(recyclerView)
        injectDependencies()
        setTitle()
        setupRecycler()
    }

    private fun setTitle() {
        titleTextView.setText(R.string.special_transport_request_attrs_hint)
    }

    /**
     * Runs on each onContentReady and rebuilds the adapter each time, so taps then follow the
     * type-aware routing set up in resetAdapter.
     */
    private fun populateList() {
        resetAdapter()
        val requirementList: List<Requirement>? = getRequirementsList()
        if (requirementList != null && !requirementList.isEmpty()) {
            hideEmptyMessage()
            // Collections.sort sorts in place, so the provider's list must be mutable; tap
            // handlers later index the list returned by getRequirementsList with adapter
            // positions.
            Collections.sort(requirementList, requirementsProvider.getComparator())
            adapter!!.setItems(requirementList)
            if (recyclerView.visibility != VISIBLE) {
                recyclerView.visibility = VISIBLE
            }
            adapter!!.notifyDataSetChanged()
        } else {
            // A null or empty list hides the recycler and shows the empty-list text.
            recyclerView.visibility = GONE
            showEmptyMessage()
        }
    }

    /**
     * The divider is a RecyclerView decoration, not part of the adapter, so it survives adapter
     * swaps in resetAdapter; if attrs_divider cannot be loaded, no divider is added.
     */
    private fun addDivider() {
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val shape =
            ContextCompat.getDrawable(context, R.drawable.attrs_divider)
                ?: return
        divider.setDrawable(shape)
        recyclerView.addItemDecoration(divider)
    }

    private fun setupRecycler() {
        adapter = AdapterConfig()
        setDisplayMode(resolveDisplayMode())
        addDivider()
        // This first handler opens the list dialog for any tapped row whatever its value type, and
        // stays in effect until populateList installs a new adapter.
        adapter!!.setItemClickListener { position ->
            val statusList: List<Requirement>? = getRequirementsList()
            // Guards against a missing list or a stale position, e.g. a list of size 3 and
            // position 3 just returns.
            if (statusList == null || statusList.size <= position) {
                return@setItemClickListener
            }
            showAttributeDialog(statusList[position])
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun injectDependencies() {
        TaxophoneApplication.Companion.getInstance().component().injectMenuSpecTransportAttrsListView(this)
    }

    /**
     * Builds a new adapter with the current display mode and attaches it with a new
     * LinearLayoutManager; the tapped requirement is looked up at tap time, not captured.
     */
    private fun resetAdapter() {
        adapter = AdapterConfig()
        setDisplayMode(resolveDisplayMode())
        adapter!!.setItemClickListener { position ->
            val list: List<Requirement>? = getRequirementsList()
            if (list == null || list.size <= position) {
                return@setItemClickListener
            }
            val requirement = list[position]
            // Rows without a value ignore taps, and value types other than the four handled below
            // also do nothing.
            val value: Value = requirement.value ?: return@setItemClickListener
            if (value.valueType == ValueType.NUM_LIST || value.valueType == ValueType.ENUM) {
                showAttributeDialog(requirement)
            } else if (value.valueType == ValueType.DATE || value.valueType == ValueType.DATE_TIME) {
                showDateTimePicker(requirement, position)
            }
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Dialogs need a FragmentManager, so nothing opens unless the view's context is itself an
     * AppCompatActivity.
     */
    private fun showDateTimePicker(requirement: Requirement?, position: Int) {
        val ctx = context
        if (ctx !is AppCompatActivity) {
            return
        }
        val activity: FragmentActivity = ctx
        val dialog = DateTimePickerDialog()
        dialog.setPickerMode(toPickerType(requirement))
        dialog.setShowDate(true)
        // Time fields appear only when the requirement maps to DATE_TIME; seconds are never
        // offered here.
        dialog.setShowTime(toPickerType(requirement) == PickerMode.DATE_TIME)
        dialog.setShowSeconds(false)
        dialog.setCalendar(toCalendar(requirement))
        dialog.setParentShown(isShown)
        dialog.setCallback(createDateListener(requirement, position))
        dialog.show(activity.supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG")
    }

    /**
     * Only DATE maps to PickerMode.DATE; every other case, including a null requirement, a null
     * value or a non-date type, yields DATE_TIME.
     */
    private fun toPickerType(requirement: Requirement?): PickerMode {
        val value = requirement?.value
            ?: return PickerMode.DATE_TIME
        if (value.valueType == ValueType.DATE) {
            return PickerMode.DATE
        }
        return if (value.valueType == ValueType.DATE_TIME) PickerMode.DATE_TIME else PickerMode.DATE_TIME
    }

    /**
     * Starts the picker at numberValue as epoch milliseconds when it is positive, otherwise at the
     * current time, e.g. 0 or -5 both open at now; with no value, the fresh Calendar already holds
     * now.
     */
    private fun toCalendar(requirement: Requirement?): Calendar {
        val c = Calendar.getInstance()
        val value = requirement?.value
        if (value != null) {
            val numberValue = value.numberValue
            val date: Date
            when {
                numberValue > 0L -> {
                    date = Date()
                    date.time = numberValue
                    c.time = date
                }
                else -> {
                    date = Date()
                    c.time = date
                }
            }
        }

        return c

    }

    private fun showEmptyMessage() {
        emptyMsgTextView.setText(R.string.special_transport_request_attrs_not_attrs)
        emptyMsgTextView.visibility = VISIBLE
    }

    /**
     * Registers this view as the OnItemPickListener, so the chosen entry comes back to
     * onItemPicked.
     */
    private fun showAttributeDialog(requirement: Requirement) {
        val ctx = context
        if (ctx !is AppCompatActivity) {
            return
        }
        val activity: FragmentActivity = ctx
        val dialog = AttrListDialog()
        dialog.setRequirement(requirement)
        dialog.setListener(this)
        dialog.show(activity.supportFragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG")
    }

    /**
     * Reads the provider on every call rather than caching, so taps and picks see whatever the
     * preferences hold at that moment; an unset display mode returns null.
     */
    private fun getRequirementsList(): List<Requirement>? {
        return when (displayMode) {
            ParamsDisplayMode.STATUS -> {
                val statusResponse = specialTransportProvider.orderBundle
                statusResponse?.requirements
            }
            ParamsDisplayMode.PARAMS -> {
                val specialTransport = specialTransportProvider.transportConfig
                specialTransport?.requirements
            }
            ParamsDisplayMode.HISTORY -> {
                val responseResult = specialTransportProvider.requirementsResult
                responseResult?.requirements
            }
            else -> null
        }
    }

    /**
     * Releases the over-scroll handling set by applyOverScrollMode in initViews before the base
     * class detaches.
     */
    override fun onDetachedFromWindow() {
        releaseOverScroll(recyclerView)
        super.onDetachedFromWindow()
    }

    public override fun onContentReady() {
        populateList()
    }

    /**
     * Finds the picked requirement by equality in the current list and stores the entry at
     * position as currentValue, taken from typeNumListValues for NUM_LIST or typeStrListValues for
     * ENUM; e.g. position 1 of [10, 20, 30] stores 20. Only the first equal requirement is
     * changed.
     */
    override fun onItemPicked(selected: Requirement, position: Int) {
        val requirementList: List<Requirement>? = getRequirementsList()
        if (requirementList != null && !requirementList.isEmpty()) {
            val size = requirementList.size
            for (i in 0 until size) {
                val requirement = requirementList[i]
                if (requirement == selected) {
                    val value: Value = requirement.value ?: continue
                    if (value.valueType == ValueType.NUM_LIST) {
                        val constraints = value.typeNumListValues
                        if (constraints != null && !constraints.isEmpty()) {
                            // position is expected to index the same constraint list the dialog
                            // displayed.
                            value.currentValue = constraints[position]
                        }
                    } else if (value.valueType == ValueType.ENUM) {
                        val constraints = value.typeStrListValues
                        if (constraints != null && !constraints.isEmpty()) {
                            val selection = constraints[position]
                            value.currentValue = selection
                        }
                    }
                    // Refreshes the row at list index i, which matches the adapter row because the
                    // adapter was filled with this list in this order.
                    adapter!!.notifyItemChanged(i)
                    break
                }
            }
        }
    }

    /**
     * Устанавливает режим отображения списка.
     *
     * @param displayMode режим отображения.
     */
    fun setDisplayMode(displayMode: ParamsDisplayMode?) {
        // Keeps the mode in the view for list lookups and passes it to the adapter for row
        // rendering.
        this.displayMode = displayMode
        adapter!!.setDisplayMode(this.displayMode)
    }

    /**
     * Определяет режим отображения списка по текущему контексту.
     */
    private fun resolveDisplayMode(): ParamsDisplayMode {
        // Checks the activity type directly, e.g. a RenviLorActivity host gives HISTORY; any other
        // context, including a wrapper around an activity, falls back to PARAMS.
        val ctx = context
        return when {
            ctx is BundlesStatusActivity -> {
                ParamsDisplayMode.STATUS
            }
            ctx is RenviLorActivity -> {
                ParamsDisplayMode.HISTORY
            }
            else -> {
                ParamsDisplayMode.PARAMS
            }
        }
    }

    /**
     * Устанавливает callback-событий представления.
     *
     * @param listener callback-события представления.
     */
    fun setListener(listener: Listener?) {
        // Stored only; Listener declares no methods, so nothing is called on it.
        this.listener = listener
    }

    /**
     * Normalizes a picked date: DATE truncates to local midnight, and DATE_TIME clears
     * milliseconds and also seconds unless isUseSecondsForDateTime is set; other types and null
     * inputs return the date unchanged. E.g. 14:37:52.123 becomes 00:00:00.000 for DATE, or
     * 14:37:00.000 for DATE_TIME without seconds.
     */
    private fun adjustDate(date: Date?, requirement: Requirement?): Date? {
        if (requirement == null || date == null) return date
        val valueDescription = requirement.value ?: return date
        val type = valueDescription.valueType
        val calendar = Calendar.getInstance()
        calendar.time = date

        if (type === ValueType.DATE) {
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar.time
        }
        return if (type === ValueType.DATE_TIME) {
            if (!valueDescription.isUseSecondsForDateTime) {
                calendar[Calendar.SECOND] = 0
            }
            calendar[Calendar.MILLISECOND] = 0
            calendar.time
        } else {
            date
        }

    }

    interface Listener
    /**
     * Binds the callback to one requirement and its row index; both handlers match the requirement
     * by equality in the adapter's items and then refresh row index with the payload false.
     */
    private fun createDateListener(target: Requirement?, index: Int): DateTimePickerCallback {
        return object : DateTimePickerCallback {


            override fun onDateSelected(value: Date?) {
                val adapterConfig = adapter!!
                val list = adapterConfig.items

                // A null date or an empty list skips the write, but the row below is still
                // refreshed.
                if (!list.isNullOrEmpty() && value != null) {
                    val count = list.size

                    // Scans all items without stopping, so every equal requirement of a date type
                    // receives the same value.
                    for (i in 0 until count) {
                        val req = list[i]

                        if (req != null && req == target) {
                            val det = req.value

                            if (det != null) {
                                val type = det.valueType

                                if (type === ValueType.DATE || type === ValueType.DATE_TIME) {
                                    val date: Date = adjustDate(
                                        value,
                                        target
                                    )!!

                                    // Stored as epoch milliseconds of the normalized date.
                                    det.currentValue = date.time
                                }
                            }

                        }
                    }
                }
                adapter!!.notifyItemChanged(index, false)
            }

            override fun onReset() {
                val adapterConfig = adapter!!
                val list = adapterConfig.items

                if (!list.isNullOrEmpty()) {
                    val count = list.size
                    for (i in 0 until count) {
                        val req = list[i]

                        if (req != null && req == target) {
                            val det = req.value

                            if (det != null) {
                                // Restores defaultValue on the first equal requirement only, then
                                // stops the scan.
                                det.currentValue = det.defaultValue
                            }
                            break
                        }
                    }

                }
                adapter!!.notifyItemChanged(index, false)

            }
        }
    }
}
