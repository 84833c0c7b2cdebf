package modules;

import app.di3.PrivacyPolicyModule;

import privacypolicy.PrivacyPolicyPresenter;

/**
 * Provide factory for PrivacyPolicyModule's presenter: every call asks the module for a new one.
 */
public final class PrivacyPolicyModulePrimaryFactory {
    private PrivacyPolicyModulePrimaryFactory() {
    }

    public static PrivacyPolicyPresenter provide(PrivacyPolicyModule module) {
        return module.providePresenter();
    }
}
