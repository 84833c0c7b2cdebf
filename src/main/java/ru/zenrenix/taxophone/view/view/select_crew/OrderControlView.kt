/*
 * Drives a bottom bar of order action buttons (cancel, driver call, acceleration, chat, client
 * coming) plus a status text, choosing what to show from the current order held by OrderManager
 * and from other app singletons. The constructor inflates the layout, binds the views and wires
 * each button's inner tap area to a companion handler, which checks the flap view and the order
 * state before calling the Listener. Host code calls one public show, update or hide method per
 * order phase. These methods set button visibility first and only then restyle buttons and move
 * the two guidelines, because both steps read the current visibility. Two flags carry state
 * between calls: one lets onClientComingShown fire once until reset, and the other records that
 * the client-coming button's icon and text were replaced and must be rebuilt.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.transition.c_2
import androidx.transition.k_2

import analytics.Analytics
import auth.AuthStorage
import crew.Crew
import app.crew.CrewTypeManager
import app.dialogs.ConfirmCancelOrderDialog
import app.order.OrderManager
import app.order2.Order
import vtm.VtmGroupProvider
import requirements.RequirementsManager

import butterknife.BindView
import butterknife.ButterKnife

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.PinAnimations
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView

/**
 * Its bound views exist only after the init block at the end has run initViews, so no property
 * initializer may touch a bound view.
 */
class OrderControlView(context: Context) : BaseOverScrollView(context) {
    /**
     * The click handlers take the view explicitly, and every one of them does nothing while the
     * flap view is visible, so the flap blocks all taps on the bar.
     */
    companion object {
        private fun onAccelerateClicked(component: OrderControlView, view: View) {
            // Nothing happens without a listener; otherwise the tap goes to the listener, then the
            // analytics singleton's own call, then a named analytics event.
            component.listener?.let { listener ->
                if (!component.flapView.isVisible && component.isActionAllowed()) {
                    listener.onAccelerateTapped()
                    Analytics.getInstance().logAccelerateTap()
                    component.logAccelerateClick()
                }
            }
        }

        private fun onDriverCallClicked(component: OrderControlView, view: View) {
            if (!component.flapView.isVisible) {
                component.listener?.onDriverCallTapped()
            }
        }

        private fun onCancelButtonClicked(component: OrderControlView, view: View) {
            if (!component.flapView.isVisible) {
                // The listener and order-state checks happen inside requestCancelOrder, which also
                // dims the button before notifying.
                component.requestCancelOrder()
            }
        }

        private fun onChatButtonClicked(component: OrderControlView, view: View) {
            if (!component.flapView.isVisible && component.isActionAllowed()) {
                component.listener?.onChatTapped()
                component.logChatOpen()
            }
        }

        private fun onClientComingClicked(component: OrderControlView, view: View) {
            if (!component.flapView.isVisible && component.isActionAllowed()) {
                // Which callback fires depends only on the order state string: "crew_at_place"
                // notifies the listener and logs analytics, and "client_inside" only notifies. Any
                // other state, or no order, ignores the tap.
                if (component.isCrewAtPlace()) {
                    component.listener?.onCrewAtPlaceTapped()
                    Analytics.getInstance().logCrewAtPlaceTap()
                    component.logClientComing()
                } else if (component.isClientInside()) {
                    component.listener?.onClientInsideTapped()
                }
            }
        }

        /**
         * Runs as the completion lambda passed to PinAnimations, so the view becomes VISIBLE only
         * after that animation call hands control back.
         */
        private fun showStatusViewAfterAnimation(component: OrderControlView) {
            component.statusView.visibility = View.VISIBLE
        }

        /**
         * Completion counterpart of hideStatusView; it clears the text again after the animation,
         * in case a caller set new text while it ran.
         */
        private fun hideStatusViewAfterAnimation(component: OrderControlView) {
            component.statusView.visibility = View.GONE
            component.statusView.text = null
        }
    }

    /**
     * The view never changes an order itself. It forwards taps, asks for a retry from
     * onOrderFinished, and reports once per cycle that the client-coming state was shown.
     */
    interface Listener {
        fun onCancelTapped()
        fun onDriverCallTapped()
        fun onAccelerateTapped()
        fun onCrewAtPlaceTapped()
        fun onClientInsideTapped()
        fun onPlaceholderRetry()
        fun onChatTapped()
        fun onClientComingShown()
    }

