package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

/**
 * A photo the client sent with the feedback (numbered from 1 in the feedback's list); it can be
 * loaded while available.
 */
public class FeedbackPhoto {
    @SerializedName("available")
    private boolean available;

    public boolean isAvailable() {
        return available;
    }
}
