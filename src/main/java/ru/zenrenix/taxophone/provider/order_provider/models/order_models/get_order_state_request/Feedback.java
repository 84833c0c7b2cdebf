package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import java.util.List;

/**
 * What the client said about a finished trip: the stars, the text, the chosen options' ids and the
 * photos sent with it.
 */
public class Feedback {
    private final int rating;
    private final String comment;
    private final List<Integer> attributes;
    private final List<FeedbackPhoto> photos;

    public Feedback(int rating, String comment, List<Integer> attributes, List<FeedbackPhoto> photos) {
        this.rating = rating;
        this.comment = comment;
        this.attributes = attributes;
        this.photos = photos;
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

    public List<FeedbackPhoto> getPhotos() {
        return photos;
    }
}
