package app.di2;

import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;

/**
 * Fills the injectable members of the given RenviLorActivity.
 */
public interface RenviLorActivityInjector {

    void inject(RenviLorActivity activity);

}
