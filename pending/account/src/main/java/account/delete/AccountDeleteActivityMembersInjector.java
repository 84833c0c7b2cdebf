package account.delete;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

/**
 * Writes the account deletion screen's presenter (primary) and view (secondary) into its activity.
 */
public final class AccountDeleteActivityMembersInjector {
    private AccountDeleteActivityMembersInjector() {
    }

    public static void injectPrimary(AccountDeleteActivity activity, AccountDeleteContract.Presenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectSecondary(AccountDeleteActivity activity, AccountDeleteView view) {
        activity.view = view;
    }
}
