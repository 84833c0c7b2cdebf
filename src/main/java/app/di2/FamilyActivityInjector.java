/*
 * Contract through which a FamilyActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public interface FamilyActivityInjector {

    void inject(FamilyActivity activity);

}
