/*
 * Connects an order history chat view to the chat widget found by id inside source, and unbind
 * drops that reference once.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * Binds the OrdersHistoryChatView fields to views found by id in source.
 */
public final class OrdersHistoryChatView_ViewBinding implements Unbinder {
  private OrdersHistoryChatView target;

  public OrdersHistoryChatView_ViewBinding(OrdersHistoryChatView target, View source) {
    this.target = target;

    // Throws if the id is missing or its view is not a ChatView.
    target.chatView = Utils.findRequiredViewAsType(source, R.id.history_chat_view, "field 'chatView'", ChatView.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryChatView target = this.target;
    // A repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.chatView = null;
  }
}
