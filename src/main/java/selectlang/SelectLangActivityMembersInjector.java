package selectlang;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

/**
 * Writes the given presenter and view straight into SelectLangActivity's fields.
 */
public final class SelectLangActivityMembersInjector {

    public static void injectPrimary(SelectLangActivity activity, SelectLangPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectSecondary(SelectLangActivity activity, SelectLangViewContract view) {
        activity.view = view;
    }
}
