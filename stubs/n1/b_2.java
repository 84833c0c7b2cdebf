// Shrunk name of com.bumptech.glide.request.target.BitmapImageViewTarget.
package n1;

import android.graphics.Bitmap;
import android.widget.ImageView;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class b_2 extends BitmapImageViewTarget {
    public b_2(ImageView view) {
        super(view);
    }

    protected void p(Bitmap resource) {
        super.setResource(resource);
    }

    /**
     * Final here, unlike Glide's; override p instead.
     */
    @Override
    protected final void setResource(Bitmap resource) {
        p(resource);
    }
}
