/*
 * Shows the driver's name and the partner company of the crew that the stored order's
 * getSourcePoint returns. The partner title, text and divider are hidden when there is no company
 * name. setCreatedOrder only stores the order, and the views change only when onContentReady runs,
 * so the order has to be set before that call.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.order2.Order;

import butterknife.ButterKnife;

import crew.Crew;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * Who carries the running order: its driver and the partner company the crew works for.
 */
public class TransporterInfoView extends BaseOverScrollView {

    TextView header;
    View paymentDivider;
    TextView driverInfoTitle;
    TextView driverInfoContent;
    View driverInfoDivider;
    TextView partnerInfoTitle;
    TextView partnerInfoContent;
    View partnerInfoDivider;

    private Order order;

    public TransporterInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_transporter_info_view, this, true);
        ButterKnife.bind(this);
    }

    public void setCreatedOrder(Order order) {
        this.order = order;
    }

    @Override
    public void onContentReady() {
        // A null order or crew gives null texts and hides the partner rows. The header, title and
        // divider fields are not changed here.
        Crew crew = order != null ? order.getSourcePoint() : null;
        String company = crew != null ? crew.getCompanyName() : null;
        driverInfoContent.setText(crew != null ? crew.getName() : null);
        partnerInfoContent.setText(company);
        int partnerVisibility = company != null ? VISIBLE : GONE;
        partnerInfoTitle.setVisibility(partnerVisibility);
        partnerInfoContent.setVisibility(partnerVisibility);
        partnerInfoDivider.setVisibility(partnerVisibility);
    }
}
