/*
 * Implements OrdersListView by forwarding each call to one of its child screens: the list, track,
 * chat, chat map, feedback form, comment editor and detail view. show() puts a child into the
 * content container and hides the empty text, and each bind method first hands its child the order
 * and callbacks and then shows it. The feedback form and the comment editor share the selected
 * item, and the favourite kind, rating and comment are read back from them. A progress bar, and a
 * top bar given later through setTopBar, complete the screen.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.dralato.OrdersListView
import callbacks.Callback0
import callbacks.Callback1
import com.google.android.material.snackbar.Snackbar
import mvp.BackCallback
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView

/**
 * The orders history screen's content: the list of past orders, an order's track, chat, chat map,
 * feedback form and comment, one at a time, with the top bar's title and a progress bar over them.
 */
class OrdersHistoryContentView(context: Context) : BaseOverScrollView(context), OrdersListView {
    private val listView = OrdersHistoryListView(context)
    private val trackView = OrdersHistoryTrackView(context)
    private val chatView = OrdersHistoryChatView(context)
    private val chatMapView = OrdersHistoryChatMapView(context)
    private val feedbackView = OrdersHistoryFeedbackView(context)
    private val commentView = OrdersHistoryCommentView(context)
    /**
     * Built on first use, which is the first bindOrderDetail call; the other children exist from
     * construction.
     */
    private val detailView by lazy { OrdersHistoryDetailView(context) }
    private val progressBar: ProgressBar
    private val emptyView: TextView
    /**
     * Null until setTopBar, so setTitle does nothing before that call.
     */
    private var topBarView: TopBarView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.orders_history_content_view, this, true)
        progressBar = findViewById(R.id.orders_history_progress)
        emptyView = findViewById(R.id.orders_history_empty)
    }

    /**
     * Nothing to do here, because each child is filled when its bind method runs.
     */
    override fun onContentReady() {}

    /**
     * Every switch hides the empty text, and showEmptyOrders shows it again afterwards.
     */
    private fun show(view: View) {
        emptyView.visibility = GONE
        // A child that is already in the container is not added again, so showing the same view
        // twice keeps its state.
        if (!containsChildView(R.id.orders_history_content, view)) {
            showInContainer(R.id.orders_history_content, view)
        }
    }

    /**
     * The favourite kind, the rating and the edited item are kept by the feedback form, so they
     * reflect the order it was last bound to.
     */
    override fun getFavoriteKind(): String = feedbackView.favoriteKind

    override fun setFavoriteKind(kind: String) {
        feedbackView.favoriteKind = kind
    }

    override fun getCommentValue(): String? = commentView.comment

    override fun getEditedHistoryItem(): OrdersHistoryItem? = feedbackView.historyItem

    override fun setFeedbackWasSent(flag: Boolean) {
        feedbackView.feedbackWasSent = flag
    }

    override fun getRatingValue(): Int = feedbackView.ratingValue

    /**
     * Marks the family filter's chip.
     */
    override fun selectPeriodFilter(i: Int) {
        listView.setSelectedFilter(i)
    }

    override fun setupStateFilterTabs(callback1: Callback1<in Int, Unit>) {
        listView.setupStateFilterTabs { callback1.invoke(it) }
    }

    /**
     * Pulling the list down runs the callback.
     */
    override fun setListView(callback0: Callback0<Unit>) {
        // Each call replaces the listener, so only the latest callback runs on refresh.
        listView.listener = object : OrdersHistoryListView.RefreshListener {
            override fun onRefresh() {
                callback0.invoke()
            }
        }
    }

    override fun showSnackbar(message: String, actionText: String?, callback0: Callback0<Unit>?) {
        val snackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG)
        // The action appears only with a non-empty text and a callback. showSnackbar(message)
        // passes neither, so it shows plain text.
        if (!actionText.isNullOrEmpty() && callback0 != null) {
            snackbar.setAction(actionText) { callback0.invoke() }
        }
        snackbar.show()
    }

    override fun showSnackbar(message: String) {
        showSnackbar(message, null, null)
    }

    /**
     * Only the pull-to-refresh spinner stops here; the progress bar is left to setButtonsEnabled.
     */
    override fun hideLoading() {
        listView.swipeRefreshLayout.isRefreshing = false
    }

    override fun setupOrdersAdapter(callback1: Callback1<in Int, Unit>) {
        listView.setupOrdersAdapter { callback1.invoke(it) }
    }

    override fun clearOrders() {
        // The list is emptied without switching views or showing the empty text.
        listView.setOrdersListContent(emptyList())
    }

    /**
     * loading shows the progress bar; blocking also keeps the content from taps.
     */
    override fun setButtonsEnabled(loading: Boolean, blocking: Boolean) {
        progressBar.visibility = if (loading) VISIBLE else GONE
        progressBar.isClickable = blocking
    }

    override fun showEmptyOrders() {
        // Order matters here: show hides the empty text, so the text is made visible only after
        // show.
        listView.setOrdersListContent(emptyList())
        show(listView)
        emptyView.visibility = VISIBLE
    }

    override fun showOrders(items: ArrayList<OrdersHistoryItem>) {
        listView.setOrdersListContent(items)
        show(listView)
    }

    override fun bindChatMap(selectedItem: OrdersHistoryItem) {
        show(chatMapView)
    }

    override fun bindFeedback(
        selectedItem: OrdersHistoryItem, cb_1: Callback0<Unit>, cb_2: Callback0<Unit>, cb_3: Callback0<Unit>,
        cb_4: Callback1<in String, Unit>
    ) {
        // Back from the comment editor or the photos the feedback goes on as the user left it (its favourite choice too)
        val another = feedbackView.historyItem?.getOrderId() != selectedItem.getOrderId()
        // another compares the order id the form held before this assignment with the new one.
        // Example: when the user comes back to the same order, another is false and the closing
        // onContentReady call is skipped.
        feedbackView.historyItem = selectedItem
        feedbackView.setCommentClickHandler { cb_1.invoke() }
        feedbackView.setSendClickHandler { cb_2.invoke() }
        feedbackView.setAddPhotoLinkHandler { cb_3.invoke() }
        feedbackView.showImageClickHandler = { cb_4.invoke(it) }
        // The form and the comment editor hold the same item, so bindComment and this method work
        // on one order.
        commentView.historyItem = selectedItem
        // When the editor already has text, that text becomes the form's comment title.
        commentView.comment?.let { feedbackView.setCommentTitle(it) }
        show(feedbackView)
        if (another) feedbackView.onContentReady()
    }

    override fun bindChat(historyItem: OrdersHistoryItem) {
        chatView.historyItem = historyItem
        show(chatView)
    }

    /**
     * The top bar is kept for later setTitle calls, and its click runs backCallback.
     */
    override fun setTopBar(topBarView: TopBarView, backCallback: BackCallback, title: String) {
        this.topBarView = topBarView
        topBarView.setTitle(title)
        topBarView.setClickListener { backCallback.call() }
    }

    override fun setTitle(str: String, str2: String?) {
        // Example: setTitle("Orders", "") shows only the title, while a non-empty subtitle goes
        // through setTitleAndSubtitle.
        if (str2.isNullOrEmpty()) topBarView?.setTitle(str) else topBarView?.setTitleAndSubtitle(str, str2)
    }

    override fun setTitle(str: String) {
        setTitle(str, null)
    }

    override fun setChatListener(chatListener: ChatView.ChatListener) {
        chatView.setChatListener(chatListener)
    }

    override fun bindOrderDetail(
        currentOrderItem: OrdersHistoryItem, updateMenuCallback: Callback0<Unit>, cb_1: Callback0<Unit>,
        isCurrent: Boolean, isComplete: Boolean, cb_2: Callback0<Unit>?, cb_3: Callback1<in Int, Unit>,
        cb_4: Callback0<Unit>, cb_5: Callback0<Unit>, cb_6: Callback0<Unit>, isEditable: Boolean
    ) {
        // The map opens the track; the buttons repeat the order and open its menu; pulling down
        // reloads it. isCurrent shows the feedback prompt, isComplete the buttons.
        detailView.historyItem = currentOrderItem
        detailView.errorHandler = { cb_1.invoke() }
        detailView.setMapClickHandler { updateMenuCallback.invoke() }
        detailView.setButtonHandlers({ cb_4.invoke() }, { cb_5.invoke() })
        detailView.setRefreshLayout { cb_6.invoke() }
        detailView.setImageSelectHandler { cb_3.invoke(it) }
        // A null cb_2 passes a null handler; otherwise cb_2 is wrapped in a lambda.
        detailView.setAddRatingVisible(isCurrent, cb_2?.let { cb -> { cb.invoke() } })
        detailView.setOptionsVisible(isComplete)
        // Repeating the order is allowed only when the order is not editable.
        detailView.setCanRepeatOrder(!isEditable)
        // Any refresh spinner left from a pull-down is stopped before the view is shown.
        detailView.stopRefreshing()
        show(detailView)
        // Unlike the feedback form, the detail view is redrawn on every call, and its feedback is
        // refreshed after that.
        detailView.onContentReady()
        detailView.updateFeedback()
    }

    override fun showPhotoUploadError(list: List<String>) {
        // The plural form is chosen by the number of entries, and that number also fills the text.
        // Example: two failed photos pick the quantity-2 form with 2 filled in.
        showSnackbar(resources.getQuantityString(R.plurals.orders_history_feedback_photos_not_sent, list.size, list.size))
    }

    override fun hideKeyboard() {
        hideSoftKeyboard(this)
    }

    override fun setupPeriodFilter(flag: Boolean, cb_1: Callback1<in Int, Unit>) {
        listView.showFilterChips(flag) { cb_1.invoke(it) }
    }

    override fun getCommentField(): View = commentView.orderComment

    override fun onFeedbackShown() {
        feedbackView.updateSelectedFiles(null)
    }

    override fun bindTrack(selectedItem: OrdersHistoryItem) {
        show(trackView)
    }

    /**
     * The item is set before showing, so the editor opens on the selected order.
     */
    override fun bindComment(selectedItem: OrdersHistoryItem) {
        commentView.historyItem = selectedItem
        show(commentView)
    }
}
