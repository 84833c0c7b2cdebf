/*
 * Connects an add-feedback view to its layout: the constructor finds an icon, an arrow image, a
 * text and a clickable area by id inside source and stores them in the view's fields, and unbind
 * clears them once.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the OrdersHistoryAddFeedbackView fields to views found by id in source.
 */
public final class OrdersHistoryAddFeedbackView_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private OrdersHistoryAddFeedbackView target;

  public OrdersHistoryAddFeedbackView_ViewBinding(OrdersHistoryAddFeedbackView target, View source) {
    this.target = target;

    target.ratingIconImageView = Utils.findRequiredViewAsType(source, R.id.add_feedback_icon, "field 'ratingIconImageView'", ImageView.class);
    target.ratingImageView = Utils.findRequiredViewAsType(source, R.id.add_feedback_arrow, "field 'ratingImageView'", ImageView.class);
    target.ratingTextView = Utils.findRequiredViewAsType(source, R.id.add_feedback_text, "field 'ratingTextView'", TextView.class);
    // Found as a plain View, so any view type under this id is accepted.
    target.ratingClickableView = Utils.findRequiredView(source, R.id.add_feedback_clickable, "field 'ratingClickableView'");
  }

  @Override
  public void unbind() {
    OrdersHistoryAddFeedbackView target = this.target;
    // Calling unbind twice throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ratingIconImageView = null;
    target.ratingImageView = null;
    target.ratingTextView = null;
    target.ratingClickableView = null;
  }
}
