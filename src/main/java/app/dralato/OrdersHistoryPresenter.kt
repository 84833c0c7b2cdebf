/*
 * Drives the order-history screens: it keeps the current screen in displayType, draws it through
 * the attached OrdersListView and reacts to the callbacks it hands to that view. The list flow
 * loads orders into historyItems and shows them filtered by stateFilter and sortMode. Picking a
 * row stores it as ordersHistoryProvider.currentItem, which the detail, chat, track, comment and
 * feedback steps then read. Detail loading and order removal run as request chains over the
 * injected providers, and each chain ends in a handler that redraws or offers a retry snackbar.
 * Feedback is sent as one rating request followed by a blocking upload per photo, after which
 * editMode stays set and later saves only upload pending photos. attachView and injection must
 * happen before any other call, because view and the providers are lateinit.
 */
package app.dralato

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import clientinfo.ClientInfoProvider
import ui.orderhistory.options.OrdersHistoryOptionsDialog
import mvp.BackCallback
import ek.HistorySorter
import ek.OrderHelper
import ek.PhotoHelper
import app.crew.CrewTypeManager as CrewTypesProvider
import preferences.AppPreferences as SpecialTransportProvider
import logging.ErrorReporter
import config.AppConfig as CrewsProvider
import mapmodel.MapScreenType
import menustate.MenuDisplayingType
import il.SavedAddressType
import analytics.Analytics
import app.imagecache.ImageCache as MediaContentProvider
import crew.Crew
import time.TimeProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView
import app.order.OrderManager as OrderProvider
import app.address3.AddressBeforeCreating
import app.address3.AddressData
import session.AppSession as OrdersHistoryProvider
import java.io.IOException
import javax.inject.Inject
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Implements OrdersHistoryView. Every screen change goes through setScreen followed by
 * hideKeyboard, which redraws whatever displayType now holds.
 */
class OrdersHistoryPresenter(private val context: Context) : OrdersHistoryView {
    /**
     * Set from outside through setEnabled. It decides whether feedback can be left (with
     * orderHelper.canLeaveFeedback), and its negation is passed to bindOrderDetail.
     */
    private var canRepeat = false
    private lateinit var view: OrdersListView
    /**
     * Optional host callbacks for progress, the media viewer, the order menu and closing the
     * screen; each call on it is skipped while it is null.
     */
    private var listener: OrdersHistoryView.OrdersHistoryViewListener? = null
    /**
     * Becomes true once a rating request succeeds in handleFeedbackResult and goes back to false
     * in showOrderChat. While true, saving only uploads pending photos and does not send the
     * rating again.
     */
    private var editMode = false

    // Test switch: when set, photo uploads fail after the third one.
    private var simulateFailure = false
    /**
     * Counts copyPhotoToCache calls only while simulateFailure is set, because the && stops before
     * the increment. sendFeedbackPhotos resets it to zero.
     */
    private var failureCount = 0

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var ordersHistoryProvider: OrdersHistoryProvider

    @Inject
    lateinit var loggingProvider: ErrorReporter

    @Inject
    lateinit var clientInfoProvider: ClientInfoProvider

    @Inject
    lateinit var crewsProvider: CrewsProvider

    @Inject
    lateinit var specialTransportProvider: SpecialTransportProvider

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var mediaContentProvider: MediaContentProvider

    @Inject
    lateinit var orderProvider: OrderProvider

    @Inject
    lateinit var crewTypesProvider: CrewTypesProvider

    /**
     * 0 shows the first state tab and 1 the second (aborted orders, judging by the event it logs).
     * It is passed to sorter.filter as a boolean: true when it is 0.
     */
    private var stateFilter = 0
    /**
     * Sort or period choice 0..2 from createRatingListener, passed as the first argument of
     * sorter.filter.
     */
    private var sortMode = 0
    /**
     * Current screen. getTitle and hideKeyboard switch on it, so every OrdersHistoryScreen value
     * must have a branch in both.
     */
    private var displayType = OrdersHistoryScreen.ORDERS_LIST
    /**
     * Paths copyPhotoToCache has tried to upload. They are cleared after a successful submit and
     * kept after a failure, so showPhotoUploadError can receive them.
     */
    private val photoPaths = ArrayList<String>()

    // Index of the next photo uploaded together with the feedback.
    private var photoCounter = 1
    /**
     * Each subscription started in this class is handed to disposables.a.
     */
    private val disposables = s8.a_2()
    /**
     * Local copy of the loaded history. Filtering always starts from this list. It is cleared
     * before each load, and acceptOrdersLoad only appends to it.
     */
    private val historyItems = ArrayList<OrdersHistoryItem>()
    private val sorter = HistorySorter()
    private val orderHelper = OrderHelper()
    private val photoHelper = PhotoHelper()

    init {
        injectDependencies()
    }

    /**
     * Wires the presenter's callbacks into the view. The view must already be attached, or the
     * lateinit access throws. The period filter is shown only when clientInfoProvider allows it.
     */
    override fun reloadOrders() {
        val canShowPeriodFilter = clientInfoProvider.isPeriodFilterEnabled()
        view.setupOrdersAdapter(createOrderClickListener())
        view.setListView(createBackNavigationAction())
        view.setupStateFilterTabs(createStateFilterListener())
        view.setupPeriodFilter(canShowPeriodFilter, createRatingListener())
        view.setChatListener(createChatListener())
    }

    /**
     * Has to be called before any method that touches view.
     */
    override fun attachView(view: OrdersListView) {
        this.view = view
    }

    override fun setHistoryListener(listener: OrdersHistoryView.OrdersHistoryViewListener) {
        this.listener = listener
    }

    override fun getAnalytics(): Analytics = analyticsProvider

    /**
     * A when used as an expression over the enum, so the compiler forces a branch for every
     * screen. Adding a screen means adding its title resource here.
     */
    private fun getTitle(): String = when (displayType) {
        OrdersHistoryScreen.ORDERS_LIST -> context.getString(R.string.activity_orders_history_title_list_view)
        OrdersHistoryScreen.ORDER_DETAIL -> context.getString(R.string.activity_orders_history_title_detail_view)
        OrdersHistoryScreen.ORDER_TRACK -> context.getString(R.string.order_history_view_track)
        OrdersHistoryScreen.ORDER_CHAT -> context.getString(R.string.order_history_view_chat)
        OrdersHistoryScreen.ORDER_CHAT_MAP -> context.getString(R.string.chat_msg_driver_coords_header)
        OrdersHistoryScreen.ORDER_FEEDBACK -> context.getString(R.string.orders_history_add_feedback)
        OrdersHistoryScreen.ORDER_COMMENT -> context.getString(R.string.order_comment_title)
    }

    override fun getScreen(): OrdersHistoryScreen = displayType

    override fun setScreen(displayType: OrdersHistoryScreen) {
        this.displayType = displayType
    }

    /**
     * The title comes from the current displayType, so call this after setScreen if the bar should
     * match the new screen.
     */
    override fun setTopBar(topBarView: TopBarView, backAction: BackCallback?) {
        view.setTopBar(topBarView, backAction, getTitle())
    }

