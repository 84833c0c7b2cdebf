/*
 * Hosts the orders history screen and moves between its list, detail, track, chat, chat map,
 * feedback and comment screens by setting the presenter's screen. The static start entry puts a
 * start-mode flag in the intent and keeps the finish callback in the companion. In start mode the
 * activity opens on the order detail, and back navigation changes. The activity is the presenter's
 * history listener, so the presenter calls back into it to show progress, dialogs or the media
 * viewer, or to close. Each stored finish callback runs at most once, because
 * executeFinishCallback clears it after calling it.
 */
package ru.zenrenix.taxophone.ui.orders_history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import mvp.BackCallback
import ru.zenrenix.taxophone.view.activities.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import com.bumptech.glide.b_2 as Glide
import app.di2.OrdersHistoryActivityComponent
import base.BaseDialogFragment
import app.dialogs2.CancelOrderErrorDialog
import app.dialogs.NegativeFeedbackDialog
import app.dralato.OrdersHistoryView as OrdersHistoryPresenter
import app.dralato.OrdersHistoryScreen
import app.dralato.OrdersHistoryScreen.ORDERS_LIST
import app.dralato.OrdersHistoryScreen.ORDER_CHAT
import app.dralato.OrdersHistoryScreen.ORDER_CHAT_MAP
import app.dralato.OrdersHistoryScreen.ORDER_COMMENT
import app.dralato.OrdersHistoryScreen.ORDER_DETAIL
import app.dralato.OrdersHistoryScreen.ORDER_FEEDBACK
import app.dralato.OrdersHistoryScreen.ORDER_TRACK
import app.dralato.OrdersListView as OrdersHistoryView
import javax.inject.Inject
import app.di3.OrdersHistoryModule
import ui.orderhistory.options.OrdersHistoryOptionsDialog
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.Screen

