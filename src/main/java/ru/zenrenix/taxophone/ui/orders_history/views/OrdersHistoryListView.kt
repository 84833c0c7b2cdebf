/*
 * Shows a pull-to-refresh list of order history items, with a row of filter chips and a row of
 * state tabs above it. The layout is inflated and bound in the constructor, but the list stays
 * empty until setupOrdersAdapter attaches the adapter. After that, setOrdersListContent fills the
 * list and stops the refresh spinner. A pull-down gesture is passed on only through listener, so
 * the host sets listener to get refresh requests and answers by calling setOrdersListContent.
 * Chips are rebuilt from three fixed ids each time they change, and chip taps reach the host after
 * a short delay.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import butterknife.ButterKnife
import history.OrdersHistoryAdapter
import java.util.Collections
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations
import ru.zenrenix.taxophone.view.view.CustomTabLayout
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

class OrdersHistoryListView(context: Context) : BaseOverScrollView(context) {

    @BindView(R.id.swipe_refresh_layout)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    @BindView(R.id.orders_recycler_view)
    lateinit var ordersRecyclerView: RecyclerView
    @BindView(R.id.filter_chips)
    lateinit var filterChips: CustomChips
    @BindView(R.id.filter_tabs)
    lateinit var filterTabs: CustomTabLayout

    /**
     * Property initializers run before the init block, so this spacing object exists before
     * initView runs; the same dimension is used for both spacing arguments.
     */
    private val itemDecoration: RecyclerDecorations.Spacing = getItemDecoration()
    private val ordersAdapter = OrdersHistoryAdapter()

    var listener: RefreshListener? = null

    init {
        initView()
    }

    private fun getItemDecoration(): RecyclerDecorations.Spacing {
        val adaptiveMarginPx = resources.getDimension(R.dimen.octa_1_margin).toInt()

        return RecyclerDecorations.Spacing(
            adaptiveMarginPx,
            adaptiveMarginPx
        )
    }

    /**
     * Builds the three chips with ids 0, 1 and 2, and marks only the one whose id equals
     * selectedFilterId. For example, 1 marks the second chip, while any id outside 0..2 leaves no
     * chip marked. The list is wrapped as unmodifiable.
     */
    private fun getFilterList(selectedFilterId: Int): List<CustomChips.Chip> =
        Collections.unmodifiableList(object : ArrayList<CustomChips.Chip>() {
            init {
                this.add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_all),
                        0,
                        selectedFilterId == 0
                    )
                )
                this.add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_owners),
                        1,
                        selectedFilterId == 1
                    )
                )
                this.add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_members),
                        2,
                        selectedFilterId == 2
                    )
                )
            }
        })

    interface RefreshListener {
        fun onRefresh()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        ButterKnife.bind(this)

        applyOverScrollMode(ordersRecyclerView)

        setupSwipeRefresh()
    }

    /**
     * The spinner uses the accent color. A pull calls onRefresh only if listener is set at that
     * moment; otherwise the spinner keeps turning until setOrdersListContent clears it.
     */
    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
    }

    /**
     * Rebuilds the chips around filterChips.selectedChip, so showing or hiding the row keeps the
     * current selection. A new listener replaces the old one on each call, and a null handler
     * makes taps do nothing.
     */
    fun showFilterChips(
        visible: Boolean,
        chipClickHandler: ((Int) -> Unit)?
    ) {
        val viewVisibility = if (visible) View.VISIBLE else View.GONE
        filterChips.visibility = viewVisibility
        filterChips.list = getFilterList(filterChips.selectedChip)

        filterChips.listener = ChipSelectionListener(chipClickHandler)

        filterChips.onContentReady()
    }

    /**
     * Rebuilds the chip list with only selectedFilter marked, then asks the chips to redraw from
     * it.
     */
    fun setSelectedFilter(selectedFilter: Int) {
        filterChips.list = getFilterList(selectedFilter)

        filterChips.onContentReady()
    }

    override fun onContentReady() {
        // nothing
    }

    /**
     * Clears the refresh state whether or not a pull started it, then redraws every row, because
     * notifyDataSetChanged gives no per-item changes.
     */
    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        swipeRefreshLayout.isRefreshing = false

        ordersAdapter.submitItems(orders)
        ordersAdapter.notifyDataSetChanged()
    }

    /**
     * The click index from the adapter is passed unchanged to itemClickHandler. The view uses a
     * vertical linear layout with the spacing built in the constructor.
     */
    fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        ordersAdapter.setOnItemClickListener { index -> itemClickHandler.invoke(index) }

        ordersRecyclerView.adapter = ordersAdapter
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Index 0 is the finished tab and index 1 is the canceled tab, in the order of tabTitle.
     */
    fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        filterTabs.setListener { index -> tabSelectHandler.invoke(index) }

        val tabTitle = arrayOf(
            context.getString(R.string.layout_custom_rounded_tab_finished),
            context.getString(R.string.layout_custom_rounded_tab_canceled)
        )
        filterTabs.setTabTitles(tabTitle)

        filterTabs.onContentReady()
    }

    /**
     * Wraps a nullable callback; each selection is posted to the main looper 100 ms later with the
     * chip position.
     */
    private class ChipSelectionListener(
        val callback: ((Int) -> Unit)?
    ) : CustomChips.ChipListener {
        override fun onChipSelected(position: Int) {
            // Hands the selection over slightly later on the main thread
            Handler(Looper.getMainLooper()).postDelayed({ callback?.invoke(position) }, 100)
        }
    }

    companion object
}
