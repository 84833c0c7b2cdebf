/*
 * Policy state values: current, updated or unknown, passed to setPolicyStatus.
 */
package privacypolicy;

public enum PrivacyPolicyStatus {
  CURRENT,
  UPDATED,
  UNKNOWN,
}
