/*
 * Shows the feedback stored on an order history item: its star rating, an optional comment and one
 * numbered label per photo. onContentReady reads historyItem and rebuilds everything, so the item
 * must be set before it runs, and setting the item alone changes nothing on screen. Photo labels
 * report their zero-based index through imageSelectionListener.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

/**
 * The feedback left on a past order: its stars, comment and photos; a tap on a photo gives its
 * position to imageSelectionListener. Hidden while the order has no feedback.
 */
class OrderHistoryRatingView(context: Context, attrs: AttributeSet?) : BaseOverScrollView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null
    /**
     * Read at tap time, so it can be set or replaced after the labels exist; while it is null,
     * taps do nothing.
     */
    var imageSelectionListener: ((Int) -> Unit)? = null

    private val ratingBar: RatingBar
    private val commentView: TextView
    private val photosLayout: LinearLayout

    init {
        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.orders_history_rating_view, this, true)
        ratingBar = findViewById(R.id.history_rating_stars)
        commentView = findViewById(R.id.history_rating_comment)
        photosLayout = findViewById(R.id.history_rating_photos)
    }

    public override fun onContentReady() {
        val feedback = historyItem?.feedback
        // With no item or no feedback, the whole view is hidden.
        if (feedback == null) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        ratingBar.rating = feedback.rating.toFloat()
        commentView.text = feedback.comment
        // A null or empty comment hides the comment line.
        commentView.visibility = if (feedback.comment.isNullOrEmpty()) GONE else VISIBLE
        // Clearing first keeps repeated calls from stacking old labels.
        photosLayout.removeAllViews()
        feedback.photos?.forEachIndexed { index, photo ->
            val photoView = TextView(context)
            // Labels count from 1, so the photo at index 0 reads as number 1.
            photoView.text = context.getString(R.string.orders_history_feedback_photo, index + 1)
            photoView.setBackgroundResource(R.drawable.history_filter_background)
            val padding = resources.getDimensionPixelSize(R.dimen.small_margin)
            photoView.setPadding(padding, padding, padding, padding)
            // A disabled label does not fire its click listener on taps, so photos marked
            // unavailable do not reach imageSelectionListener that way.
            photoView.isEnabled = photo.isAvailable
            photoView.setOnClickListener { imageSelectionListener?.invoke(index) }
            photosLayout.addView(photoView)
        }
    }
}
