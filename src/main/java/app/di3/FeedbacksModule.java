package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.chatlinks.ChatLinksContract;
import app.chatlinks.ChatLinksPresenter;
import app.chatlinks.FeedbacksViewContract;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksView;

/**
 * Hands the contact screen a new presenter and a new view, both made on the screen's context.
 */
@Module
public class FeedbacksModule {
    private final Context context;

    public FeedbacksModule(Context context) {
        this.context = context;
    }

    @Provides
    public ChatLinksContract providePresenter() {
        return new ChatLinksPresenter(context);
    }

    @Provides
    public FeedbacksViewContract provideView() {
        return new FeedbacksView(context);
    }
}
