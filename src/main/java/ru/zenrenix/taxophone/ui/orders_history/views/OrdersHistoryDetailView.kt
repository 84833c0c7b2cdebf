/*
 * Shows the detail screen for one past order: the caller sets historyItem and calls
 * onContentReady, which runs a fixed series of section updates that toggle visibility of each
 * block and hand the item to the child views. Any update that finds historyItem null calls
 * errorHandler instead of filling its section. A map view is created each time the view is
 * attached to a window and is stopped, cleared and dropped on detach, together with the shared
 * subscriptions object. Click, refresh and image handlers come from the caller through setters,
 * and the public rating and feedback methods adjust the same dividers and bottom placeholder that
 * the private updates use.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import butterknife.ButterKnife
import app.util.GeoUtils
import mapmodel.MapScreenType
import map.overlays.AnimationHelper
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView
import s8.a_2
import session.AppSession

/**
 * Inflation and view binding run in init, so every bound field below is usable as soon as the
 * constructor returns.
 */
class OrdersHistoryDetailView(context: Context) : BaseOverScrollView(context) {

    /**
     * Handed to the crew info view and released in onDetachedFromWindow, so work started by the
     * crew view ends with this view's detach.
     */
    private val subscriptions = a_2()
    /**
     * Null until the view is attached and again after it is detached; a new instance is created on
     * each attach.
     */
    private var mapView: BaseMapView? = null

    @BindView(R.id.orders_history_detail_scroll)
    lateinit var scrollView: NestedScrollView

    @BindView(R.id.orders_history_detail_refresh)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    @BindView(R.id.orders_history_detail_addresses)
    lateinit var historyAddressView: OrdersHistoryAddressView

    @BindView(R.id.orders_history_detail_statistics)
    lateinit var orderStatisticsView: OrderStatisticsView

    @BindView(R.id.orders_history_detail_cancel_state)
    lateinit var cancelStateView: OrdersHistoryCancelStateView

    @BindView(R.id.orders_history_detail_crew_info)
    lateinit var crewInfoView: CrewInfoView

    @BindView(R.id.orders_history_detail_rating)
    lateinit var orderRatingView: OrderHistoryRatingView

    @BindView(R.id.orders_history_detail_add_rating)
    lateinit var addRatingView: OrdersHistoryAddFeedbackView

    @BindView(R.id.orders_history_detail_bottom_placeholder)
    lateinit var bottomPlaceHolder: View

    @BindView(R.id.orders_history_detail_statistics_divider)
    lateinit var orderStatisticsDividerView: View

    @BindView(R.id.orders_history_detail_cancel_divider)
    lateinit var orderCancelDividerView: View

    @BindView(R.id.orders_history_detail_answers_divider)
    lateinit var orderAnswersDividerView: View

    @BindView(R.id.orders_history_detail_rating_divider)
    lateinit var orderRatingDividerView: View

    @BindView(R.id.orders_history_detail_crew_info_divider)
    lateinit var crewInfoDividerView: View

    @BindView(R.id.orders_history_detail_repeat_button)
    lateinit var repeatOrderButton: Button

    @BindView(R.id.orders_history_detail_more_options_button)
    lateinit var moreOptionsButton: Button

    @BindView(R.id.orders_history_detail_options_separator)
    lateinit var optionSeparatorView: View

    @BindView(R.id.map_view_touchable_layer)
    lateinit var mapViewTouchableLayer: View

    @BindView(R.id.map_view_container)
    lateinit var mapContainer: FrameLayout

    @BindView(R.id.orders_history_detail_tariff_attr)
    lateinit var tariffAttrView: OrdersHistoryTariffAttrView

    @BindView(R.id.orders_history_detail_tips)
    lateinit var tipsView: OrdersHistoryTipsView

    /**
     * Must be set before onContentReady, updateFeedback or setAddRatingVisible, since each of them
     * calls errorHandler when it is null.
     */
    var historyItem: OrdersHistoryItem? = null

    /**
     * With a null historyItem, a single onContentReady pass calls this seven times, once per
     * section update.
     */
    var errorHandler: (() -> Unit)? = null

    init {
        initView()
    }

    private fun updateCancelState() {

        historyItem?.let {
            if (it.isFinished) {
                cancelStateView.visibility = View.GONE
                orderCancelDividerView.visibility = View.GONE
                // Returning here means a finished order's item is never passed to the cancel view.
                return
            } else {
                cancelStateView.visibility = View.VISIBLE
                orderCancelDividerView.visibility = View.VISIBLE
            }

            cancelStateView.historyItem = historyItem
            cancelStateView.onContentReady()
        } ?: run {
            errorHandler?.invoke()
        }
    }

