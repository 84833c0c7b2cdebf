/*
 * Connects an orders history activity to its layout: the constructor looks up six views by id
 * inside source and stores each one in the matching activity field, and unbind clears them again.
 * The binding has to be built once the layout holding these ids is in place, and unbind may run
 * only once.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds the OrdersHistoryActivity fields to views found by id in source.
 */
public final class OrdersHistoryActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind, which sets it to null to mark the binding as cleared.
   */
  private OrdersHistoryActivity target;

  /**
   * Each ButterKnife lookup throws if its id is missing from source, and the typed ones also throw
   * on a view of another class; the quoted field name appears in the message.
   */
  public OrdersHistoryActivity_ViewBinding(OrdersHistoryActivity target, View source) {
    this.target = target;

    target.topBarView = Utils.findRequiredViewAsType(source, R.id.top_bar_view, "field 'topBarView'", TopBarView.class);
    target.feedbackBackground = Utils.findRequiredView(source, R.id.feedback_background, "field 'feedbackBackground'");
    target.feedbackSendTitle = Utils.findRequiredViewAsType(source, R.id.feedback_send_title, "field 'feedbackSendTitle'", TextView.class);
    target.feedbackSendMsg = Utils.findRequiredViewAsType(source, R.id.feedback_send_msg, "field 'feedbackSendMsg'", TextView.class);
    target.feedbackSendBar = Utils.findRequiredViewAsType(source, R.id.feedback_send_bar, "field 'feedbackSendBar'", ProgressBar.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryActivity target = this.target;
    // A second call fails here rather than doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the layout's views.
    target.topBarView = null;
    target.feedbackBackground = null;
    target.feedbackSendTitle = null;
    target.feedbackSendMsg = null;
    target.feedbackSendBar = null;
    target.container = null;
  }
}
