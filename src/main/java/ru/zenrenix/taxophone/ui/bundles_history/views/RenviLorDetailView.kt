/*
 * Shows a history detail screen for an order bundle over a map: a layout with top, middle,
 * draggable and bottom containers is inflated, and crew info, bundle info, attributes list and
 * bottom panels built in code are placed into them. displayMode (NONE, STATE, ATTRS) records which
 * panel set is up, and showStateDisplay, showAttributesDisplay, goBack and hideWithAnimation move
 * between modes with transitions built by ComplexAnimatorControllerImpl and run by TrackingHelper.
 * Touches on the top and middle containers are split between the draggable container and each
 * container's first child, by the vertical swipe direction SwipeDetector reports. Drags go to
 * BundleDragAnimator, and the prepare, shown and hidden callbacks settle the final mode. The map
 * is created on window attach, given a bottom padding once both panels have measured, and dropped
 * by release.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import animatorcontrollers.ComplexAnimatorControllerImpl
import animators.TrackingHelper
import butterknife.BindView
import butterknife.ButterKnife
import dragevents.DragListener
import dragparams.DragParams
import dragparams.DragParamsFactory
import map.overlays.TransportHistoryMapProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.BundleDragAnimator
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout
import ru.zenrenix.taxophone.view.view.base.SwipeDetector
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers itself as listener of its own panels, the map touch layer and the drag animator. All
 * inflation and wiring run from the init block, so the child panels exist as soon as the
 * constructor returns.
 */
