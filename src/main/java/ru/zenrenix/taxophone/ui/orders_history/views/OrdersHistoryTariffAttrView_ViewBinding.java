/*
 * Assigns an OrdersHistoryTariffAttrView's crew-group TextView and requirements LinearLayout by
 * looking them up under source in the constructor, and sets both fields back to null in unbind.
 * The target reference is dropped first, so a second unbind throws.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the OrdersHistoryTariffAttrView fields to views found by id in source.
 */
public final class OrdersHistoryTariffAttrView_ViewBinding implements Unbinder {
  private OrdersHistoryTariffAttrView target;

  public OrdersHistoryTariffAttrView_ViewBinding(OrdersHistoryTariffAttrView target, View source) {
    this.target = target;

    // The lookup throws if the id is missing under source or the view is not a TextView; the
    // quoted field name is used in that error.
    target.crewGroupTextView = Utils.findRequiredViewAsType(source, R.id.crew_group_text_view, "field 'crewGroupTextView'", TextView.class);
    target.requirementsListLayout = Utils.findRequiredViewAsType(source, R.id.requirements_list_layout, "field 'requirementsListLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryTariffAttrView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.crewGroupTextView = null;
    target.requirementsListLayout = null;
  }
}
