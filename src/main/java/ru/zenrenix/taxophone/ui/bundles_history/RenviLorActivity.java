package ru.zenrenix.taxophone.ui.bundles_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import app.di2.RenviLorActivityInjectorFactory;
import app.di3.RenviLorModule;

import renvilor.RenviLorDetailViewContract;
import renvilor.RenviLorScreen;
import renvilor.RenviLorView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * The history of special-transport bundles: the list, and one bundle's orders, crew and map. U is
 * the screen's presenter, V its content; RenviLorActivityBinder sets both.
 */
public class RenviLorActivity extends BaseActivity {
    public RenviLorView U;
    public RenviLorDetailViewContract V;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RenviLorActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_renvi_lor);
        RenviLorActivityInjectorFactory.builder().setComponent(new RenviLorModule(this)).build().inject(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.bundle_status_top);
        ((FrameLayout) findViewById(R.id.plain_title).getParent()).addView((View) V, params);
        U.setBackHandler(this::finish);
        U.attachView(V);
        U.start();
    }

    /**
     * From a bundle, back returns to the list; from the list it closes the screen. While the
     * bundles load, back waits.
     */
    @Override
    public void onBackPressed() {
        if (!U.isBackEnabled()) {
            return;
        }
        if (U.getScreen() == RenviLorScreen.BUNDLE_DETAIL) {
            U.setScreen(RenviLorScreen.BUNDLES_LIST);
            U.start();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        U.detachView();
        super.onDestroy();
    }
}
