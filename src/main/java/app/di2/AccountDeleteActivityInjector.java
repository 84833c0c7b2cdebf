/*
 * Contract through which an AccountDeleteActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

public interface AccountDeleteActivityInjector {

    void inject(AccountDeleteActivity activity);

}
