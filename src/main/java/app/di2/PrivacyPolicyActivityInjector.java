/*
 * Declares injection into the privacy policy activity.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public interface PrivacyPolicyActivityInjector {
  void inject(PrivacyPolicyActivity activity);
}
