/*
 * Static setters that assign a presenter and a view directly to a PrivacyPolicyActivity's fields,
 * overwriting any earlier value.
 */
package privacypolicy;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public final class PrivacyPolicyBinder {

  public static void setPresenter(PrivacyPolicyActivity target, PrivacyPolicyPresenter object) {
    target.presenter = object;
  }

  public static void setView(PrivacyPolicyActivity target, PrivacyPolicyView2 object) {
    target.view = object;
  }
}
