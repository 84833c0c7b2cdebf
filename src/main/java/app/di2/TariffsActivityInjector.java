/*
 * Contract through which a TariffsActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public interface TariffsActivityInjector {

    void inject(TariffsActivity activity);

}
