package ru.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.di2.FamilyActivityInjectorFactory;
import app.di3.FamilyModule;
import app.family.FamilyPresenter;
import app.family.FamilyView2;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

/**
 * The user's family: members who may pay from the account, and what they may pay with. Back
 * leaves the add or edit form first, then the screen.
 */
public class FamilyActivity extends BaseActivity implements BackCallback {
    /**
     * Runs once when the screen closes, e.g. to refresh the menu that opened it.
     */
    private static BaseOrderActivity.Callback resultCallback;

    public FamilyPresenter familyPresenter;
    public FamilyView2 familyView;

    public static void start(Context context, BaseOrderActivity.Callback callback) {
        resultCallback = callback;
        context.startActivity(new Intent(context, FamilyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        FamilyActivityInjectorFactory.builder().setComponent(new FamilyModule(this)).build().inject(this);
        setViewInContainerById(R.id.container, (View) familyView);

        familyPresenter.attachView(familyView);
        familyView.setupTopBar(findViewById(R.id.top_bar_view), this);
        familyPresenter.refresh();
        familyPresenter.onViewReady();
        familyPresenter.loadData();
        // Loads what the family may pay with: the balance and the owner's cards.
        familyPresenter.onBackPressed();
    }

    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (!familyPresenter.isSelectionMode()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        familyPresenter.detachView();
        if (isFinishing() && resultCallback != null) {
            BaseOrderActivity.Callback callback = resultCallback;
            resultCallback = null;
            callback.execute();
        }
        super.onDestroy();
    }
}
