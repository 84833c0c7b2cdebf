// Shrunk name of com.bumptech.glide.load.resource.bitmap.RoundedCorners (final there, so each member hands on to a real one).
package d1;

import android.content.Context;
import android.graphics.Bitmap;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import java.security.MessageDigest;

public final class a0_2 implements Transformation<Bitmap> {
    private final RoundedCorners corners;

    public a0_2(int roundingRadius) {
        corners = new RoundedCorners(roundingRadius);
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        return corners.transform(context, resource, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        corners.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a0_2 && corners.equals(((a0_2) o).corners);
    }

    @Override
    public int hashCode() {
        return corners.hashCode();
    }
}
