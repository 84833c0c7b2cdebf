/*
 * Single inject method taking a FeedbacksActivity to receive its dependencies.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public interface FeedbacksActivityInjector {

    void inject(FeedbacksActivity activity);

}
