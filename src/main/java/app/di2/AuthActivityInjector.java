/*
 * Contract through which an AuthActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public interface AuthActivityInjector {

    void inject(AuthActivity activity);

}
