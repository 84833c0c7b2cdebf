/*
 * Shows the policy text in one of two ways, chosen by policyStatus (CURRENT unless set). An
 * UPDATED policy goes in a dialog whose confirm action starts the acceptance request. Any other
 * status shows plain text. attachView has to come before setupTopBar and showContent, since both
 * use the view directly. Requests still pending when detachView clears the disposables are
 * dropped, so their callback never fires.
 */
package privacypolicy;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatActivity;

import analytics.Analytics;

import api.ApiClient;

import auth.AuthStorage;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import logging.ErrorReporter;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import settings.AppSettings;

/**
 * Shows the privacy policy. An UPDATED policy has to be accepted: the acceptance goes to the
 * server, then the callback hears of it; back is blocked until then.
 */
public class PrivacyPolicyPresenter2 implements PrivacyPolicyPresenter {
    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();

    Analytics analytics = Analytics.getInstance();
    AppSettings settings = AppSettings.getInstance();
    // Set by MapProviderBinder with the others; the session token comes from settings.
    AuthStorage authStorage = AuthStorage.getInstance();

    private PrivacyPolicyView2 view;
    private Callback callback;
    private PrivacyPolicyStatus policyStatus = PrivacyPolicyStatus.CURRENT;

    public PrivacyPolicyPresenter2(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(PrivacyPolicyView2 view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Clearing disposes any pending acceptance request, so its result never reaches
        // onAccepted.
        disposables.clear();
        view = null;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setPolicyStatus(PrivacyPolicyStatus policyStatus) {
        this.policyStatus = policyStatus;
    }

    /**
     * True where the policy is only read, so back may leave; false while an updated one waits for
     * acceptance.
     */
    @Override
    public boolean isPolicyRequired() {
        return policyStatus != PrivacyPolicyStatus.UPDATED;
    }

    @Override
    public void setupTopBar(TopBarView topBar, BackCallback backCallback) {
        view.initTopBar(topBar, backCallback, context.getString(R.string.privacy_policy_title), false);
    }

    @Override
    public void showContent() {
        // The resource holds HTML markup, which fromHtml turns into styled text.
        Spanned text = Html.fromHtml(context.getString(R.string.privacy_policy_text));
        if (policyStatus == PrivacyPolicyStatus.UPDATED) {
            // The dialog takes a Kotlin function, so the lambda has to return Unit.INSTANCE.
            view.showDialog(text, () -> {
                accept();
                return Unit.INSTANCE;
            });
        } else {
            view.showText(text);
        }
    }

    @Override
    public void openScreen(AppCompatActivity host, Class<?> descriptor) {
        // Logs the class's simple name, so a descriptor class named PaymentActivity becomes
        // "on_screen_PaymentActivity".
        analytics.logEvent("on_screen_" + descriptor.getSimpleName());
    }

    private void accept() {
        // The token is read on the calling thread before the request moves to the io scheduler.
        String token = settings.getAuthToken();
        disposables.add(Completable.fromAction(() -> ApiClient.dataOf(ApiClient.getInstance().acceptPrivacyPolicy(token)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAccepted, ErrorReporter.getInstance()::reportError));
    }

    private void onAccepted() {
        if (callback != null) {
            callback.onAccepted();
        }
    }
}
