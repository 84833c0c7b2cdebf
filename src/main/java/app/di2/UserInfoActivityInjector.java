/*
 * Contract through which a UserInfoActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public interface UserInfoActivityInjector {

    void inject(UserInfoActivity activity);

}
