/*
 * Connects a cancel state view to its layout: the constructor finds the cancellation title, the
 * reason text and a bottom divider by id inside source, and unbind nulls these fields after
 * checking it has not run before.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the OrdersHistoryCancelStateView fields to views found by id in source.
 */
public final class OrdersHistoryCancelStateView_ViewBinding implements Unbinder {
  private OrdersHistoryCancelStateView target;

  public OrdersHistoryCancelStateView_ViewBinding(OrdersHistoryCancelStateView target, View source) {
    this.target = target;

    // The typed lookups throw if the id is missing or its view is not a TextView.
    target.orderCancelTitleTextView = Utils.findRequiredViewAsType(source, R.id.order_cancel_title, "field 'orderCancelTitleTextView'", TextView.class);
    target.orderCancelReasonTextView = Utils.findRequiredViewAsType(source, R.id.order_cancel_reason, "field 'orderCancelReasonTextView'", TextView.class);
    // The divider is fetched untyped, so only its presence is checked.
    target.bottomDivider = Utils.findRequiredView(source, R.id.order_cancel_bottom_divider, "field 'bottomDivider'");
  }

  @Override
  public void unbind() {
    OrdersHistoryCancelStateView target = this.target;
    // Clearing target below makes any later unbind stop here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderCancelTitleTextView = null;
    target.orderCancelReasonTextView = null;
    target.bottomDivider = null;
  }
}
