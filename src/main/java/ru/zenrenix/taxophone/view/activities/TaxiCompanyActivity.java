package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.util.IntentUtils;
import app.util.PhoneUtils;
import app.zones.VtmInfo;

import auth.AuthStorage;

import ru.zenrenix.taxophone.R;

import vtm.VtmGroupProvider;

/**
 * The current taxi company: its name and how to reach it. A tap on the phone opens the dialer, on
 * the e-mail a mail app.
 */
public class TaxiCompanyActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);

        VtmInfo vtm = VtmGroupProvider.getInstance().getCurrentVtm();
        ((TextView) findViewById(R.id.taxi_company_name)).setText(vtm != null ? vtm.getCompanyName() : null);

        String phone = AuthStorage.getInstance().getPhone(vtm);
        bindContact(findViewById(R.id.taxi_company_phone), phone, v -> PhoneUtils.dial(this, phone));

        String email = AuthStorage.getInstance().getEmail(vtm);
        bindContact(findViewById(R.id.taxi_company_email), email, v -> IntentUtils.openUri(this, "mailto:" + email));
    }

    /**
     * A contact the company has not given stays hidden.
     */
    private static void bindContact(TextView view, String contact, View.OnClickListener onClick) {
        if (TextUtils.isEmpty(contact)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(contact);
            view.setOnClickListener(onClick);
        }
    }
}
