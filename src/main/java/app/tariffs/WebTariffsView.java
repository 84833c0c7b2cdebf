/*
 * The operations a tariffs tab controller offers: attaching a top bar together with a back
 * callback, installing web clients for a URL, and opening a URL with a BaseOrderActivity callback.
 */
package app.tariffs;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import mvp.BackCallback;

import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Контроллер для вкладки "Тарифы".
 */
public interface WebTariffsView {

    void bindTopBar(TopBarView topBar, BackCallback back);

    void setWebClients(String url, WebChromeClient chromeClient, WebViewClient webClient);

    void openUrl(String url, BaseOrderActivity.Callback callback);
}
