package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;

/**
 * The card agreement as text. The card agreement dialog opens it when the loaded agreement is
 * not a web link; it keeps that text as the selected card id, which is what this screen shows.
 */
public class AgreementActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_agreement_title);
        TextView text = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.medium_margin);
        text.setPadding(padding, padding, padding, padding);
        text.setText(PaymentManager.getInstance().getSelectedCardId());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
