/*
 * Fills the view fields of an OrderDetailView from an inflated hierarchy and clears them again on
 * unbind. The fields fall into sections, each found by its own ids: scroll and root containers,
 * track, tariff and cost, payment, requirements, pre-order time, comment, phone, a status message,
 * crew info and partner info. Several sections combine a title, an edit icon, a clickable area and
 * a divider. The constructor assigns every field in one pass, and unbind nulls the same set, after
 * which this binding cannot be used again.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;

import binder.ViewFinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public final class OrderDetailView_ViewBinding implements Unbinder {
  private OrderDetailView target;

  public OrderDetailView_ViewBinding(OrderDetailView target, View view) {
    this.target = target;

    // The third argument names the target field. For typed lookups, the fourth gives the class
    // that the field is declared with.
    target.scrollView = ViewFinder.findRequiredViewAsType(view, R.id.scroll, "field 'scrollView'", NestedScrollView.class);
    target.rootView = ViewFinder.findRequiredViewAsType(view, R.id.root, "field 'rootView'", ConstraintLayout.class);
    target.trackTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.track_title, "field 'trackTitleTextView'", TextView.class);
    target.trackEditImageView = ViewFinder.findRequiredViewAsType(view, R.id.track_edit_icon, "field 'trackEditImageView'", ImageView.class);
    // Clickable areas and dividers are requested with no type, so their layout elements may be any
    // view class.
    target.trackClickable = ViewFinder.findRequiredView(view, R.id.track_clickable, "field 'trackClickable'");
    // The address block is a custom OrdersHistoryAddressView from the parent view package, not a
    // plain text field.
    target.ordersAddressView = ViewFinder.findRequiredViewAsType(view, R.id.address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
    target.tariffTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.tariff_title, "field 'tariffTitleTextView'", TextView.class);
    target.tariffEditImageView = ViewFinder.findRequiredViewAsType(view, R.id.tariff_edit_icon, "field 'tariffEditImageView'", ImageView.class);
    target.tariffClickable = ViewFinder.findRequiredView(view, R.id.tariff_clickable, "field 'tariffClickable'");
    // Tariff name and order cost are separate text fields with their own ids, in addition to the
    // tariff title, edit icon and clickable area.
    target.tariffNameTextView = ViewFinder.findRequiredViewAsType(view, R.id.tariff_name, "field 'tariffNameTextView'", TextView.class);
    target.orderCostTextView = ViewFinder.findRequiredViewAsType(view, R.id.order_cost, "field 'orderCostTextView'", TextView.class);
    target.paymentTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_title, "field 'paymentTitleTextView'", TextView.class);
    // Payment has three title and value pairs whose ids are numbered 0 to 2. The two combo fields
    // come from payment_0_1_line_value and payment_1_2_line_value, which are separate from the
    // per-row values.
    target.paymentFirstLineTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_0_line_title, "field 'paymentFirstLineTextView'", TextView.class);
    target.paymentSecondLineTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_1_line_title, "field 'paymentSecondLineTextView'", TextView.class);
    target.paymentThirdLineTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_2_line_title, "field 'paymentThirdLineTextView'", TextView.class);
    target.paymentFirstValueTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_0_line_value, "field 'paymentFirstValueTextView'", TextView.class);
    target.paymentSecondValueTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_1_line_value, "field 'paymentSecondValueTextView'", TextView.class);
    target.paymentThirdValueTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_2_line_value, "field 'paymentThirdValueTextView'", TextView.class);
    target.paymentComboValueTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_0_1_line_value, "field 'paymentComboValueTextView'", TextView.class);
    target.paymentCombo2ValueTextView = ViewFinder.findRequiredViewAsType(view, R.id.payment_1_2_line_value, "field 'paymentCombo2ValueTextView'", TextView.class);
    target.paymentClickable = ViewFinder.findRequiredView(view, R.id.payment_clickable, "field 'paymentClickable'");
    // The payment edit icon is stored as paymentIcon, not under the EditImageView naming used by
    // the other sections.
    target.paymentIcon = ViewFinder.findRequiredViewAsType(view, R.id.payment_edit_icon, "field 'paymentIcon'", ImageView.class);
    target.paymentDivider = ViewFinder.findRequiredView(view, R.id.payment_divider, "field 'paymentDivider'");
    target.requirementsTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.requirements_title, "field 'requirementsTitleTextView'", TextView.class);
    target.requirementsEditImageView = ViewFinder.findRequiredViewAsType(view, R.id.requirements_icon, "field 'requirementsEditImageView'", ImageView.class);
    // Requirements are held in a LinearLayout container rather than a single text field.
    target.requirementsLayout = ViewFinder.findRequiredViewAsType(view, R.id.order_requirements, "field 'requirementsLayout'", LinearLayout.class);
    target.requirementsDivider = ViewFinder.findRequiredView(view, R.id.requirements_divider, "field 'requirementsDivider'");
    target.requirementsClickable = ViewFinder.findRequiredView(view, R.id.requirements_clickable, "field 'requirementsClickable'");
    // The pre-order section binds a title, an edit icon and a date-time text, with no clickable
    // area or divider.
    target.preOrderTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.pre_order_title, "field 'preOrderTitleTextView'", TextView.class);
    target.preOrderTimeEditImageView = ViewFinder.findRequiredViewAsType(view, R.id.pre_order_edit_icon, "field 'preOrderTimeEditImageView'", ImageView.class);
    target.preOrderDateTimeTextView = ViewFinder.findRequiredViewAsType(view, R.id.pre_order_date_time, "field 'preOrderDateTimeTextView'", TextView.class);
    target.commentTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.comment_title, "field 'commentTitleTextView'", TextView.class);
    target.commentEditImageView = ViewFinder.findRequiredViewAsType(view, R.id.comment_edit_icon, "field 'commentEditImageView'", ImageView.class);
    target.commentContentTextView = ViewFinder.findRequiredViewAsType(view, R.id.comment_content, "field 'commentContentTextView'", TextView.class);
    target.commentClickable = ViewFinder.findRequiredView(view, R.id.comment_clickable, "field 'commentClickable'");
    target.commentDivider = ViewFinder.findRequiredView(view, R.id.comment_divider, "field 'commentDivider'");
    target.phoneTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.phone_title, "field 'phoneTitleTextView'", TextView.class);
    target.phoneEditImageView = ViewFinder.findRequiredViewAsType(view, R.id.phone_edit_icon, "field 'phoneEditImageView'", ImageView.class);
    target.phoneContentTextView = ViewFinder.findRequiredViewAsType(view, R.id.phone_content, "field 'phoneContentTextView'", TextView.class);
    target.phoneClickable = ViewFinder.findRequiredView(view, R.id.phone_clickable, "field 'phoneClickable'");
    target.phoneDivider = ViewFinder.findRequiredView(view, R.id.phone_divider, "field 'phoneDivider'");
    // statusMessage stands alone, with no title, icon or divider bound for it.
    target.statusMessage = ViewFinder.findRequiredViewAsType(view, R.id.detail_status_message, "field 'statusMessage'", TextView.class);
    // CrewInfoView belongs to this package, and its divider is found under crew_info_view_divider.
    target.crewInfoView = ViewFinder.findRequiredViewAsType(view, R.id.detail_crew_info_view, "field 'crewInfoView'", CrewInfoView.class);
    target.crewInfoDivider = ViewFinder.findRequiredView(view, R.id.crew_info_view_divider, "field 'crewInfoDivider'");
    target.partnerTitleTextView = ViewFinder.findRequiredViewAsType(view, R.id.partner_info_title, "field 'partnerTitleTextView'", TextView.class);
    target.partnerClickable = ViewFinder.findRequiredView(view, R.id.partner_info_clickable, "field 'partnerClickable'");
    target.partnerDivider = ViewFinder.findRequiredView(view, R.id.partner_info_divider, "field 'partnerDivider'");
    // The partner section's image comes from partner_info_title_arrow and is stored as
    // partnerInfoImageView.
    target.partnerInfoImageView = ViewFinder.findRequiredViewAsType(view, R.id.partner_info_title_arrow, "field 'partnerInfoImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    OrderDetailView target = this.target;
    // A repeated call throws, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields nulled here must match the constructor's assignments one for one. Any bound field
    // left out keeps its view reachable from the target after unbind.
    target.scrollView = null;
    target.rootView = null;
    target.trackTitleTextView = null;
    target.trackEditImageView = null;
    target.trackClickable = null;
    target.ordersAddressView = null;
    target.tariffTitleTextView = null;
    target.tariffEditImageView = null;
    target.tariffClickable = null;
    target.tariffNameTextView = null;
    target.orderCostTextView = null;
    target.paymentTitleTextView = null;
    target.paymentFirstLineTextView = null;
    target.paymentSecondLineTextView = null;
    target.paymentThirdLineTextView = null;
    target.paymentFirstValueTextView = null;
    target.paymentSecondValueTextView = null;
    target.paymentThirdValueTextView = null;
    target.paymentComboValueTextView = null;
    target.paymentCombo2ValueTextView = null;
    target.paymentClickable = null;
    target.paymentIcon = null;
    target.paymentDivider = null;
    target.requirementsTitleTextView = null;
    target.requirementsEditImageView = null;
    target.requirementsLayout = null;
    target.requirementsDivider = null;
    target.requirementsClickable = null;
    target.preOrderTitleTextView = null;
    target.preOrderTimeEditImageView = null;
    target.preOrderDateTimeTextView = null;
    target.commentTitleTextView = null;
    target.commentEditImageView = null;
    target.commentContentTextView = null;
    target.commentClickable = null;
    target.commentDivider = null;
    target.phoneTitleTextView = null;
    target.phoneEditImageView = null;
    target.phoneContentTextView = null;
    target.phoneClickable = null;
    target.phoneDivider = null;
    target.statusMessage = null;
    target.crewInfoView = null;
    target.crewInfoDivider = null;
    target.partnerTitleTextView = null;
    target.partnerClickable = null;
    target.partnerDivider = null;
    target.partnerInfoImageView = null;
  }

}