class OrdersHistoryActivity :
    BaseActivity(),
    BackCallback,
    OrdersHistoryPresenter.OrdersHistoryViewListener {
    @Inject lateinit var presenter: OrdersHistoryPresenter

    @Inject lateinit var view: OrdersHistoryView

    @BindView(R.id.top_bar_view) lateinit var topBarView: TopBarView

    @BindView(R.id.feedback_background) lateinit var feedbackBackground: View

    @BindView(R.id.feedback_send_title) lateinit var feedbackSendTitle: TextView

    @BindView(R.id.feedback_send_msg) lateinit var feedbackSendMsg: TextView

    @BindView(R.id.feedback_send_bar) lateinit var feedbackSendBar: ProgressBar

    @BindView(R.id.container) lateinit var container: ViewGroup

    /**
     * Set from the intent extra in onCreate. When true, the first screen is ORDER_DETAIL instead
     * of ORDERS_LIST, and the value is also passed to presenter.setEnabled.
     */
    private var startMode = false

    /**
     * The order of steps matters. The layout must be set before ButterKnife binds the views.
     * Injection must run before presenter or view is used, or the lateinit access throws. The
     * screen, view and top bar are set before reloadOrders and start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders_history)
        startMode = readStartMode()
        ButterKnife.bind(this)
        initDependencies()
        // The injected list view is cast to View, so it must be a View subclass or this throws
        // ClassCastException.
        setViewInContainerById(container.id, view as View)
        presenter.setHistoryListener(this)
        presenter.setEnabled(startMode)
        presenter.setScreen(if (startMode) OrdersHistoryScreen.ORDER_DETAIL else OrdersHistoryScreen.ORDERS_LIST)
        presenter.attachView(view)
        presenter.setTopBar(topBarView, this)
        presenter.reloadOrders()
        presenter.start()
    }

    private fun readStartMode(): Boolean {
        // A missing intent, missing extras or missing key all give false, because the nullable
        // result is compared with true.
        return intent?.extras?.getBoolean(START_MODE) == true
    }

    /**
     * The component is built with a module that receives this activity, and inject fills the
     * presenter and view fields.
     */
    private fun initDependencies() {
        val component = OrdersHistoryActivityComponent
            .builder()
            .setModule(OrdersHistoryModule(this))
            .build()

        component.inject(this)
    }

    override fun onResume() {
        super.onResume()
        // Navigation analytics are sent on every resume, not only on first creation.
        openHistoryScreen()
        // Monitoring is started here and stopped in onPause, so network callbacks only arrive
        // while the activity is in the foreground.
        startNetworkMonitoring()
    }

    override fun onDestroy() {
        // Dialogs are dismissed and the Glide call is made only when the activity was not opened
        // in start mode.
        if (!startMode) {
            presenter.dismissDialogs()
            Glide.d(this).c()
        }
        super.onDestroy()
    }

    override fun onNetworkRestored() {
        // The visibility check keeps a repeated callback from hiding or showing the inactive view
        // twice.
        if (isInactiveViewShown()) hideInactiveView()
    }

    override fun onNetworkLost() {
        if (!isInactiveViewShown()) showInactiveView()
    }

    override fun onPause() {
        stopNetworkMonitoring()
        super.onPause()
    }

    /**
     * In normal mode, back from ORDER_CHAT_MAP goes to ORDER_CHAT, then to ORDER_DETAIL, then to
     * ORDERS_LIST, and the next back leaves the activity and runs the finish callback. In start
     * mode, every detail sub-screen returns straight to ORDER_DETAIL, and back from any other
     * screen leaves the activity.
     */
    override fun onBackPressed() {
        if (startMode) {
            when (presenter.screen) {
                // This empty branch falls through to backToOrderDetail after the when.
                ORDER_FEEDBACK, ORDER_COMMENT, ORDER_CHAT_MAP, ORDER_CHAT,
                ORDER_TRACK -> {
                }

                else -> {
                    super.onBackPressed()
                    executeFinishCallback()
                    return
                }
            }
            backToOrderDetail()
        } else {
            when (presenter.screen) {
                // Returns early because closeFeedback already hides the keyboard itself.
                ORDER_FEEDBACK -> {
                    closeFeedback()
                    return
                }
                ORDER_TRACK, ORDER_CHAT -> backToOrderDetail()
                ORDER_CHAT_MAP -> backToOrderChat()
                ORDER_COMMENT -> backToFeedback()
                ORDERS_LIST -> {
                    super.onBackPressed()
                    executeFinishCallback()
                    return
                }

                ORDER_DETAIL -> backToOrdersList()
                else -> return
            }
        }

        // Reached only after an in-activity screen change, so the keyboard is hidden after every
        // step back that stays in the activity.
        presenter.hideKeyboard()
    }

    private fun backToFeedback() {
        presenter.setScreen(ORDER_FEEDBACK)
    }

    private fun backToOrderDetail() {
        presenter.setScreen(ORDER_DETAIL)
    }

    private fun backToOrderChat() {
        presenter.setScreen(ORDER_CHAT)
    }

    /**
     * Returns to the detail screen and then asks the presenter to show the order chat.
     */
    private fun closeFeedback() {
        presenter.setScreen(ORDER_DETAIL)
        presenter.hideKeyboard()
        presenter.showOrderChat()
    }

    private fun backToOrdersList() {
        presenter.setScreen(ORDERS_LIST)
    }

    override fun onShowKeyboard(editText: View) {
        // Scrolls to the focused field 500 ms later on the main looper instead of scrolling at
        // once.
        Handler(Looper.getMainLooper())
            .postDelayed({
                scrollToFocusedView(editText)
            }, 500L)
    }

    private fun openHistoryScreen() {
        presenter.analytics.navigate(this, Screen.ORDERS_HISTORY, OrdersHistoryActivity::class.java, Bundle())
    }

    override fun onHideKeyboard(editText: View) {
        restoreScroll(editText)
    }

    override fun showProgress() {
        feedbackBackground.setVisibility(View.VISIBLE)
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.setVisibility(View.VISIBLE)
        feedbackSendTitle.setVisibility(View.VISIBLE)
        feedbackSendMsg.setVisibility(View.VISIBLE)
    }

    override fun closeHistory() {
        executeFinishCallback()
        finish()
    }

    override fun openOrderMenu(order: OrdersHistoryItem?) {
        // A null order shows nothing, because the chain ends before show is called.
        order
            ?.let { ordersHistoryItem ->
                OrdersHistoryOptionsDialog()
                    .apply {
                        setOrder(ordersHistoryItem)
                        // Options chosen in the dialog are sent to the presenter's
                        // historyFilterSource.
                        setListener(presenter.historyFilterSource)
                    }
            }?.show(supportFragmentManager, ORDER_HISTORY_OPTIONS_DIALOG_TAG)
    }

    override fun call() {
        onBackPressed()
    }

    override fun showCommentRequired() {
        // Choosing to comment in the dialog switches to ORDER_COMMENT and hides the keyboard.
        NegativeFeedbackDialog { openOrderComment() }
            .showDialog(supportFragmentManager, NEGATIVE_FEEDBACK_COMMENT_DIALOG_TAG)
    }

    override fun openMediaViewer(imageUrl: String?, isVideo: Boolean, finishCallback: FinishCallback?) {
        // Only the finish callback and the image URL are forwarded to MediaViewerActivity.
        MediaViewerActivity.openMediaViewer(this, finishCallback, imageUrl)
    }

    override fun hideProgress() {
        feedbackBackground.setVisibility(View.GONE)
        feedbackSendBar.setVisibility(View.GONE)
        feedbackSendTitle.setVisibility(View.GONE)
        feedbackSendMsg.setVisibility(View.GONE)
    }

    override fun onFeedbackError() {
        val errorCancelDialog = CancelOrderErrorDialog()
        // Not cancelable, so the dialog closes only through its listener. Both choices dismiss
        // every BaseDialogFragment, and repeat also scrolls the presenter to the top.
        errorCancelDialog.setCancelable(false)
        errorCancelDialog.setListener(object : CancelOrderErrorDialog.Listener {
            override fun onDismissError() {
                BaseDialogFragment.dismissAll(supportFragmentManager)
            }

            override fun onRepeat() {
                presenter.scrollToTop()
                BaseDialogFragment.dismissAll(supportFragmentManager)
            }
        })
        errorCancelDialog.showDialog(supportFragmentManager, FEEDBACK_ERROR_DIALOG_TAG)
    }

    override fun closeToActiveOrder() {
        // The callback runs before MainActivity starts and before this activity finishes.
        executeFinishCallback()
        MainActivity.start2(this)
        finish()
    }

    /**
     * Restates execute from BaseOrderActivity.Callback, so the same object can be passed to start
     * and to the media viewer.
     */
    interface FinishCallback : BaseOrderActivity.Callback {
        override fun execute()
    }

    private fun executeFinishCallback() {
        // Clearing the field after the call keeps a later back press or close from running the
        // callback a second time.
        finishCallback?.execute()
        finishCallback = null
    }

    private fun openOrderComment() {
        presenter.setScreen(ORDER_COMMENT)
        presenter.hideKeyboard()
    }

    private fun scrollToFocusedView(editText: View) {
        scrollToView(editText)
    }

    companion object {
        /**
         * Intent extra key written by start and read by readStartMode.
         */
        private const val START_MODE = "START_MODE"
        private const val ORDER_HISTORY_OPTIONS_DIALOG_TAG = "ORDER_HISTORY_OPTIONS_DIALOG_TAG"
        private const val NEGATIVE_FEEDBACK_COMMENT_DIALOG_TAG = "NEGATIVE_FEEDBACK_COMMENT_DIALOG_TAG"
        private const val FEEDBACK_ERROR_DIALOG_TAG = "FEEDBACK_ERROR_DIALOG_TAG"

        // Held statically so it survives until the started activity finishes
        private var finishCallback: FinishCallback? = null

        /**
         * A null context does nothing and leaves any earlier callback in place. Otherwise the
         * callback is stored before the activity is launched, and a second call replaces the first
         * callback even if it never ran.
         */
        @JvmStatic
        fun start(
            context: Context?,
            startMode: Boolean,
            finishCallback: FinishCallback?,
        ) {
            if (context != null) {
                val ordersHistoryIntent = Intent(context, OrdersHistoryActivity::class.java).apply {
                    putExtra(START_MODE, startMode)
                }
                this.finishCallback = finishCallback
                context.startActivity(ordersHistoryIntent)
            }
        }
    }
}
