/*
 * Shows a bottom-anchored options menu for one order-history item and forwards the chosen option
 * to a Listener. Callers pass the order and the listener through setOrder and setListener before
 * the view is created. onCreateView reads the order once to decide which of the five option rows
 * are shown, hidden, or dimmed and disabled, using the order's addresses and flags together with
 * AppSession and OrderManager state. A click dismisses the dialog first and then dispatches by
 * view id to the matching Listener method. onStart sets the window animation, and onResume sizes
 * the window to three quarters of the screen width.
 */
package ui.orderhistory.options

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import app.address3.AddressData
import app.order.OrderManager
import app.util.DisplayUtils
import base.BaseDialogFragment
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import session.AppSession

class OrdersHistoryOptionsDialog : BaseDialogFragment() {

    /**
     * Every callback receives the dialog's current nullable order, and each one matches exactly
     * one option row id in handleOptionClick.
     */
    interface Listener {
        fun onDeleteOrder(order: OrdersHistoryItem?)
        fun onInsertArrival(order: OrdersHistoryItem?)
        fun onViewChat(order: OrdersHistoryItem?)
        fun onRepeatReverse(order: OrdersHistoryItem?)
        fun onInsertDeparture(order: OrdersHistoryItem?)
    }

    /**
     * Read when the rows are built and again at click time. With a null order, the delete,
     * departure and arrival rows are hidden, while setupRepeatButton returns without touching its
     * row, so that row keeps the layout's own state.
     */
    private var order: OrdersHistoryItem? = null
    private var listener: Listener? = null

    companion object

    /**
     * Keeps the row visible but dims it to 45% opacity and makes it unresponsive; its click
     * listener stays attached but is not invoked while the view is disabled. A null view is
     * ignored.
     */
    private fun disableView(view: TextView?) {
        if (view == null) {
            return
        }
        view.isEnabled = false
        view.isClickable = false
        view.isFocusable = false
        view.alpha = 0.45f
    }

    // An address counts as empty when it has neither a title nor a location
    private fun isEmptyAddress(address: AddressData?): Boolean {
        // Because && binds tighter than ||, a null address counts as empty; otherwise the address
        // is empty only when the title is empty and there are no coordinates. For example, a blank
        // title that has coordinates still counts as filled.
        return address == null || TextUtils.isEmpty(address.title) && !address.hasCoordinates()
    }

    /**
     * Each dimension is truncated to whole pixels before summing; for example, 24.5 and 8.5 give
     * 24 + 2 * 8 = 40. Without a context it returns 0, so the dialog sits directly on the bottom
     * edge.
     */
    private fun getVerticalMargin(): Int {
        val context = context ?: return 0

        val extraLargeMargin = context.resources.getDimension(R.dimen.extra_large_margin)
        val smallMargin = context.resources.getDimension(R.dimen.small_margin)

        return extraLargeMargin.toInt() + 2 * smallMargin.toInt()
    }

