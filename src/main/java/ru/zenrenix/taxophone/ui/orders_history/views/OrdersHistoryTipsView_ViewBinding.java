/*
 * Binds an OrdersHistoryTipsView's tips label and tips value TextViews found under source, and
 * nulls them again in unbind, which throws on a second call because the target is cleared first.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the OrdersHistoryTipsView fields to views found by id in source.
 */
public final class OrdersHistoryTipsView_ViewBinding implements Unbinder {
  private OrdersHistoryTipsView target;

  public OrdersHistoryTipsView_ViewBinding(OrdersHistoryTipsView target, View source) {
    this.target = target;

    // Both lookups are required: a missing id or a view that is not a TextView fails here, at
    // binding time.
    target.tipsLabel = Utils.findRequiredViewAsType(source, R.id.tips_label, "field 'tipsLabel'", TextView.class);
    target.tipsValue = Utils.findRequiredViewAsType(source, R.id.tips_value, "field 'tipsValue'", TextView.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryTipsView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tipsLabel = null;
    target.tipsValue = null;
  }
}