    private fun updateCrewInfo() {

        historyItem?.let {
            it.assignedCrew?.let { availableCrew ->
                crewInfoView.visibility = View.VISIBLE

                if (it.isFinished) {
                    crewInfoDividerView.visibility = View.VISIBLE
                } else {
                    crewInfoDividerView.visibility = View.GONE
                }

                // The crew view gets the shared subscriptions object, so clearing it on detach
                // also covers the crew view.
                crewInfoView.setOrder(subscriptions)
                crewInfoView.availableCrew = availableCrew
                crewInfoView.onContentReady()

                AnimationUtils.animateIn(crewInfoView)

            } ?: run {
                crewInfoView.visibility = View.GONE
                crewInfoDividerView.visibility = View.GONE

                AnimationUtils.hide(crewInfoView)
            }
        } ?: run {
            errorHandler?.invoke()
        }
    }

    private fun updateHistoryAddress() {

        historyItem?.let {
            historyAddressView.displayType =
                OrdersHistoryAddressView.DisplayType.DETAIL
            historyAddressView.ordersHistoryItem = it
            historyAddressView.onContentReady()
        } ?: run {
            errorHandler?.invoke()
        }
    }

    /**
     * For an unfinished order, or when historyItem is null, this hides the rating block and its
     * divider. The answers divider is hidden only when the add-rating block is not visible, so it
     * stays as the separator above that block.
     */
    private fun updateRatingVisibility() {
        historyItem?.let {
            // Finished orders leave the rating block untouched
            if (it.isFinished) {
                return
            }
        } ?: run {
            errorHandler?.invoke()

            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
        }

        // Reached only when historyItem is null or the order is unfinished, because a finished
        // order returns from the method above.
        orderRatingDividerView.visibility = View.GONE
        if (isAddRatingHidden()) {
            orderAnswersDividerView.visibility = View.GONE
        }

        orderRatingView.visibility = View.GONE
    }

    /**
     * True for both INVISIBLE and GONE.
     */
    private fun isAddRatingHidden() = addRatingView.visibility != View.VISIBLE

    private fun updateOrderStatistics() {

        historyItem?.let {
            if (it.isFinished) {
                orderStatisticsView.setCurrentDisplayType("history")
                orderStatisticsView.setCurrentHistoryItem(historyItem)

                orderStatisticsView.onContentReady()

                orderStatisticsView.visibility = View.VISIBLE
                orderStatisticsDividerView.visibility = View.VISIBLE
            } else {
                orderStatisticsView.visibility = View.GONE
                orderStatisticsDividerView.visibility = View.GONE
            }
        } ?: run {
            errorHandler?.invoke()
        }
    }

    private fun updateTariffAttr() {
        historyItem?.let {
            tariffAttrView.historyItem = it
            tariffAttrView.onContentReady()
        } ?: run {
            errorHandler?.invoke()
        }
    }

    /**
     * Unfinished orders hide the tips block, but the item is passed to it and onContentReady runs
     * in either case.
     */
    private fun updateTips() {
        historyItem?.let {
            if (!it.isFinished) {
                tipsView.visibility = View.GONE
            }

            tipsView.historyItem = historyItem
            tipsView.onContentReady()

        } ?: run {
            errorHandler?.invoke()
            tipsView.visibility = View.GONE
        }
    }

    private fun initView() {
        // attachToRoot is true, so the layout's views become children of this view;
        // ButterKnife.bind must come after this because it looks the ids up in this hierarchy.
        LayoutInflater.from(context).inflate(R.layout.orders_history_detail_view, this, true)
        ButterKnife.bind(this)

        applyOverScrollMode(scrollView)

        setupViews()
    }

    private fun attachMap(){
        // If createMapView returns null, no map is shown and updateMap does nothing until the next
        // attach.
        val newMapView = AnimationHelper().createMapView(context, null)
        mapView = newMapView

        newMapView?.let {
            showInContainer(R.id.map_view_container, it)
        }
    }

    private fun setupViews() {
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(
                context,
                R.color.accent
            )
        )

