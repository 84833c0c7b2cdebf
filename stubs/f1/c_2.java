// Shrunk name of com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions (final there).
package f1;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public final class c_2 {
    private c_2() {
    }

    public static DrawableTransitionOptions i(int duration) {
        return DrawableTransitionOptions.withCrossFade(duration);
    }
}
