package app.di3;

import app.chatlinks.ChatLinksContract;

/**
 * Provide factory for FeedbacksModule's presenter: every call asks the module for a new one.
 */
public final class FeedbacksPresenterFactory {
    private FeedbacksPresenterFactory() {
    }

    public static ChatLinksContract create(FeedbacksModule module) {
        return module.providePresenter();
    }
}
