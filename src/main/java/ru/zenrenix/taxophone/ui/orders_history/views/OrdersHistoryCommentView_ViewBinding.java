/*
 * Connects an order comment view to its layout: the text field and the done button are found by id
 * inside source and stored, and unbind clears them once.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the OrdersHistoryCommentView fields to views found by id in source.
 */
public final class OrdersHistoryCommentView_ViewBinding implements Unbinder {
  private OrdersHistoryCommentView target;

  public OrdersHistoryCommentView_ViewBinding(OrdersHistoryCommentView target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or holds a view of another class.
    target.orderComment = Utils.findRequiredViewAsType(source, R.id.order_comment, "field 'orderComment'", EditText.class);
    target.orderCommentDone = Utils.findRequiredViewAsType(source, R.id.order_comment_done, "field 'orderCommentDone'", Button.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryCommentView target = this.target;
    // A repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderComment = null;
    target.orderCommentDone = null;
  }
}
