/*
 * Contract through which an AboutActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

public interface AboutActivityInjector {

    void inject(AboutActivity activity);

}
