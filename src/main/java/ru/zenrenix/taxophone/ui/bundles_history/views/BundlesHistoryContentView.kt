/*
 * The bundles-history screen's content. It keeps one list view, one detail view and one
 * empty-state TextView, and swaps them as its single child. showOrderList fills the list.
 * showBundleOrders copies the bundle, work types and order map into the detail view before showing
 * it, then renders the orders, crew and state. hideBundleDetail releases the detail view and
 * returns to the list. The contract's callbacks are wrapped in lambdas for the child views, and
 * the payment and button calls do nothing.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import callbacks.Callback0
import callbacks.Callback1
import hi.BundleItem
import mvp.BackCallback
import renvilor.RenviLorDetailViewContract
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import java.util.concurrent.ConcurrentHashMap

/**
 * The bundles history screen's content: the list of bundles, one bundle's detail (crew pager, map,
 * state and attributes), or a message that there are none, one at a time.
 */
class BundlesHistoryContentView(context: Context) : BaseOverScrollView(context), RenviLorDetailViewContract {
    /**
     * All three children are created once and reused on every switch.
     */
    private val listView = RenviLorListView(context)
    private val detailView = RenviLorDetailView(context)
    private val emptyView = TextView(context).apply { setText(R.string.bundles_history_empty) }

    override fun onContentReady() {}

    private fun show(view: View) {
        // An identity check: showing the view already there does nothing, and any other view
        // replaces it.
        if (getChildAt(0) !== view) {
            removeAllViews()
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    override fun hideBundleDetail() {
        // The detail view is released before the list replaces it.
        detailView.release()
        show(listView)
    }

    /**
     * The history takes no payments.
     */
    override fun setPaymentsVisible(visible: Boolean) {}

    override fun showBundleOrders(
        bundle: BundleItem,
        orders: List<SpecialTransportOrder>,
        backCallback: Callback0<Unit>,
        orderAllInfo: SpecialTransportConfig?,
        displayedConfigList: List<SpecialTransportConfig>?,
        mapOrdersBundles: ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>>?,
        showSenderDetailCallback: Callback1<in Long, Unit>
    ) {
        // Every field is set before show and setOrders, so the rendering uses this bundle's data.
        detailView.currentBundle = bundle.bundle
        detailView.workType = orderAllInfo
        detailView.workTypes = displayedConfigList
        detailView.orderBundles = mapOrdersBundles
        detailView.backClickHandler = { backCallback.invoke() }
        detailView.orderSelectListener = { id -> showSenderDetailCallback.invoke(id) }
        show(detailView)
        // Orders come first, then the crew, then the state display.
        detailView.setOrders(orders)
        detailView.showCrewInfo()
        detailView.showStateDisplay()
    }

    /**
     * A past bundle has no track or bonus buttons.
     */
    override fun setButtonsState(showTrack: Boolean, isGetBonusVisible: Boolean) {}

    override fun showBundle(fjCallback: BackCallback) {
        // Only the back handler changes. The detail view shows whatever data it last held.
        detailView.backClickHandler = { fjCallback.call() }
        show(detailView)
    }

    override fun showEmptyBundle() {
        show(emptyView)
    }

    override fun showOrderList(
        list: List<BundleItem>,
        onOrderSelected: Callback1<in Int, Unit>,
        onBack: Callback0<Unit>
    ) {
        // The items are replaced, and a tap passes its position to onOrderSelected. onBack is not
        // wired here.
        listView.adapter.setItems(list)
        listView.setItemSelectionListener { position -> onOrderSelected.invoke(position) }
        show(listView)
    }

    override fun showConfirmDialog(title: String, msg: String, okListener: Callback0<Unit>) {
        // A plain confirm dialog: OK runs okListener, and cancel only dismisses.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> okListener.invoke() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun setAnimationState(displayMode: RenviLorDetailView.DisplayMode) {
        // Stored on the detail view, which is kept for the view's whole life, so the mode outlives
        // switches to the list.
        detailView.currentAnimationState = displayMode
    }

    override fun getAnimationState(): RenviLorDetailView.DisplayMode = detailView.currentAnimationState
}
