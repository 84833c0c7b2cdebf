package about;

import app.about.AboutPresenter;

import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.about.AboutView;

/**
 * Writes the given presenter and view straight into AboutActivity's fields.
 */
public final class AboutActivityMembersInjector {

    public static void injectPrimary(AboutActivity activity, AboutPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectSecondary(AboutActivity activity, AboutView view) {
        activity.view = view;
    }
}
