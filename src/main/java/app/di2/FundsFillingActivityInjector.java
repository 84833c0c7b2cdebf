/*
 * Single inject method taking a FundsFillingActivity to receive its dependencies.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public interface FundsFillingActivityInjector {

    void inject(FundsFillingActivity activity);

}