    interface ErrorCallback {
        fun onError(throwable: Throwable)
    }

    interface Callback {
        fun onDone()
    }

    /**
     * False when there is no current order, so every check built on it hides chat in that case.
     */
    private val isOrderInProgress: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder
            return if (order != null) {
                Order.statesInProgress().contains(order.state)
            } else false
        }
    /**
     * Chat needs both the manager's flag and an in-progress order. Several show methods repeat
     * this same pair of checks inline.
     */
    private val isChatAvailable: Boolean
        get() = OrderManager.getInstance().isChatAvailable() && isOrderInProgress

    private fun logAccelerateClick() {
        val event = Bundle()
        Analytics.getInstance().logEvent("on_accelerate_click", event)
    }

    private fun logChatOpen() {
        val event = Bundle()
        Analytics.getInstance().logEvent("on_chat_open", event)
    }

    @BindView(R.id.order_control_view_acceleration_button)
    lateinit var accelerationButton: ConstraintLayout

    @BindView(R.id.order_control_view_driver_call_button)
    lateinit var driverCallButton: ConstraintLayout

    @BindView(R.id.order_control_view_top_divider)
    lateinit var topDivider: View

    @BindView(R.id.order_control_view_bottom_buttons_flap_view)
    lateinit var flapView: View

    @BindView(R.id.order_control_view_cancel_button)
    lateinit var cancelButton: ConstraintLayout

    @BindView(R.id.order_control_view_chat_button)
    lateinit var chatButton: ConstraintLayout

    @BindView(R.id.available_crews_status_view_client_is_coming_button)
    lateinit var clientComingButton: ConstraintLayout

    @BindView(R.id.order_control_view_bottom_buttons_placeholder)
    lateinit var placeholder: BottomsPlaceholderView

    @BindView(R.id.order_control_view_constraint_layout)
    lateinit var root: ConstraintLayout

    @BindView(R.id.order_control_view_guideline_start)
    lateinit var guidelineStart: Guideline

    @BindView(R.id.order_control_view_guideline_end)
    lateinit var guidelineEnd: Guideline

    @BindView(R.id.order_status_view_requirements_count)
    lateinit var msgCount: TextView

    @BindView(R.id.available_crews_status_top_text)
    lateinit var statusView: TextView

    /**
     * While null, every tap handler and notification is dropped silently. setListener and
     * clearListener are the only writers.
     */
    private var listener: Listener? = null

    private var statusViewCollapsed = false

    private var dialogFragment: ConfirmCancelOrderDialog? = null

    /**
     * Set when onClientComingShown fires. Only showActionButtons and showPlaceholderState clear
     * it, so the callback fires at most once between those resets.
     */
    private var clientComingNotified = false

    /**
     * Set by showClientComingState, which may swap the client-coming icon and text. The next
     * updateButtonsForState that shows the button rebuilds them through setupClientComingButton
     * and clears the flag.
     */
    private var clientComingListenerPending = false

    /**
     * Dims the cancel button to 0.4 and disables its inner tap area before calling onCancelTapped,
     * so repeat taps are ignored. The button stays in that state until enableCancelButton restores
     * it.
     */
    private fun requestCancelOrder() {
        val l = listener
        if (l != null && isActionAllowed()) {
            cancelButton.alpha = 0.4f
            val innerBtn = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
            if (innerBtn != null) {
                innerBtn.isEnabled = false
                innerBtn.isClickable = false
            }
            l.onCancelTapped()
        }
    }

    private fun animateViewIn() {
        AnimationUtils.animateIn(this)
    }

    /**
     * Only a positive id is passed, as its decimal string: order 42 stores "42", while 0 or a
     * negative id leaves the manager's value unchanged.
     */
    private fun sendOrderIdToChat() {
        val currentOrder = OrderManager.getInstance().currentOrder ?: return
        val orderId = currentOrder.orderId
        if (orderId > 0L) {
            OrderManager.getInstance().setLastShownOrder("$orderId")
        }
    }

    private fun logClientComing() {
        val event = Bundle()
        Analytics.getInstance().logEvent("on_client_coming", event)
    }

    /**
     * Dismisses only when the dialog is active and the manager no longer has a current order. A
     * null dialog is a no-op.
     */
    private fun dismissDialogIfDone() {
        dialogFragment?.let { dialog ->
            if (dialog.isActive && !OrderManager.getInstance().hasCurrentOrder()) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Returns early unless the button is VISIBLE, so callers must set visibility first; a hidden
     * button keeps whatever style it had. Enabled buttons get alpha 1, the selector background and
     * the accent text color; disabled ones get alpha 0.4, the plain shape and the primary text
     * color.
     */
    private fun styleButton(button: ConstraintLayout, enable: Boolean) {
        if (!button.isVisible) {
            return
        }
        button.alpha = if (enable) 1.0f else 0.4f
        button.isEnabled = enable
        button.isClickable = enable
        val backBtn = button.findViewById<View>(R.id.order_button_clickable_back)
        if (backBtn != null) {
            backBtn.isEnabled = enable
            backBtn.isClickable = enable
            if (enable) {
                backBtn.setBackgroundResource(R.drawable.selector_round_button)
            } else {
                backBtn.setBackgroundResource(R.drawable.shape_round_button)
            }
        }
        val label = button.findViewById<ConstrainedTextView>(R.id.button_text)
        if (label != null) {
            if (enable) {
                label.setTextColor(ContextCompat.getColor(context, R.color.order_state_buttons))
            } else {
                label.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.primary_text_color
                    )
                )
            }
        }
    }

    /**
     * Uses isVisible = false, which means GONE, so the buttons release their layout space, unlike
     * hideButtonsInvisible.
     */
    private fun hideAllActionButtons() {
        cancelButton.isVisible = false
        driverCallButton.isVisible = false
        accelerationButton.isVisible = false
        chatButton.isVisible = false
        clientComingButton.isVisible = false
    }

    /**
     * The drawable resource must be a GradientDrawable, or the cast throws. Its fill is set to the
     * accent color before it is attached.
     */
    private fun initMsgCountBackground() {
        val bck = ContextCompat
            .getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        bck.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = bck
        msgCount.postInvalidate()
    }

    private fun notifyPlaceholderRetry() {
        listener?.onPlaceholderRetry()
    }

    /**
     * Hides the placeholder and sets the text before the animation call. The VISIBLE switch is
     * left to the completion lambda.
     */
    private fun showUnavailableStatus() {
        placeholder.isVisible = false
        statusView.setText(R.string.available_crews_status_unavailable_status)
        PinAnimations.animateVisibilityGone(statusView, true) {
            showStatusViewAfterAnimation(this@OrderControlView)
        }
    }

    private fun shakeView() {
        AnimationUtils.shake(this, -10)
    }

    /**
     * Scales each side by 1.25 and truncates to Int, so a 16 px padding becomes 20 and a 10 px
     * padding becomes 12. Calling it twice compounds the growth.
     */
    private fun enlargeImagePadding(imageView: ImageView) {
        imageView.setPadding(
            (imageView.paddingLeft * 1.25).toInt(),
            (imageView.paddingTop * 1.25).toInt(),
            (imageView.paddingRight * 1.25).toInt(),
            (imageView.paddingBottom * 1.25).toInt()
        )
        imageView.requestLayout()
    }

    /**
     * INVISIBLE keeps each button's space in the layout, so the guidelines are left alone. The
     * placeholder, by contrast, goes GONE.
     */
    private fun hideButtonsInvisible() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        placeholder.isVisible = false
    }

    /**
     * Reads the visible-button count through the two percent getters, so it must run after
     * visibility changes to place the guidelines correctly.
     */
    private fun updateGuidelines() {
        k_2.b(root, c_2().V(500L))
        var lp = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val targetStart: Float = getStartGuidelinePercent()
        // Layout params are reassigned only when the percent differs, which avoids requesting a
        // new layout when nothing moved.
        if (lp.guidePercent != targetStart) {
            lp.guidePercent = targetStart
            guidelineStart.layoutParams = lp
        }
        lp = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val targetEnd: Float = endGuidelinePercent
        if (lp.guidePercent != targetEnd) {
            lp.guidePercent = targetEnd
            guidelineEnd.layoutParams = lp
        }
    }

    /**
     * Inflation must come before ButterKnife.bind, and binding before the setup calls, since each
     * setup call dereferences bound lateinit views.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        initMsgCountBackground()
    }

    /**
     * Each lookup inside the button may return null. A missing child is skipped silently, so a
     * layout without the tap area leaves the button inert.
     */
    private fun setupAccelerationButton() {
        val imageView = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acceleration))
        val label = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        label?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString())
        val tapArea = accelerationButton.findViewById<View>(R.id.order_button_clickable_back)
        tapArea?.setOnClickListener { view -> onAccelerateClicked(this, view) }
    }

    private fun setupDriverCallButton() {
        val imageView = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_phone))
        val label = driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)
        label?.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString())
        val tapArea = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        tapArea?.setOnClickListener { view -> onDriverCallClicked(this, view) }
    }

    private fun setupCancelButton() {
        val imageView = cancelButton.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            imageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            enlargeImagePadding(imageView)
        }
        val label = cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)
        label?.setLimitedText(
            resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString()
        )
        val tapArea = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        tapArea?.setOnClickListener { view -> onCancelButtonClicked(this, view) }
    }

    private fun setupChatButton() {
        val label = chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
        label?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())
        // The chat button uses its own tap-area id, unlike the other buttons' shared
        // order_button_clickable_back, so styleButton's lookup finds no tap area in it.
        val tapArea = chatButton.findViewById<View>(R.id.chat_button_clickable)
        tapArea?.setOnClickListener { view -> onChatButtonClicked(this, view) }
    }

    private fun setupClientComingButton() {
        val imageView = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_client_is_coming))
        val label = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
        label?.setLimitedText(
            resources.getText(R.string.select_crew_status_view_client_is_coming).toString()
        )
        val tapArea =
            clientComingButton.findViewById<View>(R.id.order_button_clickable_back)
        tapArea?.setOnClickListener { view -> onClientComingClicked(this, view) }
    }

    /**
     * Compares the raw state string; no current order counts as not at place.
     */
    private fun isCrewAtPlace(): Boolean {
        val order = OrderManager.getInstance().currentOrder ?: return false
        return order.state == "crew_at_place"
    }

    private fun isClientInside(): Boolean {
        val order = OrderManager.getInstance().currentOrder ?: return false
        return order.state == "client_inside"
    }

    /**
     * With no current order, actions are allowed. With an order, they are allowed while it is in
     * progress (sought, or its crew on the way, at the place or on the trip) or held for confirmation.
     */
    private fun isActionAllowed(): Boolean {
        val order = OrderManager.getInstance().currentOrder ?: return true
        return Order.statesInProgress().contains(order.state) || Order.statesWaitingConfirm().contains(order.state)
    }

    /**
     * Null with no current order or when the state is null, "new" or "driver_refused"; otherwise
     * it yields the order's sourcePoint.
     */
    private val assignedCrew: Crew?
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return null
            val status = OrderManager.getInstance().currentOrder?.state
            return if (status == null || status == "new" || status == "driver_refused") {
                null
            } else order.sourcePoint
        }
    private val driverPhone: String?
        get() {
            val crew = assignedCrew ?: return null
            return crew.phone
        }
    /**
     * With exactly two buttons visible the end guideline sits at 0.88; with any other count,
     * including zero or three, it sits at 0.93.
     */
    private val endGuidelinePercent: Float
        /**
         * Get the percentage that the right button should be at.
         */
        get() = if (isTwoButtonLayout()) 0.88f else 0.93f

    /**
     * Get the percentage that the left button should be at.
     */
    private fun getStartGuidelinePercent(): Float {
        // Mirror of the end value: 0.12 for two visible buttons, otherwise 0.07, so the two
        // guidelines stay symmetric.
        return if (isTwoButtonLayout()) 0.12f else 0.07f
    }

    /**
     * @return true if exactly two action buttons are visible
     */
    private fun isTwoButtonLayout(): Boolean {
        // isVisible is true only for VISIBLE, so buttons that are INVISIBLE or GONE are not
        // counted.
        var count = 0
        if (cancelButton.isVisible) {
            count++
        }
        if (driverCallButton.isVisible) {
            count++
        }
        if (accelerationButton.isVisible) {
            count++
        }
        if (chatButton.isVisible) {
            count++
        }
        if (clientComingButton.isVisible) {
            count++
        }
        return count == 2
    }

    /**
     * True only when the current order has a positive id and OrderManager reports that id's string
     * as marked. While it is true, updateButtonsForState hides the client-coming button.
     */
    private fun hasUnreadChatMessages(): Boolean {
        val order = OrderManager.getInstance().currentOrder ?: return false
        val orderId = order.orderId
        return orderId > 0L && OrderManager.getInstance().isOrderMarked("$orderId")
    }

    /**
     * Does nothing without a preliminary order. The button shows only when canAccelerate passes
     * and the preliminary order's crew type also has requirements; guidelines are always
     * recomputed afterwards.
     */
    fun updateAccelerationVisibility() {
        OrderManager.getInstance().preliminaryOrder?.let { order ->
            val requirements =
                RequirementsManager.getInstance().getRequirementsFor(order.crewType)
            if (canAccelerate()) {
                accelerationButton.visibility =
                    if (requirements.isEmpty()) View.GONE else View.VISIBLE
            } else {
                accelerationButton.visibility = View.GONE
            }
            updateGuidelines()
        }
    }

    fun hideStatusView() {
        statusView.setText(null)
        PinAnimations.animateVisibilityGone(statusView, false) {
            hideStatusViewAfterAnimation(this@OrderControlView)
        }
    }

    /**
     * The preorder flag comes from the order when one exists, otherwise from the draft. Crew type
     * is looked up by pointId only when there is an order with a positive pointId: an order with
     * pointId 0 falls back to the current crew type.
     */
    private fun canAccelerate(): Boolean {
        val om = OrderManager.getInstance()
        val order = om.currentOrder
        val draft = om.draft
        val isPreOrderScenario = order?.isPreorder ?: draft.isPreorder
        val pointId = order?.pointId ?: 0
        val crewType = if (order != null && pointId > 0) {
            CrewTypeManager.getInstance().getCrewTypeById(pointId)
        } else {
            CrewTypeManager.getInstance().currentCrewType
        }
        val requirements = RequirementsManager.getInstance().getRequirementsFor(crewType)
        // Requires a non-null, non-empty requirements list and a non-preorder scenario.
        return requirements != null && requirements.isNotEmpty() && !isPreOrderScenario
    }

    private fun canCallDriver(): Boolean {
        val crew = OrderManager.getInstance().getDraftCrew()
        val route = OrderManager.getInstance().isRouteVisible()
        val driverPhone = hasDriverPhone()
        val contact = hasDriverContact()
        // Kotlin groups && before ||, so this is (route visible and a draft crew exists) or a
        // driver phone or a stored token. Any one of the three is enough.
        return route && crew != null || driverPhone || contact
    }

    /**
     * Resets the once-per-cycle client-coming notification before showing the standard set of
     * buttons.
     */
    fun showActionButtons(show: Boolean) {
        clientComingNotified = false
        placeholder.isVisible = false
        showOrderButtonsAnimated(show)
    }

    fun resetOrderState() {
        sendOrderIdToChat()
        hideButtonsInvisible()
        hideButtons()
    }

    fun isOrderCompleted(): Boolean {
        return OrderManager.getInstance().isRouteVisible()
    }

    fun hideButtons() {
        hideButtonsInvisible()
    }

    fun refreshOrderChatId() {
        val order = OrderManager.getInstance().currentOrder
        if (order != null) {
            val orderId = order.orderId

            if (orderId > 0L) {
                OrderManager.getInstance().setLastShownOrder("$orderId")
            }
        }
    }

    /**
     * True when AuthStorage holds a non-empty token for the current vtm. TextUtils.isEmpty treats
     * null and "" alike.
     */
    fun hasDriverContact(): Boolean {
        val vtm = VtmGroupProvider.getInstance().currentVtm
        return !TextUtils.isEmpty(AuthStorage.getInstance().getTokenFor(vtm))
    }

    /**
     * Showing the flap also makes the divider INVISIBLE. While the flap is up, the tap handlers
     * ignore clicks.
     */
    fun showFlapView() {
        flapView.visibility = View.VISIBLE
        topDivider.visibility = View.INVISIBLE
    }

    /**
     * Disables only the inner tap area and dims the icon to 0.4; the label and the outer layout
     * keep their state. enableDriverCall reverses both steps.
     */
    fun disableDriverCall() {
        driverCallButton
            .findViewById<View>(R.id.order_button_clickable_back)
            ?.isEnabled = false
        driverCallButton
            .findViewById<ImageView>(R.id.order_button_image)
            ?.alpha = 0.4f
    }

    fun hasDriverPhone(): Boolean {
        val phone = driverPhone
        return !TextUtils.isEmpty(phone)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun enableDriverCall() {
        driverCallButton
            .findViewById<View>(R.id.order_button_clickable_back)
            ?.isEnabled = true
        driverCallButton
            .findViewById<ImageView>(R.id.order_button_image)
            ?.alpha = 1f
    }

    /**
     * The icon is ignored unless chat is available and the order is in progress, so callers must
     * set it again after chat becomes available.
     */
    fun setChatIcon(icon: Drawable?) {
        val om = OrderManager.getInstance()
        val canShowChat = om.isChatAvailable() && isOrderInProgress
        if (canShowChat) {
            val chatIcon = chatButton.findViewById<ImageView>(R.id.chat_button_image)
            chatIcon?.setImageDrawable(icon)
        }
    }

    /**
     * Removes the outer layout's click listener and hides it. The guidelines are recomputed for
     * the new button count.
     */
    fun hideClientComing(animate: Boolean) {
        if (animate) {
            k_2.a(root)
        }
        clientComingButton.setOnClickListener(null)
        clientComingButton.isVisible = false
        updateGuidelines()
    }

    /**
     * Restores the divider at half opacity, the same 0.5 value used in showClientComingState.
     */
    fun hideFlapView() {
        flapView.isVisible = false
        topDivider.isVisible = true
        topDivider.alpha = 0.5f
    }

    override fun onContentReady() {
    }

    /**
     * Enable "cancel" button.
     */
    fun enableCancelButton() {
        // Reverses the dimming and disabling done by requestCancelOrder.
        cancelButton.alpha = 1f
        val innerBtn = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        if (innerBtn != null) {
            innerBtn.isEnabled = true
            innerBtn.isClickable = true
        }
    }

    /**
     * Moves the bar to a driver-facing set: cancel, client coming and acceleration hidden, driver
     * call shown when canCallDriver allows it.
     */
    fun resetToDriverState() {
        val om = OrderManager.getInstance()
        placeholder.isVisible = false

        // Cancel button - hide.
        cancelButton.isVisible = false

        // Driver call button - show if the driver can be called.
        if (canCallDriver()) {
            driverCallButton.isVisible = true
        } else {
            driverCallButton.isVisible = false
        }

        // Chat button - keep showing if already visible.
        if (!chatButton.isVisible) {
            if (om.isChatAvailable() && isOrderInProgress) {
                chatButton.isVisible = true
            } else {
                chatButton.isVisible = false
            }
        }

        // Client coming button - hide it.
        clientComingButton.isVisible = false

        // Acceleration button - hide it.
        accelerationButton.isVisible = false

        // Reset top divider.
        topDivider.isVisible = true

        // Sync button styles.
        styleButton(cancelButton, isActionAllowed())
        styleButton(chatButton, isActionAllowed())
        // Runs the entry animation, moves the guidelines to the final button count, then closes
        // the cancel dialog if the order is gone.
        animateViewIn()
        updateGuidelines()
        dismissDialogIfDone()
    }

    /**
     * Stores the order id, hides the buttons while keeping their space, then asks the listener to
     * retry through the placeholder callback.
     */
    fun onOrderFinished() {
        sendOrderIdToChat()
        hideButtonsInvisible()
        notifyPlaceholderRetry()
        Analytics.getInstance().logOrderDone()
    }

    fun hideButtonsSilently() {
        hideButtonsInvisible()
    }

    /**
     * Cancel is always shown here and chat and client coming are always GONE. Driver call and
     * acceleration follow their checks. Only cancel and acceleration are restyled.
     */
    fun showOrderButtonsAnimated(show: Boolean) {
        if (show) {
            k_2.b(root, c_2())
        }
        placeholder.isVisible = false
        if (!cancelButton.isVisible) {
            cancelButton.isVisible = true
        }
        if (canCallDriver()) {
            driverCallButton.isVisible = true
        } else {
            driverCallButton.isVisible = false
        }
        if (canAccelerate()) {
            accelerationButton.isVisible = true
        } else {
            accelerationButton.isVisible = false
        }
        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
        }
        styleButton(cancelButton, isActionAllowed())
        styleButton(accelerationButton, isActionAllowed())
        updateGuidelines()
    }

    /**
     * Shows cancel unconditionally, and driver call and chat when their checks pass. Client coming
     * and acceleration are hidden; the entry animation runs before the guidelines move.
     */
    fun showCancelAndChat(show: Boolean) {
        if (show) {
            k_2.b(root, c_2())
        }
        val om = OrderManager.getInstance()
        placeholder.isVisible = false
        cancelButton.isVisible = true
        if (canCallDriver()) {
            driverCallButton.isVisible = true
        } else {
            driverCallButton.isVisible = false
        }
        if (om.isChatAvailable() && isOrderInProgress) {
            chatButton.isVisible = true
        } else {
            chatButton.isVisible = false
        }
        clientComingButton.isVisible = false
        accelerationButton.isVisible = false
        topDivider.isVisible = true
        styleButton(cancelButton, isActionAllowed())
        styleButton(chatButton, isActionAllowed())
        animateViewIn()
        updateGuidelines()
    }

    fun resetButtons() {
        sendOrderIdToChat()
        hideButtonsInvisible()
        hideButtons()
    }

    fun hideButtonsAndUpdateId() {
        sendOrderIdToChat()
        hideButtonsInvisible()
    }

    fun hideButtonsNoAnim() {
        hideButtonsInvisible()
    }

    /**
     * Acceleration is always hidden here. Cancel shows only while OrderManager reports the order
     * as not paid, and client coming shows only when hasUnreadChatMessages is false.
     */
    fun updateButtonsForState(animate: Boolean) {
        if (animate) {
            k_2.b(root, c_2())
        }
        placeholder.isVisible = false
        accelerationButton.isVisible = false

        // Should the cancel button appear?
        if (OrderManager.getInstance().isNotPaid()) {
            cancelButton.isVisible = true
        } else {
            cancelButton.isVisible = false
        }

        // Should the driver call button appear?
        if (canCallDriver()) {
            driverCallButton.isVisible = true
        } else {
            driverCallButton.isVisible = false
        }

        // Should the chat button appear?
        if (isChatAvailable) {
            chatButton.isVisible = true
        } else {
            chatButton.isVisible = false
        }

        // Should the client is coming button appear?
        if (hasUnreadChatMessages()) {
            clientComingButton.isVisible = false
        } else {
            // Restore the button's original icon, text and click handler.
            if (clientComingListenerPending) {
                clientComingListenerPending = false
                setupClientComingButton()
            }
            clientComingButton.isVisible = true
        }
        topDivider.isVisible = true
        updateGuidelines()
        // The cancel dialog is closed only once the order is no longer unpaid, matching the cancel
        // button being hidden above.
        if (!OrderManager.getInstance().isNotPaid()) {
            dismissDialogIfDone()
        }
        styleButton(cancelButton, isActionAllowed())
        styleButton(chatButton, isActionAllowed())
        styleButton(clientComingButton, isActionAllowed())
    }

    /**
     * Shakes the bar, then shows cancel, driver call when allowed, and chat when available. The
     * first updateGuidelines call reads the old visibility; the second places the guidelines for
     * the new set. No button is restyled here.
     */
    fun showCancelState() {
        shakeView()
        val state = OrderManager.getInstance()
        k_2.b(root, c_2())
        updateGuidelines()
        cancelButton.isVisible = true
        driverCallButton.isVisible =
            canCallDriver()
        chatButton.visibility =
            if (!state.isChatAvailable() || !isOrderInProgress) View.GONE else View.VISIBLE
        updateGuidelines()
    }

    /**
     * Driver call appears only when the caller asks for it and canCallDriver also passes. Every
     * other action button is hidden.
     */
    fun showCancelOnly(animate: Boolean, showDriverCall: Boolean) {
        if (animate) {
            k_2.b(root, c_2())
        }
        placeholder.isVisible = false
        chatButton.isVisible = false
        clientComingButton.isVisible = false
        accelerationButton.isVisible = false
        if (showDriverCall && canCallDriver()) {
            driverCallButton.isVisible = true
        } else {
            driverCallButton.isVisible = false
        }
        cancelButton.isVisible = true
        styleButton(cancelButton, isActionAllowed())
        updateGuidelines()
    }

    /**
     * Sets the pending flag first, so that a later updateButtonsForState rebuilds the
     * client-coming button whichever branch below swaps its icon or text.
     */
    fun showClientComingState(animate: Boolean) {
        clientComingListenerPending = true
        if (animate) {
            k_2.b(root, c_2().V(500L))
        }
        placeholder.isVisible = false
        // Without a listener the flag stays false, so the notification can still fire on a later
        // call once a listener is set.
        listener?.let { listener ->
            if (!clientComingNotified) {
                clientComingNotified = true
                listener.onClientComingShown()
            }
        }
        val imageView = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val label = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
        // With the route visible, the client-coming button is reused as a confirm button, with the
        // confirm icon and the finish-order text.
        if (OrderManager.getInstance().isRouteVisible()) {
            clientComingButton.visibility = View.VISIBLE
            if (imageView != null) {
                imageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm))
            }
            if (label != null) {
                label.setLimitedText(resources.getText(R.string.finish_order_error_btn_msg).toString())
            }
        } else {
            // When cancel is not GONE, client coming hides with its label cleared. Otherwise it
            // takes the cancel icon and text but stays GONE.
            if (cancelButton.visibility != View.GONE) {
                clientComingButton.visibility = View.GONE
                if (label != null) {
                    label.text = null
                }
            } else {
                if (imageView != null) {
                    imageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
                }
                clientComingButton.visibility = View.GONE
                if (label != null) {
                    label.setLimitedText(
                        resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString()
                    )
                }
            }
        }
        if (!canCallDriver() && !isChatAvailable && !OrderManager.getInstance()
                .isRouteVisible()
        ) {
            // No call, chat or route: hide all action buttons.
            cancelButton.isVisible = false
            accelerationButton.isVisible = false
            chatButton.isVisible = false
            driverCallButton.isVisible = false
            topDivider.isVisible = true
            // The divider goes back to half opacity only while the flap is hidden; with the flap
            // up, the alpha is left as it was.
            if (topDivider.alpha != 0.5f && !flapView.isVisible) {
                topDivider.alpha = 0.5f
            }
            hideAllActionButtons()
        } else {
            // In this branch cancel and acceleration are always hidden, while chat and driver call
            // follow their checks.
            cancelButton.isVisible = false
            accelerationButton.isVisible = false
            if (isChatAvailable) {
                chatButton.isVisible = true
            } else {
                chatButton.isVisible = false
            }
            if (canCallDriver()) {
                driverCallButton.isVisible = true
            } else {
                driverCallButton.isVisible = false
            }
        }

        // Styling
        styleButton(cancelButton, isActionAllowed())
        styleButton(chatButton, isActionAllowed())
        styleButton(clientComingButton, isActionAllowed())
        updateGuidelines()
        dismissDialogIfDone()
    }

    /**
     * All buttons become INVISIBLE, the unavailable status text is shown, and the client-coming
     * notification is re-armed for the next cycle.
     */
    fun showPlaceholderState(animate: Boolean) {
        if (animate) {
            k_2.b(root, c_2())
        }
        hideButtonsInvisible()

        // Status text - show
        showUnavailableStatus()
        clientComingNotified = false
    }

    /**
     * Driver call is only ever switched on here, never off: an already visible driver button stays
     * even if canCallDriver would now fail.
     */
    fun showCancelWithAnim(animate: Boolean) {
        if (animate) {
            k_2.b(root, c_2().V(500L))
        }
        cancelButton.isVisible = true
        accelerationButton.isVisible = false
        if (!driverCallButton.isVisible && canCallDriver()) {
            driverCallButton.isVisible = true
        }
        if (isChatAvailable) {
            chatButton.isVisible = true
        } else {
            chatButton.isVisible = false
        }
        clientComingButton.isVisible = false
        placeholder.isVisible = false
        updateGuidelines()
        styleButton(cancelButton, isActionAllowed())
        styleButton(chatButton, isActionAllowed())
    }

    fun setStatusViewCollapsed(statusViewCollapsed: Boolean) {
        this.statusViewCollapsed = statusViewCollapsed
    }

    fun clearListener() {
        listener = null
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so keeping this
     * block last means the flags and the listener are initialized before initViews runs.
     */
    init {
        initViews()
    }
}
