package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

/**
 * The main menu's payment page. Its payment options list asks it to refresh when its rows change.
 */
public class MainMenuContainer extends AbstractMenuView {

    public MainMenuContainer(Context context) {
        super(context);
    }

    /** Lays the page out again for the list's new rows. */
    public void refreshMenu() {
        requestLayout();
    }

    @Override
    public void setActive(boolean activeState) {
    }

    @Override
    public void clearSubscriptions() {
    }

    @Override
    public void onContentReady() {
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
    }
}