        repeatOrderButton.text = context.getText(R.string.order_history_repeat_order)
        moreOptionsButton.text = context.getText(R.string.order_history_menu_more_options)
    }

    private fun updateMap() {
        // Nothing is positioned unless AppSession has a current item.
        mapView?.let { safeMapView ->
            val appSession = AppSession.getInstance()

            if (appSession.getCurrentItem() != null) {

                safeMapView.setBottomPadding(getBottomPadding())

                // The camera target comes from GeoUtils.getLastOrderPoint, not from historyItem.
                val location = GeoUtils.getLastOrderPoint()

                safeMapView.markersDisplayingType = MapScreenType.ORDERS_HISTORY_DETAIL
                safeMapView.setMapInitialPosition(location)

                safeMapView.moveCamera(
                    location,
                    false
                )

                // The map may already be detached when the posted action runs
                safeMapView.post {
                    // Reading the field instead of safeMapView means that if onDetachedFromWindow
                    // nulls mapView before this runs, the call is skipped.
                    mapView?.onContentReady()
                }
            }
        }
    }

    /**
     * The map height dimension minus the address margin, both in pixels, truncated only after
     * subtracting: with 600.5 and 48.0 this gives 552.
     */
    private fun getBottomPadding(): Int =
        (resources.getDimension(R.dimen.orders_history_map_height) -
                resources.getDimension(R.dimen.orders_history_addresses_margin)).toInt()

    /**
     * Public so the caller can refresh the rating section after feedback changes. With feedback,
     * the rating divider shows and the placeholder animates to normal_margin; without it, the
     * divider is hidden and the answers divider is hidden only when the add-rating block is not
     * visible.
     */
    fun updateFeedback() {
        historyItem?.let {
            if (it.feedback != null) {
                orderRatingDividerView.visibility = View.VISIBLE
                AnimationUtils.animateHeight(
                    bottomPlaceHolder,
                    context.resources.getDimension(R.dimen.normal_margin).toInt()
                )
            } else {
                bottomPlaceHolder.visibility = View.VISIBLE

                orderRatingDividerView.visibility = View.GONE
                if (isAddRatingHidden()) {
                    orderAnswersDividerView.visibility = GONE
                }
            }
            // Both branches pass the item to the rating view.
            orderRatingView.historyItem = it
            orderRatingView.onContentReady()
        } ?: run {
            errorHandler?.invoke()
        }
    }

    fun stopRefreshing() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Showing the block wires its clickable area to the handler and shrinks the placeholder to
     * small_margin. Hiding it removes the listener, hides both dividers and sets the placeholder
     * to extra_medium_margin. Calling this before onContentReady affects the later divider
     * choices, because they read addRatingView's visibility.
     */
    fun setAddRatingVisible(showRating: Boolean, ratingClickHandler: (() -> Unit)?) {

        historyItem?.let {
            if (showRating) {
                orderAnswersDividerView.visibility = View.VISIBLE

                addRatingView.visibility = View.VISIBLE
                addRatingView.ratingClickableView.setOnClickListener {
                    // A null handler leaves the view clickable but does nothing when tapped.
                    ratingClickHandler?.invoke()
                }

                AnimationUtils.animateHeight(
                    bottomPlaceHolder,
                    context.resources.getDimension(R.dimen.small_margin).toInt()
                )

            } else {
                addRatingView.visibility = View.GONE

                addRatingView.ratingClickableView.setOnClickListener(null)

                orderRatingDividerView.visibility = View.GONE
                orderAnswersDividerView.visibility = View.GONE

                AnimationUtils.animateHeight(
                    bottomPlaceHolder,
                    context.resources.getDimension(R.dimen.extra_medium_margin).toInt()
                )
            }
        } ?: run {
            errorHandler?.invoke()
        }
    }

    fun setButtonHandlers(
        repeatClickHandler: () -> Unit,
        moreOptionsClickHandler: () -> Unit
    ) {
        // Replaces any previous listeners, so calling this again keeps only the latest handlers.
        repeatOrderButton.setOnClickListener { repeatClickHandler.invoke() }
        moreOptionsButton.setOnClickListener { moreOptionsClickHandler.invoke() }
    }

    fun setOptionsVisible(visible: Boolean) {
        // A single value is applied to the separator and both buttons, so they are always shown or
        // hidden together.
        val visibility = if (visible) View.VISIBLE else View.GONE
        optionSeparatorView.visibility = visibility
        repeatOrderButton.visibility = visibility
        moreOptionsButton.visibility = visibility
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // attachMap must run first because updateMap works only on a non-null mapView.
        attachMap()
        updateMap()
    }

    override fun onDetachedFromWindow() {
        // The map is stopped and paused, then its subscriptions and listener are cleared before
        // the reference is dropped.
        mapView?.run {
            onMapStopped()
            onMapPaused()

            clearSubscriptions()
            setListener(null)
        }

        // Set to null before the post in updateMap can run, so that posted call is skipped.
        mapView = null
        subscriptions.f()

        super.onDetachedFromWindow()
    }

    /**
     * The sections update in this order. updateRatingVisibility runs after the others and reads
     * addRatingView's current visibility, so its result depends on any earlier setAddRatingVisible
     * call.
     */
    public override fun onContentReady() {
        updateHistoryAddress()
        updateOrderStatistics()
        updateCancelState()
        updateTips()
        updateCrewInfo()
        updateRatingVisibility()
        updateTariffAttr()
    }

    fun setCanRepeatOrder(enable: Boolean) {
        repeatOrderButton.isEnabled = enable
    }

    fun setImageSelectHandler(imageClickHandler: (Int) -> Unit) {
        // The handler receives an Int from the rating view when an image is selected.
        orderRatingView.imageSelectionListener = imageClickHandler
    }

    fun setMapClickHandler(mapClickHandler: () -> Unit) {
        // Clicks are taken from the touchable layer, not from the map view itself.
        mapViewTouchableLayer.setOnClickListener { mapClickHandler.invoke() }
    }

    fun setRefreshLayout(contentUpdateHandler: () -> Unit) {
        // The spinner keeps running until the caller calls stopRefreshing.
        swipeRefreshLayout.setOnRefreshListener({ contentUpdateHandler.invoke() })
    }
}
