/*
 * Holds a WebView built in code that fills this frame, with JavaScript and DOM storage turned on.
 * setWebClients installs the given chrome and page clients before loading the URL, so they handle
 * that load. openUrl uses it with a default chrome client and a page client whose only addition is
 * running the callback when a page finishes. bindTopBar titles the bar and routes its click to the
 * back callback.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.tariffs.WebTariffsView;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The tariffs web page; links open inside it.
 */
public class TariffsPageView extends FrameLayout implements WebTariffsView {
    private final WebView webView;

    public TariffsPageView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void bindTopBar(TopBarView topBar, BackCallback back) {
        topBar.setTitle(getContext().getString(R.string.tariffs_title));
        topBar.setClickListener(v -> back.call());
    }

    @Override
    public void setWebClients(String url, WebChromeClient chromeClient, WebViewClient webClient) {
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webClient);
        webView.loadUrl(url);
    }

    /**
     * The callback runs once the page has loaded.
     */
    @Override
    public void openUrl(String url, BaseOrderActivity.Callback callback) {
        setWebClients(url, new WebChromeClient(), new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                // onPageFinished fires for each page this WebView finishes, so following a link
                // runs the callback again.
                callback.execute();
            }
        });
    }
}
