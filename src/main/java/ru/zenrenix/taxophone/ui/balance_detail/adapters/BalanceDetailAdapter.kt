/*
 * Shows account balance history as a RecyclerView list of date header, operation and divider rows,
 * and also feeds a sticky header decoration. The items list is set from outside. getItemViewType
 * turns each item's type into a view type id, onCreateViewHolder inflates the matching layout, and
 * BalanceViewHolder.bind fills the row. Dates are moved from server time into the current order
 * draft's departure zone and formatted with the app locale. The sticky header methods find the
 * nearest header at or above a position and write its date into the floating header view.
 */
package ru.zenrenix.taxophone.ui.balance_detail.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.address.AddressRepository
import app.order.OrderManager
import app.payment.PaymentManager

import balance.BalanceItem

import fl.StickyHeaderDecoration

import logging.ErrorReporter

import utils.RangeUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import javax.inject.Inject

import time.TimeProvider

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.utils.BitmapUtils

import recycler.BaseRecyclerAdapter

class BalanceDetailAdapter : BaseRecyclerAdapter<BalanceDetailAdapter.BalanceViewHolder>(),
    StickyHeaderDecoration.StickyHeaderAdapter {

    /**
     * The component fills the lateinit fields here at construction, so they are set before any
     * binding; reading one earlier would throw UninitializedPropertyAccessException.
     */
    init {
        TaxophoneApplication.Companion.getInstance().getAppComponent().injectBalanceDetailAdapter(this)
    }

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var localeProvider: AddressRepository

    @Inject
    lateinit var loggingProvider: ErrorReporter

    @Inject
    lateinit var context: Context

    /**
     * Both formatters take the app locale once, at construction, and every row shares them.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", AddressRepository.getInstance().appLocale)
    private val timeFormat = SimpleDateFormat("HH:mm", AddressRepository.getInstance().appLocale)

    /**
     * This is a plain var, so replacing or changing it does not notify the RecyclerView by itself.
     */
    var items: MutableList<BalanceItem> = mutableListOf()

    /**
     * Both header and content binding rely on this, so the result is never null: with no item date
     * it falls back to the current time.
     */
    private fun convertDate(item: BalanceItem): Date {
        val departureZone = OrderManager.getInstance().draft.departureZone

        return item.date?.let { TimeProvider.getInstance().convertServerTime(
            it.time,
            departureZone
        ).time } ?: Calendar.getInstance().time
    }

    override fun isHeaderPosition(position: Int): Boolean {
        // The bounds check makes out-of-range positions count as non-headers instead of throwing,
        // which getHeaderPositionForItem depends on.
        return (position >= 0) && (position < items.size) && items[position].type == BalanceDetailAdapter.ViewType.HEADER
    }

    override fun getHeaderLayoutRes(position: Int): Int {
        return R.layout.balance_list_item_header
    }

    /**
     * The sticky header path needs a non-null header view. Unlike bindHeaderDate, an item without
     * a date shows today's date here, through the convertDate fallback.
     */
    override fun bindHeader(header: View?, position: Int) {
        val item: BalanceItem = items[position]
        val headerValue = header!!.findViewById<TextView>(R.id.balance_list_item_header_value)

        val date = convertDate(item)

        try {
            headerValue.text = dateFormat.format(date)
            // A recycled header view may have been hidden, so it is made visible again once it has
            // text.
            if (headerValue.visibility != View.VISIBLE) {
                headerValue.visibility = View.VISIBLE
            }
        } catch (e: IllegalArgumentException) {
            loggingProvider.report(e)
        }
    }

    /**
     * Ordinals serve as view type ids in both getItemViewType and onCreateViewHolder, so the order
     * of these constants defines the mapping.
     */
    @Keep
    enum class ViewType { HEADER, CONTENT, DIVIDER }

    inner class BalanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * One holder class serves all three layouts, so each lookup is nullable and only the ids
         * in the inflated layout resolve.
         */
        private val headerValue: TextView? = itemView.findViewById(R.id.balance_list_item_header_value)

        private val contentIcon: ImageView? = itemView.findViewById(R.id.balance_list_item_content_icon)
        private val contentTitle: TextView? = itemView.findViewById(R.id.balance_list_item_content_title)
        private val contentTime: TextView? = itemView.findViewById(R.id.balance_list_item_content_time)
        private val contentValue: TextView? = itemView.findViewById(R.id.balance_list_item_content_value)

        fun bind(position: Int) {
            if ((position >= 0) && (position < items.size)) {
                val item = items[position]
                // DIVIDER rows have nothing to bind.
                if (item.type == ViewType.HEADER) {
                    bindHeaderDate(item)
                } else if (item.type == ViewType.CONTENT) {
                    bindContent(item)
                    bindIcon(item)
                }
            }
        }

        private fun bindIcon(item: BalanceItem) {
            // REFERRAL and REFERRER share one icon, and any other kind falls back to ic_other.
            @DrawableRes val iconId = when (item.operationKind) {
                AccountHistoryItem.OperationKind.ORDER_PAYMENT -> R.drawable.ic_order_payment
                AccountHistoryItem.OperationKind.REPLENISH_BALANCE -> R.drawable.ic_add_balance
                AccountHistoryItem.OperationKind.REFERRAL -> R.drawable.ic_referrer
                AccountHistoryItem.OperationKind.REFERRER -> R.drawable.ic_referrer
                AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS -> R.drawable.ic_order_extra_operations
                AccountHistoryItem.OperationKind.PROMO_CODE -> R.drawable.ic_promo_code
                AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY -> R.drawable.ic_cancel_order_penalty
                else -> R.drawable.ic_other
            }

            contentIcon ?: return

            val icon = BitmapUtils.getTintedDrawable(iconId, R.color.order_history_header_text_color)
            contentIcon.setImageDrawable(icon)
        }

        private fun bindHeaderDate(item: BalanceItem) {
            val date = item.date
            // Here a missing date clears the text rather than using the current-time fallback.
            if (date != null) {
                val convertedDate = convertDate(item)

                try {
                    // The Long milliseconds value is passed to format, which accepts a Number as
                    // well as a Date.
                    headerValue?.text = dateFormat.format(convertedDate.time)
                } catch (e: IllegalArgumentException) {
                    loggingProvider.report(e)
                }
            } else {
                headerValue?.text = null
            }
        }

        private fun bindContent(item: BalanceItem) {
            contentTitle?.text = item.title
            if (item.date != null) {
                val convertedDate = this@BalanceDetailAdapter.convertDate(item)
                contentTime?.text = timeFormat.format(convertedDate)
            } else {
                contentTime?.text = null
            }

            val isExpense = item.operationType == AccountHistoryItem.OperationType.EXPENSE
            // The sign comes only from operationType; the sum is printed as given after it.
            val sign = if (isExpense) "-" else "+"

            // The value returned by getPaymentKey is used as the String.format pattern for the
            // amount. For example, with a pattern such as %.2f, an EXPENSE of 150.0 renders as
            // -150.00.
            val floatFormat = paymentProvider.getPaymentKey()
            val sum = RangeUtils.orDefault(
                item.sum,
                0.0
            )

            if (contentValue != null) {
                contentValue.text =
                    sign + String.format(localeProvider.appLocale, floatFormat, sum)
            }

            // Expenses get the order history text color and other operations get check_mark_color.
            @ColorRes val color = if (item.operationType == AccountHistoryItem.OperationType.EXPENSE)
                R.color.order_history_text_color
            else R.color.check_mark_color

            contentValue?.setTextColor(ContextCompat.getColor(context, color))
        }
    }

    override fun onBindViewHolder(holder: BalanceDetailAdapter.BalanceViewHolder, position: Int) {
        holder.bind(position)
    }

    // Walks back to the nearest header above the item, falling back to the first position
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var position = itemPosition
        // Example: for items [H, C, C, H, C], position 2 walks 2, 1, 0 and returns 0, while
        // position 4 returns 3. With no header above, it returns 0 even if item 0 is not a header.
        while (!isHeaderPosition(position)) {
            position--
            if (position < 0) {
                position = 0
                break
            }
        }
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceDetailAdapter.BalanceViewHolder {
        val view: View

        // Any view type other than HEADER or DIVIDER, CONTENT included, gets the content layout.
        view = if (viewType == ViewType.HEADER.ordinal) {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_header, parent, false)
        } else if (viewType == ViewType.DIVIDER.ordinal) {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_divider, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_content, parent, false)
        }

        return BalanceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // There is no bounds check here, so an out-of-range position throws.
        return items[position].type.ordinal
    }

    companion object {
    }
}
