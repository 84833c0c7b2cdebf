/*
 * Wires a RenviLorListView to its layout: the bundles list and the swipe-to-refresh layout are
 * found in the constructor and nulled by unbind.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the RenviLorListView fields to views found by id in source.
 */
public final class RenviLorListView_ViewBinding implements Unbinder {
  private RenviLorListView target;

  public RenviLorListView_ViewBinding(RenviLorListView target, View source) {
    this.target = target;

    // Both lookups throw IllegalStateException when the id is missing from source or names a view
    // of another class.
    target.bundlesRecyclerView = Utils.findRequiredViewAsType(source, R.id.bundles_recycler_view, "field 'bundlesRecyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.bundles_swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    RenviLorListView target = this.target;
    // Calling unbind twice throws, as target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bundlesRecyclerView = null;
    target.swipeRefreshLayout = null;
  }
}
