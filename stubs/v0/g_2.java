// Shrunk name of com.bumptech.glide.load.MultiTransformation.
package v0;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;

public class g_2<T> extends MultiTransformation<T> {
    @SafeVarargs
    public g_2(Transformation<T>... transformations) {
        super(transformations);
    }
}