    /**
     * Handlers for the options dialog. They ignore the orderForMenu argument and act on
     * ordersHistoryProvider.currentItem instead. Apart from delete, every action needs that item
     * to have its details loaded; otherwise the same unable-to-act snackbar is shown.
     */
    override fun getHistoryFilterSource(): OrdersHistoryOptionsDialog.Listener {
        return object : OrdersHistoryOptionsDialog.Listener {
            /**
             * Delete only needs a selected item and then removes it through selectOrderAndLoad,
             * which redraws the list on success.
             */
            override fun onDeleteOrder(orderForMenu: OrdersHistoryItem?) {
                if (ordersHistoryProvider.currentItem == null) {
                    view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                    return
                }
                this@OrdersHistoryPresenter.selectOrderAndLoad(ordersHistoryProvider.currentItem)
            }

            /**
             * Puts the old arrival address into the order draft and closes the history screen. It
             * stops if no new order may be created, and returns silently when the order has no
             * arrival address.
             */
            override fun onInsertArrival(orderForMenu: OrdersHistoryItem?) {
                val selectedItem = ordersHistoryProvider.currentItem
                if (selectedItem != null && selectedItem.isDetailsLoaded()) {
                    if (!orderProvider.canCreateOrder()) {
                        view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
                        return
                    }
                    // Read before the draft is touched. finishEditing uses it to choose between
                    // closing to the active order and closing the history screen.
                    val replaceMode = orderHelper.hasActiveOrder()
                    val orderDetails = ordersHistoryProvider.currentItem!!
                    val arrivalAddress = orderDetails.getArrivalAddress() ?: return
                    // The address is accepted if the provider allows it or if it has coordinates.
                    // For example, a bare title without coordinates while the provider refuses
                    // falls through to the arrival snackbar.
                    if (ordersHistoryProvider.canUseArrivalAddress() || arrivalAddress.hasCoordinates()) {
                        val arrivalDraft = AddressBeforeCreating(arrivalAddress)
                        orderProvider.setFocusAddress(null)
                        orderProvider.getDraft().addArrivalAddress(arrivalDraft)
                        savedAddressesProvider.setAddressType(SavedAddressType.ARRIVAL)
                        orderProvider.clearSavedAddresses()
                        savedAddressesProvider.setMenuDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS)
                        logOrdersHistoryArrival()
                        finishEditing(replaceMode)
                        return
                    }
                    view.showSnackbar(context.getString(R.string.arrival_address))
                } else {
                    view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                }
            }

            /**
             * Switching to ORDER_CHAT and redrawing binds the chat for the current item in
             * showChatView.
             */
            override fun onViewChat(orderForMenu: OrdersHistoryItem?) {
                val selectedItem = ordersHistoryProvider.currentItem
                if (selectedItem != null && selectedItem.isDetailsLoaded()) {
                    this@OrdersHistoryPresenter.setScreen(OrdersHistoryScreen.ORDER_CHAT)
                    this@OrdersHistoryPresenter.hideKeyboard()
                    return
                }
                view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
            }

            /**
             * Mirrors the repeat action in createCancelAction but passes false to fillOrder. It
             * logs the reverse event only when the order was actually built.
             */
            override fun onRepeatReverse(orderForMenu: OrdersHistoryItem?) {
                val selectedItem = ordersHistoryProvider.currentItem
                if (selectedItem != null && selectedItem.isDetailsLoaded()) {
                    if (orderProvider.canCreateOrder()) {
                        val replaceMode = orderHelper.hasActiveOrder()
                        val orderDetails = ordersHistoryProvider.currentItem!!
                        orderHelper.fillOrder(orderDetails, false, ordersHistoryProvider, specialTransportProvider)
                        savedAddressesProvider.setAddressType(SavedAddressType.DEPARTURE)
                        this@OrdersHistoryPresenter.loadOrdersHistory()
                        savedAddressesProvider.setMenuDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS)
                        finishEditing(replaceMode)
                        logOrdersHistoryReverse()
                    } else {
                        view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
                    }
                    return
                }
                view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
            }

