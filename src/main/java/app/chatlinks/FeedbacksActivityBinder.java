package app.chatlinks;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

/**
 * Writes the given presenter and view straight into FeedbacksActivity's fields.
 */
public final class FeedbacksActivityBinder {

    public static void setPresenter(FeedbacksActivity activity, ChatLinksContract presenter) {
        activity.presenter = presenter;
    }

    public static void setView(FeedbacksActivity activity, FeedbacksViewContract view) {
        activity.view = view;
    }
}
