/*
 * Marker view whose root layout is picked at runtime. setRootViewLayoutResource and then
 * inflateRootView must run before onContentReady, which clears the inflated container and fills it
 * with the stored image views in list order.
 */
package fl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class CustomMarkerView extends BaseOverScrollView {

    private List<ImageView> imageViews = new ArrayList<>();
    private ViewGroup container;
    private int rootLayoutRes;

    public CustomMarkerView(Context context) {
        super(context);
    }

    @Override
    public void onContentReady() {
        // Skipped when the container has not been found yet or the list is null or empty; in that
        // case any existing children stay in place.
        if (container != null && imageViews != null && !imageViews.isEmpty()) {
            container.removeAllViews();
            for (ImageView imageView : imageViews) {
                container.addView(imageView);
            }
        }
    }

    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    //set custom root view layout
    public void setRootViewLayoutResource(int layoutResource) {
        this.rootLayoutRes = layoutResource;
    }

    public void inflateRootView() {
        LayoutInflater.from(getContext()).inflate(rootLayoutRes, this, true);
        // findViewById returns null if the chosen layout has no view with this id, and
        // onContentReady then does nothing.
        container = findViewById(R.id.marker_with_custom_view_container);
    }
}
