// Shrunk name of com.bumptech.glide.load.Key.
package v0;

import com.bumptech.glide.load.Key;
import java.security.MessageDigest;

public interface f_2 extends Key {
    void a(MessageDigest messageDigest);

    @Override
    default void updateDiskCacheKey(MessageDigest messageDigest) {
        a(messageDigest);
    }
}