class RenviLorDetailView(
    context: Context
) : BaseOverScrollView(context), MapViewTouchableLayer.MapTouchListener,
    SpecialTransportBottomView2.BottomViewListener, SpecialTransportBundleInfoView2.BundleInfoListener,
    SpecialTransportCrewInfoView2.OrderSelectionListener, DragListener {

    /**
     * NONE means no panels over the map, and map touches pass through (see onTouch). STATE shows
     * crew info and bundle info, and ATTRS shows the attributes list. Container and draggable
     * touch handling only run in STATE and NONE.
     */
    @Keep
    enum class DisplayMode {
        STATE,
        ATTRS,
        NONE
    }

    @BindView(R.id.background_view)
    lateinit var backgroundView: View

    @BindView(R.id.map_touchable_layer)
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer

    @BindView(R.id.bundle_detail_root)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.map_container)
    lateinit var mapContainer: FrameLayout

    @BindView(R.id.top_container)
    lateinit var topContainer: InterceptableFrameLayout

    @BindView(R.id.middle_container)
    lateinit var middleContainer: InterceptableFrameLayout

    @BindView(R.id.draggable_container)
    lateinit var draggableContainer: FrameLayout

    @BindView(R.id.bottom_container)
    lateinit var bottomContainer: FrameLayout

    /**
     * Built in code by createChildViews, not bound from the layout, and only later placed into the
     * bound containers, so indexOfChild checks decide whether a panel is already attached.
     */
    private lateinit var bottomView: SpecialTransportBottomView2
    private lateinit var crewInfoView: SpecialTransportCrewInfoView2
    private lateinit var bundleInfoView: SpecialTransportBundleInfoView2
    private lateinit var attributesListView: MenuSpecTransportAttrsListView2

    /**
     * Null until attachMap runs on window attach, and again after release; every use checks for
     * null first.
     */
    private var mapView: BaseMapView? = null
    /**
     * Natural heights in pixels of the bottom and crew info panels, each set once by
     * setupLayoutListeners; zero means not measured yet and holds back the map padding.
     */
    private var bottomHeight = 0
    private var crewInfoHeight = 0
    private var displayMode = DisplayMode.NONE

    var backClickHandler: (() -> Unit)? = null
    var orderSelectListener: ((Long) -> Unit)? = null
    /**
     * Set by onBundleInfoPrepare and cleared by whichever of onBundleInfoShown or
     * onBundleInfoHidden comes next, so those two apply their changes only once per prepare.
     */
    private var isPending = false
    /**
     * Set on down, up or cancel in the draggable container and cleared only in onBundleInfoShown
     * and onBundleInfoHidden; moves go to the drag animator only while it is set.
     */
    private var isDragging = false
    /**
     * While null or NOT_DETECTED, touch events keep feeding the swipe detector. A container up or
     * cancel sets it back to NOT_DETECTED, so each gesture is classified afresh.
     */
    private var swipeDirection: SwipeDetector.SwipeDirection? = null

    private var swipeDetector: SwipeDetector? = null
    private var complexAnimatorController: ComplexAnimatorControllerImpl? = null
    private var transitionRunner: TrackingHelper? = null
    private var dragAnimator: BundleDragAnimator? = null

    /**
     * These four are read only by bindBundleInfo, which runs in onAttachedToWindow, so they must
     * be set before attach to reach bundleInfoView.
     */
    var currentBundle: OrderBundle? = null
    var workType: SpecialTransportConfig? = null
    var orderBundles: ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>>? = null
    var workTypes: List<SpecialTransportConfig>? = null

    private var orders: List<SpecialTransportOrder>? = null

    /**
     * Pass-through to displayMode: writing it changes what touch gating and goBack see, but starts
     * no transition.
     */
    var currentAnimationState: DisplayMode
        get() = displayMode
        set(state) {
            displayMode = state
        }

    init {
        initView()
    }

    /**
     * Keeps the list for findOrderById and passes it to the crew panel. The indicator shows only
     * for two or more orders, and the status text comes from the first order. With three orders
     * the indicator shows and the text is orders[0]'s status; with null or an empty list the
     * indicator is hidden and the text cleared.
     */
    fun setOrders(orders: List<SpecialTransportOrder>?) {
        this.orders = orders
        crewInfoView.setOrders(orders)
        crewInfoView.setIndicatorVisible(orders != null && orders.size > 1)
        if (orders?.isNotEmpty() == true) {
            val status = orders[0].status
            crewInfoView.setStatusText(SpecialTransportOrder.statusText(status))
        } else {
            crewInfoView.setStatusText(null)
        }
    }

    /**
     * Order matters: the layout must be inflated and bound before rootView or any container is
     * used. The child panels must exist before setupLayoutListeners registers on their tree
     * observers.
     */
    private fun initView() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_bundles_history_detail_view, this, true)
        ButterKnife.bind(this)
        createChildViews()
        setupBackgroundClick()
        setupLayoutListeners()
        initSwipeDetector()
        initAnimators()
        setupDraggableTouch()
        setupContainerTouch(topContainer)
        setupContainerTouch(middleContainer)
    }

    private fun initSwipeDetector() {
        swipeDetector = object : SwipeDetector(context) {
            override fun onSwipeDetected(direction: SwipeDirection) {
                swipeDirection = direction
            }
        }
    }

    private fun initAnimators() {
        // This listener is registered before complexAnimatorController is assigned. That is fine
        // because onGlobalLayout only fires on a later layout pass, when the controller exists. It
        // removes itself, so attach runs once.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    complexAnimatorController!!.attach(rootView)
                }
            })
        complexAnimatorController = ComplexAnimatorControllerImpl(rootView)
        transitionRunner = TrackingHelper()
        dragAnimator = BundleDragAnimator()
    }

    private fun setupBackgroundClick() {
        backgroundView.setOnClickListener {
            if (backgroundView.visibility == View.VISIBLE) {
                goBack()
            }
        }
    }

    private fun setupDraggableTouch() {
        draggableContainer.setOnTouchListener { v, event -> handleDraggableTouch(v, event) }
    }

    private fun setupContainerTouch(container: ViewGroup) {
        container.setOnTouchListener { v, event -> handleContainerTouch(container, v, event) }
    }

    private fun createChildViews() {
        crewInfoView = SpecialTransportCrewInfoView2(context)
        crewInfoView.setListener(this)
        bundleInfoView = SpecialTransportBundleInfoView2(context)
        attributesListView = MenuSpecTransportAttrsListView2(context)
        bottomView = SpecialTransportBottomView2(context)
    }

    private fun setupLayoutListeners() {
        // Each listener removes itself and measures its panel with an unconstrained spec
        // (UNSPECIFIED equals a zero spec). The stored value is the panel's natural height, not
        // its laid-out one. Both call requestMapPaddingUpdate, and whichever finishes second
        // applies the padding.
        bottomView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    bottomView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    bottomView.measure(
                        MeasureSpec.UNSPECIFIED,
                        MeasureSpec.UNSPECIFIED)
                    bottomHeight = bottomView.measuredHeight
                    requestMapPaddingUpdate()
                }
            })
        crewInfoView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    crewInfoView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    crewInfoView.measure(
                        MeasureSpec.UNSPECIFIED,
                        MeasureSpec.UNSPECIFIED)
                    crewInfoHeight = crewInfoView.measuredHeight
                    requestMapPaddingUpdate()
                }
            })
    }

    private fun requestMapPaddingUpdate() {
        // Skipped until both heights are known. Example: a 160 px bottom panel and a 240 px crew
        // panel give 400 plus AnimationUtils.bottomMargin() as the map's bottom padding.
        if (bottomHeight == 0 || crewInfoHeight == 0) return
        val padding = bottomHeight + crewInfoHeight + AnimationUtils.bottomMargin()
        mapView?.setBottomPadding(padding)
    }

    // === Map lifecycle ===

    fun release() {
        // Pauses the map, detaches its listener and subscriptions, and drops the reference; the
        // next attachMap then creates a new map.
        mapView?.onMapPaused()
        mapView?.setListener(null)
        mapView?.clearSubscriptions()
        mapView = null
    }

    private fun attachMap() {
        // The same map is reused across detach and reattach, since onDetachedFromWindow only
        // removes it from the container. The touch layer listener, coordinate correction and
        // visibility are set only when the map is actually added.
        if (mapView == null) {
            mapView = TransportHistoryMapProvider().createMap(context, null)
        }
        val currentMap = mapView ?: return
        if (mapContainer.indexOfChild(currentMap) == -1) {
            mapContainer.addView(currentMap)
            currentMap.setShouldUseCoordinatesCorrection(true)
            mapViewTouchableLayer.setListener(this)
            mapViewTouchableLayer.setMapUserInteractionEnabled(true)
            currentMap.setMapVisible(true)
        }
    }

    fun hideMapOverlay() {
        mapView?.onContentReady()
    }

    // === Display modes ===

    override fun showStateDisplay() {
        // The mode is set before the transition starts. The transition runs from the controller's
        // empty link to the STATE link, whose block fills the top container with crew info. The
        // block given to runTransition puts bundle info in the middle container and shows the
        // draggable child.
        displayMode = DisplayMode.STATE
        val startState = complexAnimatorController!!.emptyLink
        val endState = complexAnimatorController!!.createDisplayModeLink(BundlesStatusActivity.DisplayMode.STATE, null) {
            showStateContent()
        }
        transitionRunner!!.runTransition(endState, startState) {
            showBundleInfoMiddle()
        }
    }

    override fun showAttributesDisplay() {
        // Same shape as showStateDisplay, for ATTRS. The link gets animateBottomIn as its first
        // block and showAttributesContent as its second. The runTransition block puts the
        // attributes list in the middle and hides the draggable child. ATTRS also switches off
        // container and draggable touch handling.
        displayMode = DisplayMode.ATTRS
        val startState = complexAnimatorController!!.emptyLink
        val endState = complexAnimatorController!!.createDisplayModeLink(BundlesStatusActivity.DisplayMode.ATTRS, {
            animateBottomIn()
        }, { showAttributesContent() })
        transitionRunner!!.runTransition(endState, startState) {
            showAttributesMiddle()
        }
    }

    fun goBack() {
        // Steps back one level: STATE closes the panels, ATTRS returns to STATE, NONE does
        // nothing. Unlike onBackRequested, it never calls backClickHandler.
        when (displayMode) {
            DisplayMode.STATE -> hideWithAnimation()
            DisplayMode.ATTRS -> showStateDisplay()
            else -> {}
        }
    }

    // === Private helpers ===

    private fun setDraggableChildVisible(visible: Boolean) {
        // Only child 0 is toggled, and INVISIBLE keeps its space in the layout; an empty container
        // is left alone.
        val child = draggableContainer.getChildAt(0)
        child?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun hideBackground() {
        backgroundView.visibility = View.GONE
    }

    private fun clearMiddleContainer() {
        middleContainer.removeAllViews()
    }

    private fun resetDisplayMode() {
        displayMode = DisplayMode.NONE
    }

    private fun hideWithAnimation() {
        // Pairs an overlay link that hides the background with a NONE link that empties the middle
        // container. Unlike the show methods, this sets NONE only from the runTransition block,
        // not up front.
        val startState = complexAnimatorController!!.createOverlayLink(false) { hideBackground() }
        val endState = complexAnimatorController!!.createDisplayModeLink(BundlesStatusActivity.DisplayMode.NONE, null) { clearMiddleContainer() }
        transitionRunner!!.runTransition(endState, startState) {
            resetDisplayMode()
        }
    }

    private fun isSwiping(): Boolean =
        swipeDirection == SwipeDetector.SwipeDirection.DOWN
                || swipeDirection == SwipeDetector.SwipeDirection.UP

    /**
     * ATTRS is the only mode that turns touch handling off.
     */
    private fun isTouchEnabled(): Boolean =
        displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE

    /**
     * Always consumes the event, even while touches are off in ATTRS. Down, up and cancel mark a
     * drag and go straight to the drag animator with fresh params. A move is forwarded only while
     * dragging. Upward moves always go; downward ones only while the middle container is taller
     * than maxHeight(). With a 900 px middle and a 600 px max the move goes; at 500 px it doesn't.
     */
    private fun handleDraggableTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null || !isTouchEnabled()) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isDragging = true
                dragAnimator!!.drag(createDragParams(event), this)
            }

            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    when (swipeDirection) {
                        SwipeDetector.SwipeDirection.UP -> {
                            dragAnimator!!.drag(createDragParams(event), this)
                        }

                        SwipeDetector.SwipeDirection.DOWN -> {
                            if (middleContainer.height > dragAnimator!!.maxHeight()) {
                                dragAnimator!!.drag(createDragParams(event), this)
                            }
                        }

                        else -> {}
                    }
                }
            }
        }
        // The detector only sees events until it reports a direction, which then holds until a
        // container up or cancel resets it.
        if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            swipeDetector!!.onTouchEvent(event)
        }
        return true
    }

    /**
     * Returns false, so the container's own handling still runs. Down goes to both the draggable
     * container and the first child. A move goes to the draggable during a vertical swipe and to
     * the child otherwise. Up or cancel goes to both, calls performClick and resets the swipe
     * direction. Dispatching into an enabled draggableContainer also runs its touch listener, so
     * handleDraggableTouch sees these events too.
     */
    private fun handleContainerTouch(
        container: ViewGroup,
        v: View?,
        event: MotionEvent?,
    ): Boolean {
        if (event == null || !isTouchEnabled()) return false
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                container.performClick()
                dispatchToDraggable(event)
                dispatchToTopChild(container, event)
                swipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED
            }

            MotionEvent.ACTION_MOVE -> {
                if (isSwiping()) {
                    dispatchToDraggable(event)
                } else {
                    dispatchToTopChild(container, event)
                }
            }

            MotionEvent.ACTION_DOWN -> {
                dispatchToDraggable(event)
                dispatchToTopChild(container, event)
            }
        }
        if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            swipeDetector!!.onTouchEvent(event)
        }
        return false
    }

    /**
     * Only child 0 receives the event; in an empty container the event is dropped.
     */
    private fun dispatchToTopChild(container: ViewGroup, event: MotionEvent?) {
        if (event != null && container.childCount > 0) {
            container.getChildAt(0)?.dispatchTouchEvent(event)
        }
    }

    private fun dispatchToDraggable(event: MotionEvent?) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event)
        }
    }

    /**
     * Built fresh from the factory for each event, with the root, every container, the background
     * and the event itself.
     */
    private fun createDragParams(event: MotionEvent): DragParams = DragParamsFactory.create().apply {
        rootLayout = this@RenviLorDetailView.rootView
        draggableContainer = this@RenviLorDetailView.draggableContainer
        topContainer = this@RenviLorDetailView.topContainer
        middleContainer = this@RenviLorDetailView.middleContainer
        bottomContainer = this@RenviLorDetailView.bottomContainer
        backgroundView = this@RenviLorDetailView.backgroundView
        this.event = event
    }

    /**
     * Puts the bundle info into middle_container and shows the draggable panel's child.
     */
    private fun showBundleInfoMiddle() {
        showInContainer(R.id.middle_container, bundleInfoView)
        setDraggableChildVisible(true)
    }

    /**
     * Opens a pending cycle: the middle container is shown, bound to the drag animator and
     * emptied. The next onBundleInfoShown or onBundleInfoHidden completes it.
     */
    override fun onBundleInfoPrepare() {
        isPending = true
        middleContainer.visibility = View.VISIBLE
        dragAnimator!!.attach(middleContainer)
        middleContainer.removeAllViews()
    }

    override fun onBundleInfoShown() {
        // Acts once per prepare. It re-adds bundle info if prepare removed it, and shows and
        // reattaches the middle container. It sets the drag view to full opacity and fades bundle
        // info and the background in over 150 ms when they are partly transparent. It ends in
        // STATE. isDragging is cleared even with nothing pending.
        if (isPending) {
            isPending = false
            middleContainer.visibility = View.VISIBLE
            if (middleContainer.indexOfChild(bundleInfoView) == -1) {
                showInContainer(R.id.middle_container, bundleInfoView)
            }
            dragAnimator!!.show(middleContainer)
            dragAnimator!!.attach(middleContainer)
            if (backgroundView.visibility != View.VISIBLE) {
                backgroundView.visibility = View.VISIBLE
            }
            val currentAnimator = dragAnimator
            if (currentAnimator!!.dragView() != null && currentAnimator.dragView()!!.alpha < 1f) {
                currentAnimator.dragView()!!.alpha = 1f
            }
            if (bundleInfoView.visibility != View.VISIBLE) {
                bundleInfoView.visibility = View.VISIBLE
            }
            if (bundleInfoView.alpha < 1f) {
                bundleInfoView.animate().alpha(1f).setDuration(150).start()
            }
            if (backgroundView.alpha < 1f) {
                backgroundView.animate().alpha(1f).setDuration(150).start()
            }
            bundleInfoView.onContentReady()
            displayMode = DisplayMode.STATE
        }
        isDragging = false
    }

    override fun onBundleInfoHidden() {
        // Closed-state mirror of onBundleInfoShown. The middle is hidden, emptied and reset in the
        // drag animator, and crew info is put back in the top container if missing. The mode ends
        // as NONE.
        if (isPending) {
            isPending = false
            middleContainer.visibility = View.GONE
            middleContainer.removeAllViews()
            dragAnimator!!.reset(middleContainer)
            dragAnimator!!.attach(middleContainer)
            if (topContainer.indexOfChild(crewInfoView) == -1) {
                crewInfoView.visibility = View.VISIBLE
                crewInfoView.alpha = 1f
                showInContainer(R.id.top_container, crewInfoView)
            }
            val currentAnimator = dragAnimator
            if (currentAnimator!!.dragView() != null && currentAnimator.dragView()!!.alpha < 1f) {
                currentAnimator.dragView()!!.alpha = 1f
            }
            // GONE waits for the fade's end action. If alpha is already 0, no animation runs and
            // visibility is left as it was.
            if (backgroundView.alpha > 0f) {
                backgroundView.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction {
                        backgroundView.visibility = View.GONE
                    }
                    .start()
            }
            bottomView.onContentReady()
            bundleInfoView.onContentReady()
            displayMode = DisplayMode.NONE
        }
        isDragging = false
    }

    /**
     * Puts the crew info into top_container and refreshes the panels for the history display.
     */
    private fun showStateContent() {
        showInContainer(R.id.top_container, crewInfoView)
        bundleInfoView.alpha = 1f
        crewInfoView.alpha = 1f
        // Switches the bottom panel back to HISTORY, undoing the ATTRS type set by
        // showAttributesContent.
        bottomView.setDisplayType(SpecialTransportBottomView2.DisplayType.HISTORY)
        bottomView.onContentReady()
        bundleInfoView.onContentReady()
        crewInfoView.onContentReady()
        topContainer.visibility = View.VISIBLE
    }

    /**
     * Puts the attributes list into middle_container and hides the draggable panel's child.
     */
    private fun showAttributesMiddle() {
        showInContainer(R.id.middle_container, attributesListView)
        setDraggableChildVisible(false)
    }

    private fun showAttributesContent() {
        // Emptying the top container removes crew info. showStateContent puts it back, and so does
        // onBundleInfoHidden when it is missing.
        topContainer.removeAllViews()
        bottomView.setDisplayType(SpecialTransportBottomView2.DisplayType.ATTRS)
        bottomView.onContentReady()
        attributesListView.onContentReady()
        attributesListView.alpha = 1f
    }

    private fun animateBottomIn() {
        AnimationUtils.animateIn(bottomView)
    }

    /**
     * Refreshes the pager and shows the panel, but doesn't put it into the top container;
     * onAttachedToWindow and showStateContent do that.
     */
    fun showCrewInfo() {
        crewInfoView.refreshPager()
        crewInfoView.visibility = View.VISIBLE
    }

    /**
     * Runs on every attach and sets this view as listener of the bottom and bundle info panels, so
     * their callbacks reach it.
     */
    private fun configureBottomViews() {
        bottomView.setDisplayType(SpecialTransportBottomView2.DisplayType.HISTORY)
        bottomView.setListener(this)
        bottomView.setDisplayType(SpecialTransportBottomView2.DisplayType.HISTORY)
        bundleInfoView.setListener(this)
    }

    private fun ensureCrewInfoAttached() {
        // The indexOfChild check keeps a reattach from adding crew info twice.
        if (topContainer.indexOfChild(crewInfoView) == -1) {
            showInContainer(R.id.top_container, crewInfoView)
        }
    }

    private fun bindBundleInfo() {
        bundleInfoView.setCurrentBundle(currentBundle)
        bundleInfoView.setWorkType(workType)
        bundleInfoView.setWorkTypes(workTypes)
        bundleInfoView.setOrderBundles(orderBundles)
    }

    private fun ensureBottomAttached() {
        // Same guard for the bottom panel on repeated attaches.
        if (bottomContainer.indexOfChild(bottomView) == -1) {
            showInContainer(R.id.bottom_container, bottomView)
        }
    }

    /**
     * Linear scan that returns the first order with a matching id. It returns null for a null or
     * empty list or when no id matches.
     */
    private fun findOrderById(orderId: Long): SpecialTransportOrder? {
        val o = orders
        if (o != null && o.isNotEmpty()) {
            for (order in o) {
                if (order.id == orderId) {
                    return order
                }
            }
        }
        return null
    }

    /**
     * Double taps and long presses from the map touch layer are ignored.
     */
    override fun onDoubleTap(event: MotionEvent) {}

    override fun onLongPress(event: MotionEvent) {}

    override fun onTouch(motionEvent: MotionEvent) {
        // Map touches reach the map container only while no panels are shown; in STATE or ATTRS
        // they are dropped.
        if (displayMode == DisplayMode.NONE) {
            mapContainer.dispatchTouchEvent(motionEvent)
        }
    }

    /**
     * Closes the panels from STATE. In ATTRS or NONE it hands off to backClickHandler, so from
     * ATTRS it leaves instead of stepping back to STATE as goBack does.
     */
    override fun onBackRequested() {
        if (displayMode == DisplayMode.STATE) {
            hideWithAnimation()
        } else {
            backClickHandler?.invoke()
        }
    }

    override fun onOrderSelected(orderId: Long) {
        // The map is paused before any check, so it pauses even for an unknown id. Only a known id
        // notifies orderSelectListener, sets the status text from that order and loads it into
        // bundle info.
        mapView?.onMapPaused()
        val o = orders ?: return
        if (o.isNotEmpty()) {
            val order = findOrderById(orderId) ?: return
            orderSelectListener?.invoke(orderId)
            crewInfoView.setStatusText(SpecialTransportOrder.statusText(order.status))
            bundleInfoView.setSpecialTransportOrder(order)
            bundleInfoView.onContentReady()
        }
    }

    override fun onDetachedFromWindow() {
        // The map is only removed, not released, so attachMap can add the same instance back on
        // the next attach.
        mapContainer.removeAllViews()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The map is attached and listeners wired before the panels are placed. bindBundleInfo
        // pushes the public bundle fields into bundleInfoView on every attach.
        attachMap()
        configureBottomViews()
        ensureCrewInfoAttached()
        bindBundleInfo()
        ensureBottomAttached()
    }

    /**
     * No effect for this view.
     */
    override fun onContentReady() {
    }
}
