package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import java.util.List;

/**
 * What the client said about a finished trip: the stars, the text and the chosen options' ids.
 */
public class Feedback {
    private final int rating;
    private final String comment;
    private final List<Integer> attributes;

    public Feedback(int rating, String comment, List<Integer> attributes) {
        this.rating = rating;
        this.comment = comment;
        this.attributes = attributes;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Integer> getAttributes() {
        return attributes;
    }
}
