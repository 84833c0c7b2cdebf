/*
 * Connects a chat map view to its layout: the map's touch layer and the frame holding the map are
 * looked up by id inside source and stored, and unbind clears both once.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * Binds the OrdersHistoryChatMapView fields to views found by id in source.
 */
public final class OrdersHistoryChatMapView_ViewBinding implements Unbinder {
  private OrdersHistoryChatMapView target;

  public OrdersHistoryChatMapView_ViewBinding(OrdersHistoryChatMapView target, View source) {
    this.target = target;

    // Throws if the id is missing or its view is not a MapViewTouchableLayer.
    target.mapViewTouchableLayer = Utils.findRequiredViewAsType(source, R.id.map_view_touchable_layer, "field 'mapViewTouchableLayer'", MapViewTouchableLayer.class);
    target.mapViewContainer = Utils.findRequiredViewAsType(source, R.id.map_view_container, "field 'mapViewContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryChatMapView target = this.target;
    // A second unbind fails here because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapViewTouchableLayer = null;
    target.mapViewContainer = null;
  }
}
