package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * The main menu's payment page: the payment options list, which asks it to refresh when its rows
 * change and whose promo code, bonus and invoice rows open the menu's panels for them.
 */
public class MainMenuContainer extends AbstractMenuView implements PaymentOptionsListView.PaymentOptionsListener {
    private final PaymentOptionsListView optionsView;

    public MainMenuContainer(Context context) {
        super(context);
        optionsView = new PaymentOptionsListView(context, null);
        optionsView.setListener(this);
        addView(optionsView);
    }

    /** Lays the page out again for the list's new rows. */
    public void refreshMenu() {
        requestLayout();
    }

    @Override
    public void setActive(boolean activeState) {
        optionsView.setActive(activeState);
    }

    @Override
    public void clearSubscriptions() {
    }

    @Override
    public void onContentReady() {
        optionsView.onContentReady();
    }

    /** The page is put away; it keeps nothing running to stop. */
    public void onPause() {
    }

    /** Whether the page holds payment option rows. */
    public boolean hasPaymentOptions() {
        return getChildCount() > 0;
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The host of the payment page. */
    public interface Listener {
        void onPaymentClick();

        void onAmountConfirmed();

        void onInvoiceRequested();

        void onInvoiceClosed();

        void refreshTabContent();

        void onPagesUpdated();

        void disableScroll();

        void enableScroll();

        void onBonusSelectClick();

        void showCodeInput();
    }

    @Override
    public void onOptionsUpdated() {
        listener.refreshTabContent();
    }

    @Override
    public void onBonusOpened() {
        listener.onBonusSelectClick();
    }

    @Override
    public void onCodesOpened() {
        listener.showCodeInput();
    }

    @Override
    public void onAddFundsWithPaymentRequested() {
        listener.onInvoiceRequested();
    }

    @Override
    public void onCardAgreementRejected() {
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
    }

    @Override
    public void onAddFundsRequested() {
    }

    @Override
    public void onBeforeOptionChange() {
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
    }
}
