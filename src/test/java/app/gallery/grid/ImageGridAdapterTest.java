/*
 * Checks the selection marks of the photo grid adapter by creating and binding one cell at a time
 * through the adapter's own holder methods. A checkbox shows only in selection mode, and it has a
 * background only when its path is selected. Toggling the same position twice clears the
 * selection.
 */
package app.gallery.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class ImageGridAdapterTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ImageGridAdapter adapter = new ImageGridAdapter(context);

    /**
     * Each call makes a fresh holder in a detached FrameLayout and binds it, so the cell shows the
     * adapter's state at the time of the call.
     */
    private View cell(int position) {
        ImageGridAdapter.ImageViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private ImageView checkbox(View cell) {
        return cell.findViewById(R.id.grid_item_image_checkbox);
    }

    @Test
    public void pickedPhotosAreCheckedInTheGrid() {
        adapter.setPaths(List.of("/photos/a.jpg", "/photos/b.jpg"));
        adapter.setSelectionMode(true);

        adapter.toggleSelection(1);

        // Position 1 maps to the second path, b.jpg.
        assertEquals(new ArrayList<>(List.of("/photos/b.jpg")), adapter.getSelectedPaths());
        assertEquals(View.VISIBLE, checkbox(cell(1)).getVisibility());
        assertNotNull(checkbox(cell(1)).getBackground());
        assertEquals(View.VISIBLE, checkbox(cell(0)).getVisibility());
        // In selection mode an unselected cell still shows its checkbox, but without a background.
        assertNull(checkbox(cell(0)).getBackground());

        adapter.toggleSelection(1);
        assertEquals(List.of(), adapter.getSelectedPaths());
        assertNull(checkbox(cell(1)).getBackground());
    }

    @Test
    public void outsideSelectionThereAreNoCheckboxes() {
        adapter.setPaths(List.of("/photos/a.jpg"));

        // Selection mode is never turned on here, so the checkbox is GONE rather than just
        // unchecked.
        assertEquals(View.GONE, checkbox(cell(0)).getVisibility());
    }
}
