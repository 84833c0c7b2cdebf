package app.balancedetail.presenter;

import java.util.List;

import balance.BalanceItem;

import mvp.BackCallback;

import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The balance screen: the accounts in a pager, the chosen one's history under it.
 */
public interface BalanceDetailView {
    void setTopBar(TopBarView topBarView, BackCallback backCallback);

    /** The accounts, with the page of the one at selected shown; a page change goes to onSelect. */
    void showAccounts(List<AccountModel> accounts, int selected, OnAccountSelected onSelect);

    void showHistory(List<BalanceItem> items);

    void setProgress(boolean active);

    void showError(String message);

    interface OnAccountSelected {
        void onSelected(int position);
    }
}
