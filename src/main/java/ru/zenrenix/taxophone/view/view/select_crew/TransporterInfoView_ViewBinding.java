/*
 * Binds the fields of a TransporterInfoView to views found by id inside a source view, and clears
 * them again on unbind.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class TransporterInfoView_ViewBinding implements Unbinder {
  /**
   * Holds the bound view until unbind; a null value afterwards marks the binding as cleared.
   */
  private TransporterInfoView target;

  public TransporterInfoView_ViewBinding(TransporterInfoView target, View source) {
    this.target = target;

    // Each lookup is required: ButterKnife's Utils throws if the id is missing or the view has the
    // wrong type, naming the field in the message.
    target.header = Utils.findRequiredViewAsType(source, R.id.transporter_header, "field 'header'", TextView.class);
    // Divider fields are plain Views, so no type cast is checked for them.
    target.paymentDivider = Utils.findRequiredView(source, R.id.transporter_header_divider, "field 'paymentDivider'");
    target.driverInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_title, "field 'driverInfoTitle'", TextView.class);
    target.driverInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_content, "field 'driverInfoContent'", TextView.class);
    target.driverInfoDivider = Utils.findRequiredView(source, R.id.transporter_driver_info_divider, "field 'driverInfoDivider'");
    target.partnerInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_title, "field 'partnerInfoTitle'", TextView.class);
    target.partnerInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_content, "field 'partnerInfoContent'", TextView.class);
    target.partnerInfoDivider = Utils.findRequiredView(source, R.id.transporter_partner_info_divider, "field 'partnerInfoDivider'");
  }

  @Override
  public void unbind() {
    TransporterInfoView target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field bound in the constructor is set to null here, so the target holds no view
    // references after unbind.
    target.header = null;
    target.paymentDivider = null;
    target.driverInfoTitle = null;
    target.driverInfoContent = null;
    target.driverInfoDivider = null;
    target.partnerInfoTitle = null;
    target.partnerInfoContent = null;
    target.partnerInfoDivider = null;
  }
}
