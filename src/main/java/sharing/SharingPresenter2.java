/*
 * Loads the signed-in client's promo code and its bonus figures from the server and shows them on
 * four view lines, with sharing off until they arrive. refresh, which start also runs, turns
 * sharing off, fetches on the io scheduler and hands the answer to onLoaded on the main thread.
 * onLoaded fills the lines and turns sharing on with a callback bound to that code. Pressing share
 * logs an analytics event and passes the code to the share listener, if one is set. A view must be
 * attached before start or refresh; detachView drops any pending request and the view.
 */
package sharing;

import android.content.Context;

import com.google.gson.JsonObject;

import analytics.Analytics;

import api.ApiClient;

import app.payment.PaymentManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import logging.ErrorReporter;

import promo.PromoManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

import settings.AppSettings;

/**
 * Invite friends: the client's promo code from the server and what it gives the friend and the
 * client. Sharing is offered once the code is there; the share listener sends it on.
 */
public class SharingPresenter2 implements SharingPresenter {
    private final Context context;
    /**
     * Holds the promo request so detachView can dispose of it; clear() leaves the container usable
     * for a later refresh.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    Analytics analytics = Analytics.getInstance();
    ErrorReporter errorReporter = ErrorReporter.getInstance();
    PaymentManager paymentManager;
    PromoManager promoManager;

    private SharingView2 view;
    private ShareListener shareListener;
    private SharingActivity.ActivityListener activityListener;

    public SharingPresenter2(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(SharingView2 view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    @Override
    public void start() {
        refresh();
    }

    @Override
    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    @Override
    public void setActivityListener(SharingActivity.ActivityListener listener) {
        activityListener = listener;
    }

    @Override
    public Analytics getRouter() {
        return analytics;
    }

    @Override
    public void refresh() {
        // The callback returns Unit.INSTANCE because the view takes a Kotlin function; sharing
        // stays off until onLoaded turns it back on.
        view.setShareEnabled(false, () -> Unit.INSTANCE);
        String token = AppSettings.getInstance().getAuthToken();
        // Errors go only to the error reporter, so after a failed load sharing stays disabled
        // until the next refresh.
        disposables.add(Single.fromCallable(() -> ApiClient.dataOf(ApiClient.getInstance().getPromoCode(token)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoaded, errorReporter::reportError));
    }

    private void onLoaded(JsonObject promo) {
        // Skips the update when no view is attached at the moment the answer is delivered.
        if (view == null) {
            return;
        }
        String code = promo.get("promo_code").getAsString();
        view.setFirstLineValue(code);
        view.setSecondLineValue(context.getString(R.string.sharing_friend_bonus, promo.get("friend_bonus").getAsInt()));
        view.setThirdLineValue(context.getString(R.string.sharing_owner_bonus, promo.get("owner_bonus").getAsInt()));
        view.setFourLineValue(context.getString(R.string.sharing_friends_count, promo.get("friends_count").getAsInt()));
        // The lambda captures this load's code, so a later refresh replaces what share sends.
        view.setShareEnabled(true, () -> {
            share(code);
            return Unit.INSTANCE;
        });
    }

    private void share(String code) {
        analytics.logEvent("on_sharing_sent");
        if (shareListener != null) {
            shareListener.onShareSent(code);
        }
    }

    @Override
    public void close() {
        if (activityListener != null) {
            activityListener.onClose();
        }
    }
}
