package ru.zenrenix.taxophone.view.view.main_menu;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * The main menu's payment page: the client's accounts to order on, above the payment options list,
 * which asks it to refresh when its rows change and whose promo code, bonus and invoice rows open
 * the menu's panels for them.
 */
public class MainMenuContainer extends AbstractMenuView implements PaymentOptionsListView.PaymentOptionsListener, ClientTypeHorizontalListView.ClientTypeListener {
    private final PaymentOptionsListView optionsView;
    private final ClientTypeHorizontalListView clientsView;

    public MainMenuContainer(Context context) {
        super(context);
        optionsView = new PaymentOptionsListView(context, null);
        optionsView.setListener(this);
        clientsView = new ClientTypeHorizontalListView(context, null);
        clientsView.setListener(this);
        // The list finds this page as its parent's parent (refreshParentMenu).
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(clientsView);
        column.addView(optionsView);
        addView(column);
    }

    /** The list's rows changed: the menu's tabs and footer follow them. */
    public void refreshMenu() {
        listener.refreshTabContent();
    }

    @Override
    public void setActive(boolean activeState) {
        optionsView.setActive(activeState);
        clientsView.setSelectable(activeState);
    }

    @Override
    public void clearSubscriptions() {
        clientsView.unsubscribe();
    }

    /** The list with the client's sums, which the main screen has loaded, once attached: each attach marks them as not loaded yet. */
    @Override
    public void onContentReady() {
        optionsView.onContentReady();
        optionsView.post(optionsView::updateViewState);
    }

    /** The page is put away; it keeps nothing running to stop. */
    public void onPause() {
    }

    /** Whether the page holds payment option rows. */
    public boolean hasPaymentOptions() {
        return ((ViewGroup) optionsView.findViewById(R.id.payment_options_list_layout)).getChildCount() > 0;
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
        AddCardActivity.start((Activity) getContext());
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
    }

    @Override
    public void onAddFundsRequested() {
        FundsFillingActivity.start(getContext(), optionsView::reloadAccounts);
    }

    @Override
    public void onBeforeOptionChange() {
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
    }

    /** The accounts scroll sideways: the pager holds still meanwhile. */
    @Override
    public void onTouchStart() {
        listener.disableScroll();
    }

    @Override
    public void onTouchEnd() {
        listener.enableScroll();
    }

    /** Another account: its payment options. */
    @Override
    public void onClientSelected() {
        optionsView.onContentReady();
        listener.refreshTabContent();
    }

    @Override
    public void onAddClientRequested() {
        FamilyActivity.start(getContext(), optionsView::onContentReady);
    }
}
