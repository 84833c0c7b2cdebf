package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.payment.PaymentManager;

/**
 * The bank's confirmation page of a card payment (3-D Secure), at the address PaymentManager
 * holds. Leaving it answers RESULT_OK to the opener's REQUEST_CODE, so the opener asks the server
 * how the payment stands.
 */
public class PaymentAuthActivity extends BaseActivity {
    public static final int REQUEST_CODE = 525;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String url = PaymentManager.getInstance().getConfirmationUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
        setResult(RESULT_OK);
    }
}
