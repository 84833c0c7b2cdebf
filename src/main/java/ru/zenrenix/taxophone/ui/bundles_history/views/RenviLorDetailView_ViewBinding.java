/*
 * Wires a RenviLorDetailView to its layout: the constructor fills eight fields, among them the
 * map's touch layer and the top, middle, draggable and bottom containers, and unbind nulls each
 * one.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * Binds the RenviLorDetailView fields to views found by id in source.
 */
public final class RenviLorDetailView_ViewBinding implements Unbinder {
  private RenviLorDetailView target;

  public RenviLorDetailView_ViewBinding(RenviLorDetailView target, View source) {
    this.target = target;

    // The background is taken as a plain View, so any view class with that id is accepted; the
    // other lookups also check the class and throw IllegalStateException on a mismatch or a
    // missing id.
    target.backgroundView = Utils.findRequiredView(source, R.id.background_view, "field 'backgroundView'");
    target.mapViewTouchableLayer = Utils.findRequiredViewAsType(source, R.id.map_touchable_layer, "field 'mapViewTouchableLayer'", MapViewTouchableLayer.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.bundle_detail_root, "field 'rootView'", ConstraintLayout.class);
    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'mapContainer'", FrameLayout.class);
    // The top and middle containers must be InterceptableFrameLayout in the layout, while the
    // draggable and bottom ones only need to be FrameLayout.
    target.topContainer = Utils.findRequiredViewAsType(source, R.id.top_container, "field 'topContainer'", InterceptableFrameLayout.class);
    target.middleContainer = Utils.findRequiredViewAsType(source, R.id.middle_container, "field 'middleContainer'", InterceptableFrameLayout.class);
    target.draggableContainer = Utils.findRequiredViewAsType(source, R.id.draggable_container, "field 'draggableContainer'", FrameLayout.class);
    target.bottomContainer = Utils.findRequiredViewAsType(source, R.id.bottom_container, "field 'bottomContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    RenviLorDetailView target = this.target;
    // A second unbind throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the view's references to the layout's views.
    target.backgroundView = null;
    target.mapViewTouchableLayer = null;
    target.rootView = null;
    target.mapContainer = null;
    target.topContainer = null;
    target.middleContainer = null;
    target.draggableContainer = null;
    target.bottomContainer = null;
  }
}
