package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.main_menu.CodeInputView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import screens.PaymentOptionsScreen;

/**
 * The user's payment methods from the side menu: the options list as the main screen shows it,
 * with its balance, bound cards (removable) and the rows that add a card or top up.
 */
public class PaymentOptionsActivity extends BaseActivity implements PaymentOptionsListView.PaymentOptionsListener, BackCallback {
    private PaymentOptionsListView optionsView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PaymentOptionsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.screen_payment_options));
        topBar.setClickListener(v -> call());
        optionsView = new PaymentOptionsListView(this, null);
        optionsView.setViewState(PaymentOptionsScreen.MAIN_SCREEN);
        optionsView.setListener(this);
        setViewInContainerById(R.id.container, optionsView);
        optionsView.onContentReady();
        // The client's data, which the main screen has loaded, once shown: each attach marks it as not loaded yet
        optionsView.post(optionsView::updateViewState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also back with no card: the rebuilt list's add-card row takes a tap again.
        if (requestCode == AddCardActivity.REQUEST_CODE) {
            optionsView.onContentReady();
        }
    }

    /** The list's messages (a card deleted or not) show over it. */
    @Override
    public void showMessage(int resId) {
        showMessageInView(findViewById(R.id.container), resId, false);
    }

    @Override
    public void call() {
        onBackPressed();
    }

    /** The gate takes a new card on the add-card screen. */
    @Override
    public void onCardAgreementRejected() {
        AddCardActivity.start(this);
    }

    @Override
    public void onAddFundsRequested() {
        FundsFillingActivity.start(this, optionsView::reloadAccounts);
    }

    @Override
    public void onAddFundsWithPaymentRequested() {
        onAddFundsRequested();
    }

    @Override
    public void onOptionsUpdated() {
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
    }

    /** The bonus and promo code rows show their panel in the list's place; back shows the list again. */
    @Override
    public void onBonusOpened() {
        MenuBonusView bonusView = new MenuBonusView(this);
        showPanel(bonusView);
        bonusView.onContentReady();
    }

    @Override
    public void onCodesOpened() {
        CodeInputView codeView = new CodeInputView(this);
        showPanel(codeView);
        codeView.onContentReady();
    }

    private void showPanel(View panel) {
        setChildViewById(R.id.container, panel);
        pendingBack = () -> {
            setChildViewById(R.id.container, optionsView);
            optionsView.onContentReady();
            optionsView.updateViewState();
        };
    }

    @Override
    public void onBeforeOptionChange() {
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
    }
}
