/*
 * Edits a free-text comment for a past order and keeps the current text in the public comment
 * property. The text watcher is created in init before the layout is inflated, and it is
 * registered only while the view is attached. So typing updates comment, and each attach writes
 * comment back into the field. The Done button leaves the screen through the hosting activity's
 * back handling.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter

class OrdersHistoryCommentView(context: Context) : BaseOverScrollView(context) {

    var historyItem: OrdersHistoryItem? = null

    @BindView(R.id.order_comment)
    lateinit var orderComment: EditText
    @BindView(R.id.order_comment_done)
    lateinit var orderCommentDone: Button

    var comment: String? = null
    private val watcher: TextWatcher

    init {
        this.watcher = getWatcher()

        initView()
    }

    override fun onContentReady() {}

    private fun getWatcher() : TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            /**
             * Example: typing "  hi  " stores "hi".
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A blank comment is stored as null
                comment = s.toString()
                        .trim { it <= ' ' }
                        .takeIf { it.isNotEmpty() }
            }

            override fun afterTextChanged(s: Editable) {}
        }
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_comment_view, this, true)
        ButterKnife.bind(this)
        setupFilters()
        setupDoneButton()
    }

    private fun setupFilters() {
        // Filters already set by the layout are kept, and CommentInputFilter is added after them.
        val currentFilters = orderComment.filters.toList().toMutableList()
        currentFilters.add(CommentInputFilter())

        orderComment.filters = currentFilters.toTypedArray()
    }

    private fun setupDoneButton() {
        orderCommentDone.text = resources.getText(R.string.fragment_referral_code_checked_button)
        orderCommentDone.setOnClickListener {
            // The view's context must be an OrdersHistoryActivity; any other context throws
            // ClassCastException when Done is tapped.
            with(context as OrdersHistoryActivity) {
                onBackPressed()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The text is restored before the watcher is added, so the restore does not pass through
        // it. The cursor is then placed at the end of a non-empty comment.
        orderComment.setText(comment)

        if (!TextUtils.isEmpty(comment)) {
            orderComment.setSelection(comment!!.length)
        }

        orderComment.addTextChangedListener(watcher)
        orderComment.requestFocus()
    }

    override fun onDetachedFromWindow() {
        // Removing the watcher here stops it from being registered twice when the view is attached
        // again.
        orderComment.removeTextChangedListener(watcher)

        super.onDetachedFromWindow()
    }
}