            /**
             * Departure counterpart of onInsertArrival. The address is converted by
             * ordersHistoryProvider and written as both the draft start and the pickup address.
             * The same time-sync request as the repeat actions is also started.
             */
            override fun onInsertDeparture(orderForMenu: OrdersHistoryItem?) {
                val selectedItem = ordersHistoryProvider.currentItem
                if (selectedItem != null && selectedItem.isDetailsLoaded()) {
                    if (!orderProvider.canCreateOrder()) {
                        view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
                        return
                    }
                    val replaceMode = orderHelper.hasActiveOrder()
                    val orderDetails = ordersHistoryProvider.currentItem!!
                    val sourceAddress = orderDetails.getDepartureAddress() ?: return
                    val departureDraft = ordersHistoryProvider.toAddressBeforeCreating(sourceAddress)
                    if (ordersHistoryProvider.canUseDepartureAddress() || sourceAddress.hasCoordinates()) {
                        orderProvider.setFocusAddress(null)
                        orderProvider.setDraftStart(departureDraft)
                        orderProvider.setPickupAddress(departureDraft)
                        savedAddressesProvider.setAddressType(SavedAddressType.DEPARTURE)
                        orderProvider.clearSavedAddresses()
                        this@OrdersHistoryPresenter.loadOrdersHistory()
                        savedAddressesProvider.setMenuDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS)
                        logOrdersHistoryDeparture()
                        finishEditing(replaceMode)
                        return
                    }
                    view.showSnackbar(context.getString(R.string.departure_address))
                } else {
                    view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                }
            }
        }
    }

    /**
     * Opens the track screen for the current item and logs the event through the Analytics
     * singleton rather than the injected instance.
     */
    private fun createTitleAction(): () -> Unit = {
        setScreen(OrdersHistoryScreen.ORDER_TRACK)
        hideKeyboard()
        Analytics.getInstance().logOrderTrackOpened()
    }

    /**
     * Asks the host to open the options menu for the current item. The menu's choices come back
     * through getHistoryFilterSource.
     */
    private fun createMenuAction(): () -> Unit = {
        listener?.openOrderMenu(ordersHistoryProvider.currentItem)
        logOrdersHistoryMenu()
    }

    /**
     * Despite its name, this is the central redraw: it renders the screen held in displayType. The
     * detail screen also gets the order subtitle as a second title, and the feedback screen
     * additionally notifies the view through onFeedbackShown.
     */
    override fun hideKeyboard() {
        when (displayType) {
            OrdersHistoryScreen.ORDERS_LIST -> {
                refreshOrdersList()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_DETAIL -> {
                showOrderDetail()
                view.setTitle(getTitle(), getOrderTitle())
            }
            OrdersHistoryScreen.ORDER_TRACK -> {
                showTrackView()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_CHAT -> {
                showChatView()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_CHAT_MAP -> {
                showChatMap()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_FEEDBACK -> {
                showFeedbackView()
                view.setTitle(getTitle())
                view.onFeedbackShown()
            }
            OrdersHistoryScreen.ORDER_COMMENT -> {
                showCommentEditor()
                view.setTitle(getTitle())
            }
        }
    }

    /**
     * Clears the preliminary order, the current selection, the provider cache and the cached image
     * paths, so the next open starts without a selected order or pending photos.
     */
    override fun dismissDialogs() {
        orderProvider.clearPreliminaryOrder()
        ordersHistoryProvider.clearSelection()
        ordersHistoryProvider.clearCache()
        mediaContentProvider.clearImagePaths()
    }

    /**
     * Only stores the flag; it takes effect the next time a detail view is bound.
     */
    override fun setEnabled(isCanRepeat: Boolean) {
        canRepeat = isCanRepeat
    }

    /**
     * Leaves feedback-edit mode and reloads the selected order, so the detail shows the feedback
     * the server now holds. It does nothing when not in edit mode.
     */
    override fun showOrderChat() {
        if (editMode) {
            editMode = false
            val selected = ordersHistoryProvider.currentItem
            if (selected != null) {
                selectOrder(selected)
            }
        }
    }

    /**
     * In edit mode only the pending photos are uploaded; otherwise the full feedback is submitted.
     */
    override fun scrollToTop() {
        if (editMode) sendFeedbackPhotos() else submitFeedback()
    }

    /**
     * Back only redraws the current screen. Changing screens is left to the callers that call
     * setScreen first.
     */
    fun onBackPressed() { hideKeyboard() }

    /**
     * Counts as changed when the rating is above 0, the comment is non-empty, the favourite or
     * blacklist choice changed, or orderHelper reports option changes. A null comment is treated
     * as empty.
     */
    private fun hasUnsavedFeedback(): Boolean {
        val comment = view.getCommentValue() ?: ""
        return view.getRatingValue() > 0 || comment.isNotEmpty() || isFavoriteStateChanged() || orderHelper.hasFeedbackChanges(orderProvider)
    }

    /**
     * Reload action: on the list it fetches the orders again, on the detail it reloads the current
     * item through selectOrder. On other screens it does nothing.
     */
    private fun createBackNavigationAction(): () -> Unit = {
        if (displayType == OrdersHistoryScreen.ORDERS_LIST) {
            loadOrdersList()
        } else if (displayType == OrdersHistoryScreen.ORDER_DETAIL) {
            selectOrder(ordersHistoryProvider.currentItem)
        }
    }

    /**
     * Repeat action: fills the draft from the current order with the flag set to true, prepares
     * departure selection and closes the screen. The repeat event is logged whether or not the
     * order limit stopped it.
     */
    private fun createCancelAction(): () -> Unit = {
        val orderForState = ordersHistoryProvider.currentItem
        if (orderForState != null && orderForState.isDetailsLoaded()) {
            if (orderProvider.canCreateOrder()) {
                val replaceMode = orderHelper.hasActiveOrder()
                val orderDetails = ordersHistoryProvider.currentItem!!
                orderHelper.fillOrder(orderDetails, true, ordersHistoryProvider, specialTransportProvider)
                savedAddressesProvider.setAddressType(SavedAddressType.DEPARTURE)
                loadOrdersHistory()
                savedAddressesProvider.setMenuDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS)
                finishEditing(replaceMode)
            } else {
                view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
            }
            logOrdersHistoryRepeat()
        } else {
            view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
        }
    }

    /**
     * Opens the comment editor, which also asks the host to show the keyboard for the comment
     * field.
     */
    private fun createCommentAction(): () -> Unit = {
        setScreen(OrdersHistoryScreen.ORDER_COMMENT)
        hideKeyboard()
    }

    /**
     * The preliminary order is created for the current item's id before the feedback screen is
     * drawn, so the feedback view and the later requirements read refer to it.
     */
    private fun createFeedbackAction(): () -> Unit = {
        if (ordersHistoryProvider.currentItem != null) {
            setScreen(OrdersHistoryScreen.ORDER_FEEDBACK)
            orderProvider.createPreliminaryOrder(ordersHistoryProvider.currentItem!!.getOrderId())
            hideKeyboard()
        }
    }

    /**
     * Null or empty results still draw the list, which then shows the empty state. Items are
     * appended, relying on loadOrdersList having cleared historyItems first.
     */
    private fun acceptOrdersLoad(orders: List<OrdersHistoryItem>?) {
        view.setButtonsEnabled(false, false)
        if (orders.isNullOrEmpty()) {
            showOrdersListView()
        } else {
            historyItems.addAll(orders)
            showOrdersListView()
        }
    }

    /**
     * The snackbar's repeat action runs the whole list load again; the error is also reported.
     */
    private fun acceptOrdersError(error: Throwable) {
        view.setButtonsEnabled(false, false)
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { loadOrdersList() }
        loggingProvider.report(error)
    }

    /**
     * Filters the cached history with the current tab and sort, hands the result to the view, and
     * chooses the empty state or the list by the result's size.
     */
    private fun showOrdersListView() {
        val onlyFirstState = stateFilter == 0
        val filteredItems = filterHistory(onlyFirstState)
        view.showOrders(filterHistory(onlyFirstState))
        view.setButtonsEnabled(false, false)
        if (filteredItems.isEmpty()) view.showEmptyOrders() else view.hideLoading()
    }

    /**
     * Empty or null paths are ignored. In edit mode the callback receives a copy of the cached
     * image paths, so later changes to the provider's list do not reach it.
     */
    private fun createPhotoSelectionHandler(): (String?) -> Unit = { path ->
        if (!TextUtils.isEmpty(path)) {
            val cachedPaths: List<String> = if (editMode) copyPhotoPaths() else emptyList()
            val callback = PhotoListCallback(this, cachedPaths)
            listener?.openMediaViewer(path, true, callback)
        }
    }

    /**
     * Runs once per photo inside the upload chains and sends each photo with a blocking request. A
     * failed send throws, which fails the whole upload.
     */
    @Throws(IOException::class)
    private fun copyPhotoToCache(path: String): String {
        // Test hook: with simulateFailure set, the fourth and later calls throw.
        if (simulateFailure && ++failureCount > 3) throw IOException("TEST")
        if (!photoPaths.contains(path)) {
            photoPaths.add(path)
        }
        // Files below the size limit are decoded as they are; files at or above it go through the
        // compressed loader. For example, with a limit of 5 a 3 MB file is loaded directly and a 7
        // MB file is compressed.
        val maxImageSize = mediaContentProvider.getMaxImageSizeInMb()
        val imageSize = mediaContentProvider.getFileSizeInMb(path)
        var base64: String? = null
        val bitmap = if (imageSize < maxImageSize) {
            mediaContentProvider.loadBitmap(path)
        } else {
            mediaContentProvider.loadCompressedBitmap(path)
        }
        if (bitmap != null) {
            base64 = mediaContentProvider.bitmapToString(bitmap)
            // The bitmap is recycled as soon as its string form exists and is not used afterwards.
            bitmap.recycle()
        }
        if (!base64.isNullOrEmpty()) {
            // photoCounter gives the photo's slot. Starting from 1, two successful uploads leave
            // it at 3. If no image string could be produced, nothing is sent and the counter stays
            // unchanged.
            if (!orderProvider.sendRatingBlocking(photoCounter, base64, getEditedOrderId())) {
                throw IOException("feedback_photo_error")
            }
            photoCounter++
        }
        return path
    }

    /**
     * Error action for the detail's comment area: a failure snackbar with an empty action text and
     * no action.
     */
    private fun createCommentErrorAction(): () -> Unit = {
        view.showSnackbar(context.getString(R.string.family_payments_data_load_failure_msg), "", null)
    }

    /**
     * Failure of the selectOrder chain. The retry reruns selectOrder for the same item, and the
     * error is reported.
     */
    private fun handleOrderLoadError(failure: Throwable, targetItem: OrdersHistoryItem) {
        view.setButtonsEnabled(false, false)
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { selectOrder(targetItem) }
        loggingProvider.report(failure)
    }

    /**
     * Success of selectOrder. The detail is bound only if the provider now marks the current item
     * as loaded; otherwise a retry snackbar reloads the item.
     */
    private fun openOrderDetails(orderItem: OrdersHistoryItem) {
        view.setButtonsEnabled(false, false)
        if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem!!.isDetailsLoaded()) {
            showOrderDetailView()
        } else {
            view.showSnackbar(
                context.getString(R.string.family_payments_data_load_failure_msg),
                context.getString(R.string.chat_msg_send_error_repeat)
            ) { selectOrder(orderItem) }
        }
    }

    /**
     * Returns 0 when the view has no edited item, so requests then carry order id 0.
     */
    private fun getEditedOrderId(): Long {
        return view.getEditedHistoryItem()?.getOrderId() ?: 0L
    }

    /**
     * Starts a fresh list load. The view is switched with (true, true) while the request runs, and
     * the result handlers switch it back with (false, false).
     */
    private fun loadOrdersList() {
        view.hideKeyboard()
        view.setButtonsEnabled(true, true)
        // The provider's last item and the local cache are reset before the request, so stale rows
        // are not merged with the new result.
        ordersHistoryProvider.setLastItem(null)
        historyItems.clear()
        val ordersRequest = ordersHistoryProvider.loadOrders()
            .D(Schedulers.io())
            .u(AndroidSchedulers.mainThread())
        ordersRequest.B({ orders ->
            acceptOrdersLoad(orders)
        }, { error ->
            acceptOrdersError(error)
        }).let {
            disposables.a(it)
        }
    }

    /**
     * The server feedback setting chooses the path: with it, the requirements from the preliminary
     * order are sent and the comment goes raw; without it, no requirements are sent and the
     * comment is prepared by photoHelper first.
     */
    private fun submitFeedback() {
        if (orderProvider.isFeedbackEnabled()) {
            submitFeedbackWithRequirements()
        } else {
            submitFeedbackWithoutRequirements()
        }
    }

    /**
     * Logs favourite or blacklist choices and the other feedback events, then sends the rating.
     * photoPaths is cleared before sending so the upload that follows a successful send records
     * only its own paths.
     */
    private fun submitFeedbackWithRequirements() {
        val comment = view.getCommentValue() ?: ""
        if (view.getFavoriteKind() == "black") {
            analyticsProvider.logDriverBlacklisted()
            logAddDriverToBlackList()
        }
        if (view.getFavoriteKind() == "favourite") {
            analyticsProvider.logDriverFavorited()
            logAddDriverToFavorite()
        }
        logRatingChange()
        logFeedbackChange()
        logFeedbackComment()
        analyticsProvider.setRating(view.getRatingValue())
        photoPaths.clear()
        listener?.showProgress()
        val requirements = orderProvider.getRequirements(true)
        // A rating of -1 or lower is sent as 0, and any other value is sent as it is. For example,
        // -1 becomes 0 and 4 stays 4.
        val rating = if (view.getRatingValue() > -1) view.getRatingValue() else 0
        val orderId = getEditedOrderId()
        val submitRequest = orderProvider.sendRating(
            requirements,
            rating,
            comment,
            orderId,
            view.getFavoriteKind()
        )
        // A true result from the rating request leads to the photo uploads in
        // handleFeedbackResult, and a false result leads to onFeedbackFailed. Both paths end in
        // the handlers passed to m0.
        submitRequest.E { result: Boolean ->
            handleFeedbackResult(result)
        }.q0(Schedulers.io()).X(AndroidSchedulers.mainThread()).m0({ feedbackPhotos ->
            onFeedbackSubmitted(feedbackPhotos)
        }, { error ->
            onFeedbackFailed(error)
        }).let {
            disposables.a(it)
        }
    }

    /**
     * Once the rating has already been sent (edit mode), only pending photos are uploaded.
     */
    private fun submitFeedbackWithoutRequirements() {
        if (editMode) {
            sendFeedbackPhotos()
            return
        }
        val comment = view.getCommentValue() ?: ""
        if (view.getFavoriteKind() == "black") {
            analyticsProvider.logDriverBlacklisted()
            logAddDriverToBlackList()
        }
        if (view.getFavoriteKind() == "favourite") {
            analyticsProvider.logDriverFavorited()
            logAddDriverToFavorite()
        }
        logRatingChange()
        logFeedbackChange()
        logFeedbackComment()
        analyticsProvider.setRating(view.getRatingValue())
        listener?.showProgress()
        val rating = if (view.getRatingValue() > -1) view.getRatingValue() else 0
        // The comment is prepared with the context before sending. The raw value is still the one
        // checked for logging and for the required-comment rule.
        val escapedComment = photoHelper.prepareComment(comment, context)
        val orderId = getEditedOrderId()
        val submitRequest = orderProvider.sendRating(
            null,
            rating,
            escapedComment,
            orderId,
            view.getFavoriteKind()
        )
        val feedbackPhotos = submitRequest.E { result: Boolean ->
            handleFeedbackResult(result)
        }.q0(Schedulers.io()).X(AndroidSchedulers.mainThread())
        feedbackPhotos.m0({ result ->
            onFeedbackSubmitted(result)
        }, { error ->
            onFeedbackFailed(error)
        }).let {
            disposables.a(it)
        }
    }

    /**
     * Uploads the photos photoHelper reports as pending from photoPaths, each through
     * copyPhotoToCache. With nothing pending, it returns straight to the reloaded detail.
     */
    private fun sendFeedbackPhotos() {
        // A new upload round starts the test failure count from zero.
        failureCount = 0
        if (photoHelper.getPendingPhotos(photoPaths).isNotEmpty()) {
            listener?.showProgress()
            val uploadRequest = p8.f_2.P(photoHelper.getPendingPhotos(photoPaths))
                .q0(Schedulers.io())
                .V { path: String -> copyPhotoToCache(path) }
                .w0()
                .E()
                .X(AndroidSchedulers.mainThread())
            uploadRequest.m0({ result ->
                onFeedbackSubmitted(result)
            }, { error ->
                onFeedbackFailed(error)
            }).let {
                disposables.a(it)
            }
        } else {
            photoPaths.clear()
            listener?.hideProgress()
            selectOrder(view.getEditedHistoryItem())
            setScreen(OrdersHistoryScreen.ORDER_DETAIL)
            hideKeyboard()
        }
    }

    /**
     * Period or sort choice: 0..2 updates sortMode and other values leave it unchanged. In every
     * case the view is told to select that index and the list is redrawn after 100 ms.
     */
    private fun createRatingListener(): (Int) -> Unit {
        return { rating ->
            if (rating in 0..2) {
                when (rating) {
                    0 -> sortMode = 0
                    1 -> sortMode = 1
                    2 -> sortMode = 2
                }
            }
            // Looper.myLooper() is null on a thread without a looper, so the !! requires this
            // callback to run on a looper thread such as the main thread.
            Handler(Looper.myLooper()!!).postDelayed({
                view.selectPeriodFilter(rating)
                showOrdersListView()
            }, 100)
        }
    }

    /**
     * The argument is used as a position in the currently filtered list, not as an order id. For
     * example, with three filtered rows, values 0..2 select a row and 3 or -1 are ignored.
     */
    private fun createOrderClickListener(): (Int) -> Unit {
        return { orderId ->
            val isActive = (stateFilter == 0)
            val orders = filterHistory(isActive)
            if (orderId >= 0 && orderId < orders.size) {
                ordersHistoryProvider.currentItem = orders[orderId]
                if (ordersHistoryProvider.currentItem != null) {
                    setScreen(OrdersHistoryScreen.ORDER_DETAIL)
                    hideKeyboard()
                }
            }
        }
    }

    /**
     * Full reload of one order. A null order only shows the unable-to-act snackbar. Otherwise its
     * stored copy and crew are deleted and its state is fetched again before the detail opens.
     */
    private fun selectOrder(order: OrdersHistoryItem?) {
        if (order == null) {
            view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title), "", null)
            return
        }
        view.setButtonsEnabled(true, true)
        view.hideKeyboard()
        // The lambdas are chained in this order: delete the stored crew, load the order state,
        // cache the crew, refetch by id when the response has none, rebuild the route, apply the
        // state, and drop the stale cached crew and item.
        val orderFlow = ordersHistoryProvider.deleteStoredItem(order)
            .D(Schedulers.io())
            .u(Schedulers.io())
        val stateResponse = orderFlow.l { _: Boolean ->
            ordersHistoryProvider.deleteStoredCrew(order.getAssignedCrew())
        }.l { _: Boolean ->
            ordersHistoryProvider.loadOrderState(order)
        }
        // resolveOrderState is called with isReloaded = true here, so the route is always rebuilt
        // by fillRoute when both the response and the order are present.
        val handleStateResponse = stateResponse.l { response ->
            this@OrdersHistoryPresenter.handleOrderState(response)
        }.l { response ->
            this@OrdersHistoryPresenter.loadOrderIfEmpty(response!!, order)
        }.l { orderResponse ->
            this@OrdersHistoryPresenter.resolveOrderState(orderResponse, order, true)
        }.l { loadedOrder ->
            ordersHistoryProvider.applyOrderState(loadedOrder, order)
        }.h {
            ordersHistoryProvider.evictCrew(order.getAssignedCrew())
            ordersHistoryProvider.evictItem(order)
            ordersHistoryProvider.refreshItem(order)
        }
        // After the state is applied, the crew is resolved from the response's source point and
        // then its details are loaded unless already cached. Finally the crew is stored through
        // putCrew.
        val crewResolver = handleStateResponse.l { savedOrder ->
            this@OrdersHistoryPresenter.resolveCrewOrCreate(savedOrder!!)
        }.l { crew ->
            this@OrdersHistoryPresenter.resolveCrewAddress(crew)
        }
        val localCrew = crewResolver.h { loadedCrew ->
            ordersHistoryProvider.putCrew(loadedCrew)
        }.u(AndroidSchedulers.mainThread())
        // Success opens the detail for the same order and failure offers a retry. Both handlers
        // receive that order.
        val disposable = localCrew.B({
            openOrderDetails(order)
        }, { ex ->
            handleOrderLoadError(ex, order)
        })
        disposables.a(disposable)
    }

    /**
     * A response with order id 0 is fetched again through requestOrderStateByHash, using the
     * item's id as text; for example, id 1234 is sent as "1234". Any other response is passed on
     * through p8.t_2.q.
     */
    private fun loadOrderIfEmpty(order: OrderForStateResponse, item: OrdersHistoryItem): p8.t_2<OrderForStateResponse> {
        return if (order.getOrderId() == 0L) {
            orderProvider.requestOrderStateByHash(item.getOrderId().toString())
        } else {
            p8.t_2.q(order)
        }
    }

    /**
     * Route choice: when the response and the history item both lack a route, or a reload is
     * forced, fillRoute builds it; an existing response route is kept; otherwise the item's stored
     * track is copied into the response. A missing response or item yields a new empty
     * OrderForStateResponse.
     */
    private fun resolveOrderState(stateRequest: OrderForStateResponse?, order: OrdersHistoryItem?, isReloaded: Boolean): p8.t_2<OrderForStateResponse> {
        if (stateRequest != null && order != null) {
            val orderCrew = stateRequest.getRoute()
            val orderCrewTrack = order.getOrderTrack()
            if ((orderCrew.isNullOrEmpty() && orderCrewTrack.isNullOrEmpty()) || isReloaded) {
                return orderProvider.fillRoute(stateRequest)
            }
            if (!orderCrew.isNullOrEmpty()) {
                return p8.t_2.q(stateRequest)
            }
            // Reaching this check means the first condition failed with isReloaded false and the
            // response route is empty, so the track here is non-empty.
            if (!orderCrewTrack.isNullOrEmpty()) {
                stateRequest.setRoute(orderCrewTrack)
                return p8.t_2.q(stateRequest)
            }
        }
        return p8.t_2.q(OrderForStateResponse())
    }

    /**
     * For a real order (id not 0) the crew matching the response's source point is looked up and
     * stored before the chain continues. The response itself is passed on as it is.
     */
    private fun handleOrderState(stateRequest: OrderForStateResponse?): p8.t_2<OrderForStateResponse> {
        if (stateRequest != null && stateRequest.getOrderId() != 0L) {
            val crew = ordersHistoryProvider.findCrew(Crew(stateRequest.getSourcePoint()))
            ordersHistoryProvider.putCrew(crew)
        }
        return p8.t_2.q(stateRequest)
    }

    /**
     * Crew details are requested only when the provider has no cached entry for this crew;
     * otherwise the given crew is wrapped with p8.t_2.q without any request.
     */
    private fun resolveCrewAddress(crew: Crew?): p8.t_2<Crew> {
        return if (!ordersHistoryProvider.hasCrew(crew)) {
            crewsProvider.loadCrewDetails(crew)
        } else p8.t_2.q(crew)
    }

    /**
     * Builds a Crew from the response's source point and loads it from crewsProvider unless the
     * provider already has it cached.
     */
    private fun resolveCrewOrCreate(stateRequest: OrderForStateResponse): p8.t_2<Crew> {
        val crew = Crew(stateRequest.getSourcePoint())
        return if (!ordersHistoryProvider.hasCrew(crew)) {
            crewsProvider.loadCrew(Crew(stateRequest.getSourcePoint()))
        } else p8.t_2.q(crew)
    }

    /**
     * An address counts as empty only when it is null or has neither a title nor coordinates. A
     * title-less address with coordinates is not empty.
     */
    private fun isAddressEmpty(address: AddressData?): Boolean =
        address == null || (TextUtils.isEmpty(address.title) && !address.hasCoordinates())

    /**
     * Reads the repeat and order-limit flags from the getInstance() singletons rather than the
     * injected providers. It needs both flags plus at least one non-empty departure or arrival
     * address.
     */
    private fun isFeedbackAvailable(): Boolean {
        val repeatEnabled = OrdersHistoryProvider.getInstance().isOrderRepeatEnabled()
        val canCreateOrder = OrderProvider.getInstance().canCreateOrder()
        val departure = ordersHistoryProvider.currentItem?.getDepartureAddress() ?: AddressData()
        val arrival = ordersHistoryProvider.currentItem?.getArrivalAddress() ?: AddressData()
        return repeatEnabled && canCreateOrder && (!isAddressEmpty(departure) || !isAddressEmpty(arrival))
    }

    /**
     * Binds the detail screen. The feedback action is passed only when orderHelper says feedback
     * can be left; otherwise null is passed. Nothing is bound if there is no current item.
     */
    private fun showOrderDetailView() {
        val showAdditionalFields = orderHelper.canLeaveFeedback(ordersHistoryProvider.currentItem, canRepeat)
        val feedbackAction = if (showAdditionalFields) createFeedbackAction() else null
        ordersHistoryProvider.currentItem?.let { item ->
            view.bindOrderDetail(
                item, createTitleAction(), createCommentErrorAction(),
                showAdditionalFields, isFeedbackAvailable(), feedbackAction,
                createPhotoClickListener(), createCancelAction(), createMenuAction(),
                createBackNavigationAction(), !canRepeat
            )
        }
    }

    /**
     * The log helpers below each send one named analytics event with an empty Bundle. Some of them
     * send it only when a condition on the current feedback holds.
     */
    private fun logAbortedOrdersSelected() {
        analyticsProvider.logEvent("on_aborted_orders_selected", Bundle())
    }

    private fun logAddDriverToBlackList() {
        analyticsProvider.logEvent("on_add_driver_to_black_list", Bundle())
    }

    private fun logAddDriverToFavorite() {
        analyticsProvider.logEvent("on_add_driver_to_favorite", Bundle())
    }

    private fun logAddPhoto() {
        analyticsProvider.logEvent("on_add_photo", Bundle())
    }

    /**
     * Logged only when a preliminary order exists and its options list is non-empty.
     */
    private fun logFeedbackChange() {
        val feedback = orderProvider.getPreliminaryOrder() ?: return
        val changes = feedback.getOptions() ?: return
        if (changes.isNotEmpty()) {
            analyticsProvider.logEvent("on_feedback_change", Bundle())
        }
    }

    private fun logFeedbackComment() {
        val comment = view.getCommentValue() ?: ""
        if (comment.isNotEmpty()) {
            analyticsProvider.logEvent("on_feedback_comment", Bundle())
        }
    }

    private fun logOrdersHistoryArrival() {
        analyticsProvider.logEvent("on_orders_history_arrival", Bundle())
    }

    private fun logOrdersHistoryDeparture() {
        analyticsProvider.logEvent("on_orders_history_departure", Bundle())
    }

    private fun logOrdersHistoryDetail() {
        analyticsProvider.logEvent("on_orders_history_detail", Bundle())
    }

    private fun logOrdersHistoryMenu() {
        analyticsProvider.logEvent("on_orders_history_menu", Bundle())
    }

    private fun logOrdersHistoryRemove() {
        analyticsProvider.logEvent("on_orders_history_remove", Bundle())
    }

    private fun logOrdersHistoryRepeat() {
        analyticsProvider.logEvent("on_orders_history_repeat", Bundle())
    }

    private fun logOrdersHistoryReverse() {
        analyticsProvider.logEvent("on_orders_history_reverse", Bundle())
    }

    /**
     * A rating of 0 or lower counts as unchanged and is not logged.
     */
    private fun logRatingChange() {
        if (view.getRatingValue() > 0) {
            analyticsProvider.logEvent("on_rating_change", Bundle())
        }
    }

    /**
     * Uses the cached history when it has items. An empty cache, including a history that came
     * back empty, triggers a new load each time the list is drawn.
     */
    private fun refreshOrdersList() {
        if (historyItems.isEmpty()) loadOrdersList() else showOrdersListView()
    }

    /**
     * The chat, map, track and comment views below all bind the current item and draw nothing when
     * no item is selected.
     */
    private fun showChatView() {
        val selectedOrder = ordersHistoryProvider.currentItem
        if (selectedOrder != null) {
            view.bindChat(selectedOrder)
        }
    }

    private fun showChatMap() {
        val selectedOrder = ordersHistoryProvider.currentItem
        if (selectedOrder != null) {
            view.bindChatMap(selectedOrder)
        }
    }

    private fun showCommentEditor() {
        val selectedOrder = ordersHistoryProvider.currentItem
        if (selectedOrder != null) {
            view.bindComment(selectedOrder)
            listener?.onShowKeyboard(view.getCommentField())
        }
    }

    private fun showTrackView() {
        val selectedOrder = ordersHistoryProvider.currentItem
        if (selectedOrder != null) {
            view.bindTrack(selectedOrder)
        }
    }

    /**
     * Binds the feedback form with its comment, save, add-photo and photo-tap actions, then asks
     * the host to hide the keyboard for the comment field.
     */
    private fun showFeedbackView() {
        val selectedOrder = ordersHistoryProvider.currentItem
        if (selectedOrder != null) {
            view.bindFeedback(
                selectedOrder,
                createCommentAction(),
                createOrderFeedbackAction(),
                createAddPhotoAction(),
                createPhotoSelectionHandler()
            )
            listener?.onHideKeyboard(view.getCommentField())
        }
    }

    private fun getOrderTitle(): String = orderHelper.getSubtitle(ordersHistoryProvider.currentItem)

    /**
     * Always false when favourites are disabled. Otherwise, a move between favourite and usual in
     * either direction counts as a change, and so does any blacklist choice. For example,
     * favourite to favourite is false and usual to black is true.
     */
    private fun isFavoriteStateChanged(): Boolean {
        if (!crewsProvider.isFavoritesEnabled()) return false
        val previousKind = ordersHistoryProvider.currentItem?.assignedCrew?.listType
        return (previousKind == "favourite" && view.getFavoriteKind() == "usual") ||
               (previousKind == "usual" && view.getFavoriteKind() == "favourite") ||
               (view.getFavoriteKind() == "black")
    }

    /**
     * Save button flow. Unchanged feedback simply returns to the detail. A low rating may require
     * a comment. Edit mode only uploads pending photos. Favourites may ask a confirmation first.
     * Every other case submits.
     */
    private fun onSaveFeedbackClicked() {
        if (!hasUnsavedFeedback()) {
            setScreen(OrdersHistoryScreen.ORDER_DETAIL)
            hideKeyboard()
            return
        }
        val rating = view.getRatingValue()
        // Ratings 1, 2 and 3 need a comment when the server requires one. A rating of 4 or 0 skips
        // the check.
        if (rating in 1..3 && OrderProvider.getInstance().isCommentRequired()) {
            if (TextUtils.isEmpty(view.getCommentValue())) {
                listener?.showCommentRequired()
                return
            }
        }
        if (editMode) {
            if (photoHelper.hasPendingPhotos(photoPaths)) {
                sendFeedbackPhotos()
                return
            }
            photoPaths.clear()
            listener?.hideProgress()
            selectOrder(view.getEditedHistoryItem())
            setScreen(OrdersHistoryScreen.ORDER_DETAIL)
            hideKeyboard()
            return
        }
        val favoriteKind = view.getFavoriteKind()
        if (crewsProvider.isFavoritesEnabled() && favoriteKind == "favourite") {
            // The cast requires the presenter to be built with an AppCompatActivity context; any
            // other Context throws a ClassCastException here.
            val activity = context as AppCompatActivity
            AlertDialog.Builder(activity)
                .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                .setPositiveButton(R.string.app_yes) { dialog, _ ->
                    view.setFavoriteKind("favourite")
                    dialog.dismiss()
                    submitFeedback()
                }
                .setNegativeButton(R.string.app_no) { dialog, _ ->
                    if ("black" != view.getFavoriteKind()) {
                        // Declining keeps a blacklist choice and otherwise downgrades the driver
                        // to usual before submitting.
                        view.setFavoriteKind("usual")
                    }
                    dialog.dismiss()
                    submitFeedback()
                }
                .create()
                .show()
        } else {
            submitFeedback()
        }
    }

    /**
     * Opens a photo already saved locally. Otherwise it fetches the photo's address from
     * orderProvider and saves the image before opening it. photoIndex here is 1-based.
     */
    private fun loadPhotoForItem(orderItem: OrdersHistoryItem, photoIndex: Int) {
        view.hideKeyboard()
        val savedPhotoPath = ordersHistoryProvider.getSavedPhotoPath(orderItem, photoIndex)
        if (!savedPhotoPath.isNullOrEmpty()) {
            listener?.openMediaViewer(savedPhotoPath, false, null)
        } else {
            view.setButtonsEnabled(true, true)
            orderProvider.loadStatusText(orderItem.getOrderId(), photoIndex)
                .D(Schedulers.io()).u(AndroidSchedulers.mainThread())
                .B({ photoName ->
                    showPhoto(photoName, orderItem, photoIndex)
                }, { ex ->
                    showPhotoError(ex, orderItem, photoIndex)
                })
                .let { disposables.a(it) }
        }
    }

    /**
     * Decodes the image from the returned address through mediaContentProvider, stores it for this
     * item and slot, and opens the stored copy. An empty address shows the photo-load error.
     */
    private fun showPhoto(photoUrl: String?, item: OrdersHistoryItem, photoIndex: Int) {
        view.setButtonsEnabled(false, false)
        if (!photoUrl.isNullOrEmpty()) {
            view.hideKeyboard()
            val bitmap = mediaContentProvider.loadBitmap(photoUrl)
            if (bitmap != null) {
                val savedPath = ordersHistoryProvider.savePhoto(bitmap, item, photoIndex)
                if (!savedPath.isNullOrEmpty()) {
                    listener?.openMediaViewer(savedPath, false, null)
                }
            }
        } else {
            view.showSnackbar(context.getString(R.string.orders_history_feedback_photo_load_error))
        }
    }

    /**
     * Tab choice 0 or 1; choosing 1 also logs the aborted-orders event. Other values leave
     * stateFilter unchanged but still redraw the list after 100 ms, with the same looper
     * requirement as the period filter.
     */
    private fun createStateFilterListener(): (Int) -> Unit {
        return { filterIndex ->
            if (filterIndex in 0..1) {
                when (filterIndex) {
                    0 -> stateFilter = 0
                    1 -> {
                        stateFilter = 1
                        logAbortedOrdersSelected()
                    }
                }
            }
            Handler(Looper.myLooper()!!).postDelayed({
                showOrdersListView()
            }, 100)
        }
    }

    /**
     * End of loadOrderDetail. The crew argument is not used; only the current item's loaded flag
     * decides between binding the detail and offering a retry.
     */
    private fun handleCrewSelected(selectedCrew: Crew?) {
        view.setButtonsEnabled(false, false)
        val selected = ordersHistoryProvider.currentItem
        if (selected != null && selected.isDetailsLoaded()) {
            showOrderDetailView()
            return
        }
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { loadOrderDetail() }
    }

    /**
     * Failure of the removal chain; retrying runs the whole removal again for the same item.
     */
    private fun handleRemoveError(error: Throwable, item: OrdersHistoryItem) {
        view.setButtonsEnabled(false, false)
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { selectOrderAndLoad(item) }
        loggingProvider.report(error)
    }

    /**
     * Returns a separate list, so callers keep their own snapshot of the cached image paths. A
     * missing list gives an empty one.
     */
    private fun copyPhotoPaths(): List<String> {
        val paths = mediaContentProvider.getImagePaths()
        if (paths != null) {
            val copy = ArrayList<String>()
            copy.addAll(paths)
            return copy
        }
        return emptyList()
    }

    /**
     * A false result from the server leaves the item in place and offers a retry. A true result
     * removes it and returns to the list.
     */
    private fun handleRemoveResult(success: Boolean, item: OrdersHistoryItem) {
        view.setButtonsEnabled(false, false)
        if (success) {
            removeFromHistory(item)
            setScreen(OrdersHistoryScreen.ORDERS_LIST)
            hideKeyboard()
        } else {
            view.showSnackbar(
                context.getString(R.string.family_payments_data_load_failure_msg),
                context.getString(R.string.chat_msg_send_error_repeat)
            ) { selectOrderAndLoad(item) }
        }
    }

    /**
     * The item is removed from the provider's list, the local cache and the provider's cache, and
     * then historyItems is rebuilt from the provider's list. When the provider has no list,
     * historyItems is left untouched.
     */
    private fun removeFromHistory(item: OrdersHistoryItem) {
        val orders = ordersHistoryProvider.getOrders()
        if (orders != null) {
            if (orderHelper.indexOf(item, orders) != -1) {
                orders.remove(item)
                historyItems.remove(item)
                ordersHistoryProvider.evictItem(item)
            } else if (orders.isEmpty()) {
                ordersHistoryProvider.replaceOrders(ArrayList())
            }
            historyItems.clear()
            historyItems.addAll(orders)
        }
    }

    /**
     * Retrying reruns the lighter loadOrderDetail, not the full selectOrder reload.
     */
    private fun handleDetailLoadError(error: Throwable) {
        view.setButtonsEnabled(false, false)
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { loadOrderDetail() }
        loggingProvider.report(error)
    }

    /**
     * Lighter detail load than selectOrder: no stored copy is deleted, the route is rebuilt only
     * when missing (isReloaded false), and the cached crew is not evicted. Each step rereads
     * currentItem with !!, so a selection must exist throughout.
     */
    private fun loadOrderDetail() {
        view.setButtonsEnabled(true, true)
        view.hideKeyboard()
        val orderDetails = ordersHistoryProvider.currentItem
        val call = ordersHistoryProvider.loadOrderState(orderDetails)
            .D(Schedulers.io()).u(Schedulers.io())
            .l(this::handleOrderState)
            .l { order: OrderForStateResponse ->
                loadOrderIfEmpty(order, ordersHistoryProvider.currentItem!!)
            }
            .l { order: OrderForStateResponse ->
                resolveOrderState(order, ordersHistoryProvider.currentItem!!, false)
            }
            .l { order: OrderForStateResponse ->
                ordersHistoryProvider.applyOrderState(order, ordersHistoryProvider.currentItem!!)
            }
            .h {
                // Only the item is refreshed here; the item and crew eviction done in selectOrder
                // is not repeated.
                ordersHistoryProvider.refreshItem(ordersHistoryProvider.currentItem!!)
            }
            .l { order: OrderForStateResponse ->
                resolveCrewOrCreate(order)
            }
            .l { crew ->
                resolveCrewAddress(crew)
            }
            .h { crew ->
                ordersHistoryProvider.putCrew(crew)
            }
            .u(AndroidSchedulers.mainThread())
        call.B({ crew ->
            handleCrewSelected(crew)
        }, { error ->
            handleDetailLoadError(error)
        }).let { disposables.a(it) }
    }

    /**
     * Runs on the rating request's result. On success it enters edit mode, marks the feedback as
     * sent and uploads every cached image path through copyPhotoToCache. On failure it returns
     * p8.f_2.A with an Exception carrying "feedback_error".
     */
    private fun handleFeedbackResult(success: Boolean): fd.a_2<out List<String>> {
        if (success) {
            editMode = true
            // Posted to the main looper so the view is updated on the main thread wherever this
            // step runs.
            Handler(Looper.getMainLooper()).post { view.setFeedbackWasSent(true) }
            return p8.f_2.P(mediaContentProvider.getImagePaths())
                .q0(Schedulers.io())
                .V { path: String -> copyPhotoToCache(path) }
                .w0()
                .E()
        }
        return p8.f_2.A(Exception("feedback_error"))
    }

    /**
     * The uploaded paths are not used. Success clears the upload record and reloads the edited
     * item so the detail shows the saved feedback.
     */
    private fun onFeedbackSubmitted(items: List<String>) {
        photoPaths.clear()
        listener?.hideProgress()
        selectOrder(view.getEditedHistoryItem())
        setScreen(OrdersHistoryScreen.ORDER_DETAIL)
        hideKeyboard()
    }

    /**
     * photoPaths is kept on failure so the view can show which photos were part of the failed
     * upload.
     */
    private fun onFeedbackFailed(error: Throwable) {
        listener?.hideProgress()
        loggingProvider.report(error)
        listener?.onFeedbackError()
        view.showPhotoUploadError(photoPaths)
    }

    /**
     * Any selected crew type is reset before leaving. The host then returns to the active order
     * when one existed before the draft was filled, and closes the history otherwise.
     */
    private fun finishEditing(replaceMode: Boolean) {
        if (crewTypesProvider.hasSelectedCrewType()) {
            crewTypesProvider.resetSelectedCrewType()
        }
        if (replaceMode) listener?.closeToActiveOrder() else listener?.closeHistory()
    }

    /**
     * Despite its name, this removes the order: it logs the remove event, deletes the order on the
     * server, then deletes its stored copy and crew. The server's result goes to
     * handleRemoveResult.
     */
    private fun selectOrderAndLoad(item: OrdersHistoryItem) {
        view.hideKeyboard()
        view.setButtonsEnabled(true, true)
        logOrdersHistoryRemove()
        val removal = ordersHistoryProvider.removeOrder(item)
            .D(Schedulers.io())
            .g(ordersHistoryProvider.deleteStoredItem(item))
            .l { _: Boolean -> ordersHistoryProvider.deleteStoredCrew(item.getAssignedCrew()) }
            .u(AndroidSchedulers.mainThread())
        removal.B({ removed -> handleRemoveResult(removed, item) }, { error -> handleRemoveError(error, item) })
            .let { disposables.a(it) }
    }

    /**
     * Entering the detail drops any preliminary feedback order. An item whose details are not yet
     * loaded is fetched first; a loaded one is bound at once and logged.
     */
    private fun showOrderDetail() {
        if (ordersHistoryProvider.currentItem != null) {
            orderProvider.clearPreliminaryOrder()
            val selectedOrder = ordersHistoryProvider.currentItem!!
            if (!selectedOrder.isDetailsLoaded()) {
                loadOrderDetail()
            } else {
                showOrderDetailView()
                logOrdersHistoryDetail()
            }
        }
    }

    /**
     * Returns what sorter.filter gives for the current sortMode and the chosen tab, computed from
     * the local history cache.
     */
    private fun filterHistory(isActive: Boolean): ArrayList<OrdersHistoryItem> =
            sorter.filter(sortMode, isActive, historyItems)

    /**
     * Save action of the feedback form.
     */
    private fun createOrderFeedbackAction(): () -> Unit = {
        onSaveFeedbackClicked()
    }

    /**
     * Taps on a photo slot are ignored unless the current item has feedback, the index is within
     * its photo list and that photo is available.
     */
    private fun createPhotoClickListener(): (Int) -> Unit {
        return { photoIndex ->
            val selectedOrder = ordersHistoryProvider.currentItem
            if (selectedOrder != null) {
                val feedback = selectedOrder.getFeedback()
                if (feedback != null) {
                    val photos = feedback.getPhotos()
                    if (photos != null && photoIndex in photos.indices) {
                        val targetPhoto = photos[photoIndex]
                        if (targetPhoto != null && targetPhoto.isAvailable()) {
                            // Slots are sent 1-based: tapping the first photo (index 0) loads
                            // photo 1.
                            val displayIndex = photoIndex + 1
                            loadPhotoForItem(selectedOrder, displayIndex)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the media viewer to pick a new photo, passing in edit mode a copy of the already
     * cached paths to the callback. The add-photo event is logged.
     */
    private fun createAddPhotoAction(): () -> Unit = {
        val cachedPaths: List<String> = if (editMode) copyPhotoPaths() else emptyList()
        val callback = AddPhotoCallback(this, cachedPaths)
        listener?.openMediaViewer(null, true, callback)
        logAddPhoto()
    }

    /**
     * Chat view callbacks. Only source selection changes the screen; refresh and paging only
     * switch the view's buttons state.
     */
    private fun createChatListener(): ChatView.ChatListener {
        return object : ChatView.ChatListener {
            /**
             * The map type argument is not used; any selection opens the chat map for the current
             * item.
             */
            override fun onSourceSelected(type: MapScreenType) {
                setScreen(OrdersHistoryScreen.ORDER_CHAT_MAP)
                hideKeyboard()
            }

            override fun onRefreshNeeded() {
                view.setButtonsEnabled(false, false)
            }

            override fun onMessagesUpdated() {}

            /**
             * Returning false tells the chat view that the presenter did not handle the error.
             */
            override fun onErrorHandled(error: Throwable): Boolean = false

            override fun onHistoryPageNeeded() {
                view.setButtonsEnabled(true, false)
            }

            override fun onAttached() {}

            override fun onDetached() {}
        }
    }

    /**
     * Photo load failure. It is reported, and the retry repeats the load for the same item and
     * 1-based slot.
     */
    private fun showPhotoError(failure: Throwable, item: OrdersHistoryItem, photoIndex: Int) {
        view.setButtonsEnabled(false, false)
        loggingProvider.report(failure)
        view.showSnackbar(
            context.getString(R.string.orders_history_feedback_photo_load_error),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { loadPhotoForItem(item, photoIndex) }
    }

    /**
     * Despite its name, this only starts a time sync on the io scheduler. Success is ignored and
     * errors go to loggingProvider.report.
     */
    private fun loadOrdersHistory() {
        timeProvider.syncTime().F().y(Schedulers.io())
            .q(Schedulers.io())
            .v({ }, loggingProvider::report)
            .let { disposables.a(it) }
    }

    /**
     * Called from init, so calling it again repeats the injection into this presenter.
     */
    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectOrdersHistoryPresenter(this)
    }

    /**
     * Draws the screen set before the start: the list loads the orders, the detail its order.
     */
    override fun start() {
        // The initial draw goes through the same dispatcher as every later screen change.
        hideKeyboard()
    }

}
