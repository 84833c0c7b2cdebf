package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import mvp.BackCallback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The tariffs web page; links open inside it.
 */
public class TariffsPageView extends FrameLayout {
    private final WebView webView;

    public TariffsPageView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void bindTopBar(TopBarView topBar, BackCallback back, String title) {
        topBar.setTitle(title);
        topBar.setClickListener(v -> back.call());
    }

    public void openUrl(String url) {
        webView.loadUrl(url);
    }
}
