/*
 * Wires a MenuSpecTransportAttrsListView2 to its layout: the constructor fills the title, list and
 * empty-message fields, and unbind sets them back to null.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the MenuSpecTransportAttrsListView2 fields to views found by id in source.
 */
public final class MenuSpecTransportAttrsListView2_ViewBinding implements Unbinder {
  private MenuSpecTransportAttrsListView2 target;

  public MenuSpecTransportAttrsListView2_ViewBinding(MenuSpecTransportAttrsListView2 target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException when source has no view with that id or the view is
    // of another class, so a layout missing any of the three fails here.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.attrs_view_title, "field 'titleTextView'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.emptyMsgTextView = Utils.findRequiredViewAsType(source, R.id.list_empty, "field 'emptyMsgTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    MenuSpecTransportAttrsListView2 target = this.target;
    // Clearing target first makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.recyclerView = null;
    target.emptyMsgTextView = null;
  }
}
