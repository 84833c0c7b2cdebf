/*
 * Inflates the about layout into itself and fills it in one call, showInfo, which hides the parts
 * that have nothing to show.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * The company and its phone, and the way to the guides.
 */
public class AboutView extends LinearLayout {
    private final TextView company;
    private final TextView phone;
    private final View guides;

    public AboutView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_about_view, this, true);
        company = findViewById(R.id.about_company);
        phone = findViewById(R.id.about_phone);
        guides = findViewById(R.id.about_guides);
    }

    public void showInfo(String companyName, String companyPhone, boolean hasGuides) {
        company.setText(companyName);
        phone.setText(companyPhone);
        // A null or empty phone hides its line entirely rather than leaving a blank row.
        phone.setVisibility(TextUtils.isEmpty(companyPhone) ? GONE : VISIBLE);
        // The guides entry is shown only when hasGuides is true; its click listener comes from
        // setOnGuidesClick.
        guides.setVisibility(hasGuides ? VISIBLE : GONE);
    }

    public void setOnGuidesClick(OnClickListener listener) {
        guides.setOnClickListener(listener);
    }
}
