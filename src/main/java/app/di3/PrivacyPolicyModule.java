package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import privacypolicy.PrivacyPolicyPresenter;
import privacypolicy.PrivacyPolicyPresenter2;
import privacypolicy.PrivacyPolicyView2;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView;

/**
 * Hands the privacy policy screen a new presenter and a new view, both made on the screen's context.
 */
@Module
public class PrivacyPolicyModule {
    private final Context context;

    public PrivacyPolicyModule(Context context) {
        this.context = context;
    }

    @Provides
    public PrivacyPolicyPresenter providePresenter() {
        return new PrivacyPolicyPresenter2(context);
    }

    @Provides
    public PrivacyPolicyView2 provideView() {
        return new PrivacyPolicyView(context);
    }
}
