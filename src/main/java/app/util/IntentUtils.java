package app.util;

import android.widget.ProgressBar;
import android.webkit.WebViewClient;
import android.webkit.WebView;
import android.view.View;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import logging.ErrorReporter;

/**
 * Opening other apps for links, mail and calls.
 */
public class IntentUtils {

    /**
     * Opens the app that handles the address, e.g. a mail app for "mailto:"; without one nothing
     * opens and the failure is reported.
     */
    public static void openUri(Context context, String uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Opens the dialer for a "callto:" link; without a dialer the failure goes to the reporter.
     */
    public static void makeCall(Context context, String url, ErrorReporter errorReporter) {
        String number = url.startsWith("callto:") ? url.substring("callto:".length()) : url;
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), errorReporter);
    }

    /**
     * Starts what an "intent:" link describes, or opens a "market:" link in the store app.
     */
    public static void openIntent(Context context, String url, ErrorReporter errorReporter) {
        try {
            Intent intent = url.startsWith("intent")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            start(context, intent, errorReporter);
        } catch (java.net.URISyntaxException e) {
            errorReporter.report(e);
        }
    }

    public static void openBrowser(Context context, String url, ErrorReporter errorReporter) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), errorReporter);
    }

    private static void start(Context context, Intent intent, ErrorReporter errorReporter) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            errorReporter.report(e);
        }
    }

    /**
     * Keeps a page's links in the app that handles them and hides the progress bar once the page
     * is loaded.
     */
    public static WebViewClient createWebViewClient(ProgressBar progressBar, Context context) {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openUri(context, url);
                return true;
            }
        };
    }
}
