/*
 * Builds a fixed "add feedback" row for the order history screen. The constructor inflates the
 * layout into this view, binds the child views and fills them with a fixed string and two
 * drawables. No order data is involved, so nothing changes after construction and onContentReady
 * does nothing.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

class OrdersHistoryAddFeedbackView(context: Context, attributeSet: AttributeSet?) :
    BaseOverScrollView(context, attributeSet) {

    @BindView(R.id.add_feedback_icon)
    lateinit var ratingIconImageView: ImageView
    @BindView(R.id.add_feedback_arrow)
    lateinit var ratingImageView: ImageView
    @BindView(R.id.add_feedback_text)
    lateinit var ratingTextView: TextView
    @BindView(R.id.add_feedback_clickable)
    lateinit var ratingClickableView: View

    init {
        initView()
    }

    override fun onContentReady() {}

    /**
     * Binding must run after inflation and before populate, because the lateinit fields are only
     * set by ButterKnife.bind.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_add_feedback_view, this, true)
        ButterKnife.bind(this)
        populate()
    }

    private fun populate() {
        ratingTextView.setText(R.string.orders_history_add_feedback)
        ratingIconImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment))
        ratingImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more))
    }
}
