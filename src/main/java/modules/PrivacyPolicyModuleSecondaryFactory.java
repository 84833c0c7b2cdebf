package modules;

import app.di3.PrivacyPolicyModule;

import privacypolicy.PrivacyPolicyView2;

/**
 * Provide factory for PrivacyPolicyModule's view: every call asks the module for a new one.
 */
public final class PrivacyPolicyModuleSecondaryFactory {
    private PrivacyPolicyModuleSecondaryFactory() {
    }

    public static PrivacyPolicyView2 provide(PrivacyPolicyModule module) {
        return module.provideView();
    }
}
