package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorReporter;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2;

/**
 * The state of the selected special-transport bundle (AppPreferences.getOrderBundle()): its number,
 * work type, and the selected order's state and vehicles. It shows what the app knows, then the
 * bundle as the server now has it.
 */
public class BundlesStatusActivity extends BaseActivity {

    /**
     * Which panel the bundle's screens show: its state, its attributes, or none.
     */
    public enum DisplayMode {
        STATE,
        ATTRS,
        NONE
    }

    private final AppPreferences preferences = AppPreferences.getInstance();
    private SpecialTransportBundleInfoView2 bundleInfoView;
    private Disposable updates;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_bundles_status);
        bundleInfoView = new SpecialTransportBundleInfoView2(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.bundle_status_top);
        ((FrameLayout) findViewById(R.id.plain_title).getParent()).addView(bundleInfoView, params);
        showBundle();
        updates = preferences.loadBundles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundles -> showBundle(), ErrorReporter.getInstance()::report);
    }

    /**
     * The bundle, refetched, is looked up again by its id; its first order is the one shown.
     */
    private void showBundle() {
        if (preferences.getOrderBundle() != null) {
            preferences.setCurrentBundleId(preferences.getOrderBundle().getId());
        }
        bundleInfoView.setCurrentBundle(preferences.getOrderBundle());
        bundleInfoView.setWorkTypes(preferences.getWorkTypes());
        bundleInfoView.setOrderBundles(preferences.getOrdersByBundle());
        bundleInfoView.onContentReady();
    }

    @Override
    protected void onDestroy() {
        if (updates != null) {
            updates.dispose();
        }
        super.onDestroy();
    }
}
