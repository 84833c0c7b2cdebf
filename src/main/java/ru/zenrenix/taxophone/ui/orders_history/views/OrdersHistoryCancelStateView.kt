/*
 * Shows whether a past order was cancelled and why, based on the historyItem a caller assigns
 * before onContentReady runs. The constructor only inflates and binds the layout. All visibility
 * decisions happen in onContentReady, so a later change to historyItem shows only when that method
 * runs again.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

class OrdersHistoryCancelStateView(context: Context, attributeSet: AttributeSet?) : BaseOverScrollView(context, attributeSet) {

    /**
     * A null item makes onContentReady hide the whole view.
     */
    var historyItem: OrdersHistoryItem? = null

    @BindView(R.id.order_cancel_title)
    lateinit var orderCancelTitleTextView: TextView
    @BindView(R.id.order_cancel_reason)
    lateinit var orderCancelReasonTextView: TextView
    @BindView(R.id.order_cancel_bottom_divider)
    lateinit var bottomDivider: View

    init {
        initView()
    }

    public override fun onContentReady() {
        if (historyItem != null) {
            if (historyItem!!.isAborted) {
                orderCancelTitleTextView.setText(R.string.finish_order_cancelled_warning_title)

                // Null details and a null cancelReason both give null here, which the isEmpty
                // check below treats like an empty string.
                val cancelReason = historyItem!!.historyItemDetails
                        .let { it?.let { itOrderDetails -> itOrderDetails.cancelReason } }

                // A reason of "" or null clears and hides the reason line. Any non-empty reason is
                // put into the order_history_item_canceled_reason format and shown.
                if (!TextUtils.isEmpty(cancelReason)) {
                    val cancelReasonFormat = context.getString(R.string.order_history_item_canceled_reason)
                    orderCancelReasonTextView.text = String.format(cancelReasonFormat, cancelReason)
                    orderCancelReasonTextView.visibility = View.VISIBLE
                } else {
                    orderCancelReasonTextView.text = null
                    orderCancelReasonTextView.visibility = View.GONE
                }

                orderCancelTitleTextView.visibility = View.VISIBLE
                // The divider is shown only when a crew was assigned to the cancelled order.
                if (historyItem!!.assignedCrew != null) bottomDivider.visibility = View.VISIBLE else bottomDivider.visibility = View.GONE
            } else {
                // For an order that was not aborted, only the title and reason are hidden; the
                // divider keeps whatever visibility it already had.
                orderCancelTitleTextView.visibility = View.GONE
                orderCancelReasonTextView.visibility = View.GONE
            }
        } else {
            visibility = View.GONE
        }
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_cancel_state_view, this, true)
        ButterKnife.bind(this)
    }
}
