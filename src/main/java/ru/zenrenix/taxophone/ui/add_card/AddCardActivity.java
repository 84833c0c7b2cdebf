/*
 * Hosts the add-card screen: injection supplies a MainMenuView and a CardView, the card view goes
 * into the container, and the menu object is attached to it, given this activity as its listener
 * and back callback, and started. Its outcome comes back through onSuccess, onError and onFinish,
 * each closing the screen; only onSuccess sets a result.
 */
package ru.zenrenix.taxophone.ui.add_card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.di2.AddCardActivityInjectorFactory;
import app.di3.AddCardModule;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;

import ui.CardView;
import ui.MainMenuView;

/**
 * Adding a bank card (AddCardPresenter, whose view is the card form). The opener hears of a card
 * added by RESULT_OK for REQUEST_CODE.
 */
public class AddCardActivity extends BaseActivity implements BackCallback, MainMenuView.MenuListener {
    public static final int REQUEST_CODE = 421;

    public MainMenuView menuView;
    public CardView cardView;

    public static void start(Activity activity) {
        // Started for a result so the opening activity receives REQUEST_CODE with the outcome in
        // onActivityResult.
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        AddCardActivityInjectorFactory.builder().setComponent(new AddCardModule(this)).build().inject(this);
        // The view goes into the container, and the cast on the next line needs the injected
        // CardView to be an AddCardView, whose add button then calls showMenu.
        setViewInContainerById(R.id.container, (View) cardView);
        ((AddCardView) cardView).setOnAddClick(v -> menuView.showMenu());

        menuView.attachView(cardView);
        menuView.setMenuListener(this);
        menuView.bindTopBar(findViewById(R.id.top_bar_view), this);
        menuView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        menuView.openActivity(this, AddCardActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return carrying PaymentAuthActivity's request code refreshes; other results are
        // left to super.
        if (requestCode == PaymentAuthActivity.REQUEST_CODE) {
            menuView.refresh();
        }
    }

    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // When canGoBack is false the back press is swallowed; call() routes the top bar's back
        // through the same check.
        if (menuView.canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError() {
        // Without setResult the opener sees RESULT_CANCELED, as it does after onFinish.
        finish();
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    protected void onDestroy() {
        menuView.detachView();
        super.onDestroy();
    }
}
