package balancedetail;

import app.balancedetail.presenter.BalanceDetailPresenter;
import app.balancedetail.presenter.BalanceDetailView;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

/**
 * Writes the balance screen's presenter (primary) and view (secondary) into its activity.
 */
public final class BalanceDetailActivityMembersInjector {
    private BalanceDetailActivityMembersInjector() {
    }

    public static void injectPrimary(BalanceDetailActivity activity, BalanceDetailPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectSecondary(BalanceDetailActivity activity, BalanceDetailView view) {
        activity.view = view;
    }
}
