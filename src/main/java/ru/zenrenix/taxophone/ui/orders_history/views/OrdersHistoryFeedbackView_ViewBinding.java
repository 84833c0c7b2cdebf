/*
 * Connects the order feedback form to its layout. The constructor finds a comment link, a rating
 * bar, a choices recycler, a button text, a comment text, an add-photo text, a selected-photos
 * recycler and a send button by id inside source, and unbind nulls them after a once-only check.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;

/**
 * Binds the OrdersHistoryFeedbackView fields to views found by id in source.
 */
public final class OrdersHistoryFeedbackView_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, so a null here means the binding was already released.
   */
  private OrdersHistoryFeedbackView target;

  public OrdersHistoryFeedbackView_ViewBinding(OrdersHistoryFeedbackView target, View source) {
    this.target = target;

    // These ids are written in camel case, unlike the other bindings, and the layout must use
    // exactly these names or the lookups throw.
    target.commentLink = Utils.findRequiredViewAsType(source, R.id.commentLink, "field 'commentLink'", LinkToOtherOptionView.class);
    target.orderRating = Utils.findRequiredViewAsType(source, R.id.orderRating, "field 'orderRating'", RatingBar.class);
    // Both recyclers are checked as RecyclerView, so a subclass in the layout also passes.
    target.choiceRecyclerView = Utils.findRequiredViewAsType(source, R.id.choiceRecyclerView, "field 'choiceRecyclerView'", RecyclerView.class);
    target.universalButtonTextView = Utils.findRequiredViewAsType(source, R.id.universalButtonTextView, "field 'universalButtonTextView'", TextView.class);
    target.orderRatingComment = Utils.findRequiredViewAsType(source, R.id.orderRatingComment, "field 'orderRatingComment'", TextView.class);
    target.addPhotoTextView = Utils.findRequiredViewAsType(source, R.id.addPhotoTextView, "field 'addPhotoTextView'", TextView.class);
    target.selectedPhotosRecycler = Utils.findRequiredViewAsType(source, R.id.selectedPhotosRecycler, "field 'selectedPhotosRecycler'", RecyclerView.class);
    target.sendCommentView = Utils.findRequiredViewAsType(source, R.id.sendCommentView, "field 'sendCommentView'", Button.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryFeedbackView target = this.target;
    // A repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commentLink = null;
    target.orderRating = null;
    target.choiceRecyclerView = null;
    target.universalButtonTextView = null;
    target.orderRatingComment = null;
    target.addPhotoTextView = null;
    target.selectedPhotosRecycler = null;
    target.sendCommentView = null;
  }
}
