/*
 * Shows the tip amount for a history item, or hides the whole view when there is no tip to show. A
 * tip is shown only when the item has a tipsRequirement and the item's requirements hold a state
 * with the same requirementId and a positive number value.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import app.payment.PaymentManager
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

class OrdersHistoryTipsView(context: Context, attrs: AttributeSet?) :
    BaseOverScrollView(context, attrs) {

    @BindView(R.id.tips_label)
    lateinit var tipsLabel: TextView
    @BindView(R.id.tips_value)
    lateinit var tipsValue: TextView

    var historyItem: OrdersHistoryItem? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_tips_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * Scans the requirement states in order and shows the first match whose value is above zero. A
     * null numberValue counts as 0.0, so it is skipped. The currency pattern from PaymentManager
     * is used as the format string: a pattern of "%.2f" with 50.0 would give "50.00". A null item,
     * a missing tips requirement, an empty list or no positive match all reach the final GONE.
     */
    public override fun onContentReady() {
        val item = historyItem
        if (item != null) {
            val tipsRequirement = item.tipsRequirement
            if (tipsRequirement != null) {
                val requirements = item.requirements
                if (requirements != null && !requirements.isEmpty()) {
                    for (state in requirements) {
                        if (state.requirementId == tipsRequirement.requirementId) {
                            val numberValue = state.numberValue
                            val value = numberValue?.toDouble() ?: 0.0
                            if (value > 0.0) {
                                val fmt = PaymentManager.getInstance().paymentCurrency
                                tipsLabel.text = context.getText(R.string.order_history_detail_tips_lable)
                                tipsValue.text = String.format(fmt, value)
                                tipsLabel.visibility = VISIBLE
                                tipsValue.visibility = VISIBLE
                                this.visibility = VISIBLE
                                return
                            }
                        }
                    }
                }
            }
        }
        this.visibility = GONE
    }
}
