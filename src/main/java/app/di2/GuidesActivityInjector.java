/*
 * Single inject method taking a GuidesActivity to receive its dependencies.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

public interface GuidesActivityInjector {

    void inject(GuidesActivity activity);

}
