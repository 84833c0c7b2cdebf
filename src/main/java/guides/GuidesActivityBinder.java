package guides;

import app.guides.GuidesPresenter;

import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesView;

/**
 * Writes the given presenter and view straight into GuidesActivity's fields.
 */
public final class GuidesActivityBinder {

    public static void setPresenter(GuidesActivity activity, GuidesPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(GuidesActivity activity, GuidesView view) {
        activity.view = view;
    }
}
