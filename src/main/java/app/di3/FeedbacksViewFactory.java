package app.di3;

import app.chatlinks.FeedbacksViewContract;

/**
 * Provide factory for FeedbacksModule's view: every call asks the module for a new one.
 */
public final class FeedbacksViewFactory {
    private FeedbacksViewFactory() {
    }

    public static FeedbacksViewContract create(FeedbacksModule module) {
        return module.provideView();
    }
}
