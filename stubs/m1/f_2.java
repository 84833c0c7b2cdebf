// Shrunk name of com.bumptech.glide.request.RequestOptions.
package m1;

import android.graphics.Bitmap;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;

public class f_2 extends RequestOptions {
    public RequestOptions n0(Transformation<Bitmap> transformation) {
        return transform(transformation);
    }
}
