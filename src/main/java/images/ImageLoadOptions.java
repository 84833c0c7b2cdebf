package images;

import com.bumptech.glide.request.RequestOptions;

/**
 * How the app's round pictures (the user's photo) load.
 */
public final class ImageLoadOptions {
    public static final RequestOptions options = RequestOptions.circleCropTransform();

    private ImageLoadOptions() {
    }
}