    private fun setupDeleteButton(view: View) {
        val deleteButton = view.findViewById<TextView>(R.id.order_history_delete_order)
        // run yields null for a null order, and == true treats that null as false. The row is
        // shown only for normal or family-owner orders.
        val show = order?.run { isNormalOrder || isFamilyOwnerOrder } == true
        if (show) {
            deleteButton.setText(R.string.order_history_delete_order)
            deleteButton.setOnClickListener { menuItem -> handleOptionClick(menuItem) }
        }
        deleteButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setupDepartureButton(view: View) {
        // A null order hides the button.
        val departureAddress = order?.departureAddress
        val departureButton = view.findViewById<TextView>(R.id.order_history_insert_departure)

        if (!isEmptyAddress(departureAddress)) {
            departureButton.setText(R.string.order_history_insert_departure)
            departureButton.setOnClickListener { menuItem -> handleOptionClick(menuItem) }
            // Departure is disabled when the session is not ready, whereas the arrival and repeat
            // rows check isOnline instead.
            if (!AppSession.getInstance().isReady) {
                disableView(departureButton)
            }
        } else {
            departureButton.visibility = View.GONE
        }
    }

    private fun setupArrivalButton(view: View) {
        val arrivalAddress = order?.arrivalAddress
        val arrivalButton = view.findViewById<TextView>(R.id.order_history_insert_arrival)

        // Even with a usable address, the row is hidden when crew selection is off in
        // OrderManager.
        if (!isEmptyAddress(arrivalAddress) && OrderManager.getInstance().isCrewSelectEnabled) {
            arrivalButton.setText(R.string.order_history_insert_arrival)
            arrivalButton.setOnClickListener { menuItem -> handleOptionClick(menuItem) }
            if (!AppSession.getInstance().isOnline) {
                disableView(arrivalButton)
            }
        } else {
            arrivalButton.visibility = View.GONE
        }
    }

    private fun setupChatButton(view: View) {
        val textView = view.findViewById<TextView>(R.id.order_history_view_chat)

        // Depends only on OrderManager, not on the order, so this row can appear even when no
        // order was set.
        if (OrderManager.getInstance().isChatAllowed()) {
            textView.setText(R.string.order_history_view_chat)
            textView.setOnClickListener { menuItem -> handleOptionClick(menuItem) }
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun setupRepeatButton(view: View?) {
        if (order == null || view == null) {
            return
        }
        val arrivalAddress = order!!.arrivalAddress
        val departureAddress = order!!.departureAddress
        val reverseButton = view.findViewById<TextView>(R.id.order_history_repeat_reverse)

        // The row is hidden only when both addresses are empty; a single usable address is enough
        // to offer it.
        if (isEmptyAddress(arrivalAddress) && isEmptyAddress(departureAddress)) {
            reverseButton.visibility = View.GONE
        } else {
            reverseButton.setText(R.string.order_history_repeat_reverse)
            reverseButton.setOnClickListener { menuItem -> handleOptionClick(menuItem) }
            if (!AppSession.getInstance().isOnline) {
                disableView(reverseButton)
            }
        }
    }

    private fun handleOptionClick(menuItem: View) {
        // The dialog is dismissed before the listener runs, so with a null listener a click just
        // closes the dialog.
        dismiss()

        listener?.run {
            when (menuItem.id) {
                R.id.order_history_delete_order -> onDeleteOrder(order)
                // Chat permission is checked again at click time; if it was withdrawn after the
                // rows were built, the click only dismisses.
                R.id.order_history_view_chat -> if (OrderManager.getInstance().isChatAllowed()) {
                    onViewChat(order)
                }
                R.id.order_history_insert_arrival -> onInsertArrival(order)
                R.id.order_history_insert_departure -> onInsertDeparture(order)
                R.id.order_history_repeat_reverse -> onRepeatReverse(order)
            }
        }
    }

    /**
     * Each setup call touches only its own row, so their order does not change the result.
     */
    private fun setupButtons(view: View) {
        setupRepeatButton(view)
        setupDepartureButton(view)
        setupArrivalButton(view)
        setupChatButton(view)
        setupDeleteButton(view)
    }

    private fun setupWindowPosition(window: Window) {
        val layoutParams = window.attributes

        window.setGravity(Gravity.BOTTOM)
        // With bottom gravity, y is measured up from the bottom edge, which lifts the dialog by
        // the computed margin.
        layoutParams.y = getVerticalMargin()
        window.attributes = layoutParams
    }



    fun setOrder(order: OrdersHistoryItem?) {
        this.order = order
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when there is no dialog or window yet. requestFeature must run before any
        // content is attached, which is why it comes before the layout is inflated and returned.
        val dialog = dialog ?: return null
        val window = dialog.window ?: return null

        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val root = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false)
        setupButtons(root)
        setupWindowPosition(window)

        return root
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val layoutParams = window.attributes
        // For example, a screen 1080 px wide gives a width of 810 px. The size is applied again on
        // every resume.
        layoutParams.width = (DisplayUtils.getScreenWidth() * 0.75).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        // Applied on every start, so the bottom-up animation is set each time the dialog becomes
        // visible.
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }
}
