/*
 * Connects the orders list view to its layout: the pull-to-refresh wrapper, the orders recycler,
 * the filter chips and the filter tabs are found by id inside source and stored, and unbind clears
 * them once.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.view.CustomTabLayout;

/**
 * Binds the OrdersHistoryListView fields to views found by id in source.
 */
public final class OrdersHistoryListView_ViewBinding implements Unbinder {
  /**
   * Reset to null by unbind.
   */
  private OrdersHistoryListView target;

  public OrdersHistoryListView_ViewBinding(OrdersHistoryListView target, View source) {
    this.target = target;

    // OrdersHistoryContentView stops the refresh spinner through this field in hideLoading, so it
    // has to be bound before that runs.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.ordersRecyclerView = Utils.findRequiredViewAsType(source, R.id.orders_recycler_view, "field 'ordersRecyclerView'", RecyclerView.class);
    // The chips and tabs are project classes, and the layout must hold these types or subtypes
    // under these ids.
    target.filterChips = Utils.findRequiredViewAsType(source, R.id.filter_chips, "field 'filterChips'", CustomChips.class);
    target.filterTabs = Utils.findRequiredViewAsType(source, R.id.filter_tabs, "field 'filterTabs'", CustomTabLayout.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryListView target = this.target;
    // A repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.ordersRecyclerView = null;
    target.filterChips = null;
    target.filterTabs = null;
  }
}
