// Shrunk name of com.bumptech.glide.load.engine.DiskCacheStrategy: its constants under their shrunk names.
package x0;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class j_2 {
    public static final DiskCacheStrategy b = DiskCacheStrategy.AUTOMATIC;
    public static final DiskCacheStrategy d = DiskCacheStrategy.NONE;

    private j_2() {
    }
}
