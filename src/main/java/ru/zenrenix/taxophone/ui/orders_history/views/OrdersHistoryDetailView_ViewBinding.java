/*
 * Connects the order detail view to its layout: the constructor finds twenty-one views by id
 * inside source and stores each one in a field. They cover scrolling and refresh, the order's
 * content sections, the dividers between them, the action buttons, the map, and the tariff and
 * tips blocks. unbind checks that it has not run before, drops the target and nulls the same
 * fields.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * Binds the OrdersHistoryDetailView fields to views found by id in source.
 */
public final class OrdersHistoryDetailView_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind.
   */
  private OrdersHistoryDetailView target;

  public OrdersHistoryDetailView_ViewBinding(OrdersHistoryDetailView target, View source) {
    this.target = target;

    // A typed lookup throws, with the quoted field name in its message, if the id is missing or
    // holds a view of another class.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_scroll, "field 'scrollView'", NestedScrollView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // These content sections are the project's own view classes, so the layout must declare these
    // types, or subtypes of them, under these ids.
    target.historyAddressView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_addresses, "field 'historyAddressView'", OrdersHistoryAddressView.class);
    target.orderStatisticsView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_statistics, "field 'orderStatisticsView'", OrderStatisticsView.class);
    target.cancelStateView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_cancel_state, "field 'cancelStateView'", OrdersHistoryCancelStateView.class);
    target.crewInfoView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_crew_info, "field 'crewInfoView'", CrewInfoView.class);
    target.orderRatingView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_rating, "field 'orderRatingView'", OrderHistoryRatingView.class);
    target.addRatingView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_add_rating, "field 'addRatingView'", OrdersHistoryAddFeedbackView.class);
    // The placeholder and the dividers below are fetched as plain views, so only their presence is
    // checked.
    target.bottomPlaceHolder = Utils.findRequiredView(source, R.id.orders_history_detail_bottom_placeholder, "field 'bottomPlaceHolder'");
    target.orderStatisticsDividerView = Utils.findRequiredView(source, R.id.orders_history_detail_statistics_divider, "field 'orderStatisticsDividerView'");
    target.orderCancelDividerView = Utils.findRequiredView(source, R.id.orders_history_detail_cancel_divider, "field 'orderCancelDividerView'");
    target.orderAnswersDividerView = Utils.findRequiredView(source, R.id.orders_history_detail_answers_divider, "field 'orderAnswersDividerView'");
    target.orderRatingDividerView = Utils.findRequiredView(source, R.id.orders_history_detail_rating_divider, "field 'orderRatingDividerView'");
    target.crewInfoDividerView = Utils.findRequiredView(source, R.id.orders_history_detail_crew_info_divider, "field 'crewInfoDividerView'");
    // Repeat and more options must both be Buttons.
    target.repeatOrderButton = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_repeat_button, "field 'repeatOrderButton'", Button.class);
    target.moreOptionsButton = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_more_options_button, "field 'moreOptionsButton'", Button.class);
    target.optionSeparatorView = Utils.findRequiredView(source, R.id.orders_history_detail_options_separator, "field 'optionSeparatorView'");
    // The chat map view's binding uses these same map ids, but each lookup searches only within
    // its own source. Here the touch layer is taken as a plain View.
    target.mapViewTouchableLayer = Utils.findRequiredView(source, R.id.map_view_touchable_layer, "field 'mapViewTouchableLayer'");
    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.map_view_container, "field 'mapContainer'", FrameLayout.class);
    target.tariffAttrView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_tariff_attr, "field 'tariffAttrView'", OrdersHistoryTariffAttrView.class);
    // The tariff attributes and tips blocks are view classes from this same package.
    target.tipsView = Utils.findRequiredViewAsType(source, R.id.orders_history_detail_tips, "field 'tipsView'", OrdersHistoryTipsView.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryDetailView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind throw at the check above.
    this.target = null;

    // Every field set in the constructor is nulled here, so the view no longer refers to the
    // layout's children.
    target.scrollView = null;
    target.swipeRefreshLayout = null;
    target.historyAddressView = null;
    target.orderStatisticsView = null;
    target.cancelStateView = null;
    target.crewInfoView = null;
    target.orderRatingView = null;
    target.addRatingView = null;
    target.bottomPlaceHolder = null;
    target.orderStatisticsDividerView = null;
    target.orderCancelDividerView = null;
    target.orderAnswersDividerView = null;
    target.orderRatingDividerView = null;
    target.crewInfoDividerView = null;
    target.repeatOrderButton = null;
    target.moreOptionsButton = null;
    target.optionSeparatorView = null;
    target.mapViewTouchableLayer = null;
    target.mapContainer = null;
    target.tariffAttrView = null;
    target.tipsView = null;
  }
}
