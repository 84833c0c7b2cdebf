/*
 * Contract through which a BalanceDetailActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

public interface BalanceDetailActivityInjector {

    void inject(BalanceDetailActivity activity);

}
