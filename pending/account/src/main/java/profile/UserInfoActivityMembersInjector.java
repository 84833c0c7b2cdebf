package profile;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

/**
 * Writes the profile screen's presenter (primary) and view (secondary) into UserInfoActivity.
 */
public final class UserInfoActivityMembersInjector {
    private UserInfoActivityMembersInjector() {
    }

    public static void injectPrimary(UserInfoActivity activity, UserInfoPresenterFactory presenter) {
        activity.presenter = presenter;
    }

    public static void injectSecondary(UserInfoActivity activity, UserInfoView2 view) {
        activity.view = view;
    }
}
