package app.api;

import features.FeatureFlags;

/**
 * Whether the company lets clients give a reason when they cancel, and charge a penalty for it.
 */
public class RemoteApi {

    public boolean isAvailable() {
        return FeatureFlags.isCancelReasonEnabled();
    }

    public boolean isAvailableForOrder() {
        return FeatureFlags.isOn("cancel_penalty_enabled");
    }
}
