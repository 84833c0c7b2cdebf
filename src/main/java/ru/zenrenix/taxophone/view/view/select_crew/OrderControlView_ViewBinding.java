/*
 * Connects an OrderControlView to its inflated views. The constructor looks up each view by id in
 * the given hierarchy and stores it in the matching field of the target. unbind later clears those
 * same fields. The binding holds the target only until unbind, which can succeed just once.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;

import binder.ViewFinder;

import ru.zenrenix.taxophone.R;

public final class OrderControlView_ViewBinding implements Unbinder {
  private OrderControlView target;

  public OrderControlView_ViewBinding(OrderControlView target, View view) {
    this.target = target;

    // Most lookups pass the class the field expects. topDivider and flapView are taken as plain
    // View, so their layout elements may be any view class.
    target.root = ViewFinder.findRequiredViewAsType(view, R.id.root, "field 'root'", ConstraintLayout.class);
    target.topDivider = ViewFinder.findRequiredView(view, R.id.top_divider, "field 'topDivider'");
    target.cancelButton = ViewFinder.findRequiredViewAsType(view, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
    target.driverCallButton = ViewFinder.findRequiredViewAsType(view, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
    target.accelerationButton = ViewFinder.findRequiredViewAsType(view, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
    target.chatButton = ViewFinder.findRequiredViewAsType(view, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
    target.msgCount = ViewFinder.findRequiredViewAsType(view, R.id.msg_count, "field 'msgCount'", TextView.class);
    target.clientComingButton = ViewFinder.findRequiredViewAsType(view, R.id.client_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
    target.guidelineStart = ViewFinder.findRequiredViewAsType(view, R.id.guideline_0, "field 'guidelineStart'", Guideline.class);
    target.guidelineEnd = ViewFinder.findRequiredViewAsType(view, R.id.guideline_1, "field 'guidelineEnd'", Guideline.class);
    target.statusView = ViewFinder.findRequiredViewAsType(view, R.id.order_status, "field 'statusView'", TextView.class);
    target.placeholder = ViewFinder.findRequiredViewAsType(view, R.id.placeholder, "field 'placeholder'", BottomsPlaceholderView.class);
    target.flapView = ViewFinder.findRequiredView(view, R.id.flap, "field 'flapView'");
  }

  @Override
  public void unbind() {
    OrderControlView target = this.target;
    // A second call finds target already null and throws, so each binding must be unbound exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference first means the binding itself no longer holds the target while its
    // fields are cleared below.
    this.target = null;

    // Every field assigned in the constructor is nulled here. A field added there must also be
    // added here, or its view stays referenced from the target after unbind.
    target.root = null;
    target.topDivider = null;
    target.cancelButton = null;
    target.driverCallButton = null;
    target.accelerationButton = null;
    target.chatButton = null;
    target.msgCount = null;
    target.clientComingButton = null;
    target.guidelineStart = null;
    target.guidelineEnd = null;
    target.statusView = null;
    target.placeholder = null;
    target.flapView = null;
  }

}
