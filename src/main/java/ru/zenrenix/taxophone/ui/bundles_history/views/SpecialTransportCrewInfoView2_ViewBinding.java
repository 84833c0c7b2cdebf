/*
 * Wires a SpecialTransportCrewInfoView2 to its layout: the orders tab indicator, the orders pager
 * and the status text are found in the constructor and nulled by unbind.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.CustomViewPager;

/**
 * Binds the SpecialTransportCrewInfoView2 fields to views found by id in source.
 */
public final class SpecialTransportCrewInfoView2_ViewBinding implements Unbinder {
  private SpecialTransportCrewInfoView2 target;

  public SpecialTransportCrewInfoView2_ViewBinding(SpecialTransportCrewInfoView2 target, View source) {
    this.target = target;

    // The pager must be a CustomViewPager, not just any pager; a missing id or a view of another
    // class throws IllegalStateException.
    target.ordersIndicator = Utils.findRequiredViewAsType(source, R.id.ordersIndicator, "field 'ordersIndicator'", TabLayout.class);
    target.ordersPager = Utils.findRequiredViewAsType(source, R.id.ordersPager, "field 'ordersPager'", CustomViewPager.class);
    target.statusTextView = Utils.findRequiredViewAsType(source, R.id.statusTextView, "field 'statusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SpecialTransportCrewInfoView2 target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ordersIndicator = null;
    target.ordersPager = null;
    target.statusTextView = null;
  }
}
