/*
 * Static setters that write Analytics, AppSettings and AuthStorage straight into the matching
 * fields of a PrivacyPolicyPresenter2; each call overwrites the earlier value.
 */
package privacypolicy;

import auth.AuthStorage;

import analytics.Analytics;

import settings.AppSettings;

public final class MapProviderBinder {

  public static void setMapPositionSource(PrivacyPolicyPresenter2 target, Analytics value) {
    target.analytics = value;
  }

  public static void setSettings(final PrivacyPolicyPresenter2 target, final AppSettings value) {
    target.settings = value;
  }

  public static void setIconProvider(final PrivacyPolicyPresenter2 target, final AuthStorage value) {
    target.authStorage = value;
  }
}
