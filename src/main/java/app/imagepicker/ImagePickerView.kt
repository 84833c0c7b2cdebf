package app.imagepicker

import android.graphics.Bitmap
import app.gallery.grid.ImageGridAdapter

/**
 * The gallery screen: a progress while the photos load, the grid, or a preview of one photo.
 */
interface ImagePickerView {
    fun hideProgress()

    fun setEmptyState(isEmpty: Boolean)

    fun showImageGrid(adapter: ImageGridAdapter, columnCount: Int)

    fun showPreview(bitmap: Bitmap?)

    fun setActionButtonVisible(isVisible: Boolean)

    fun isInMultiSelectMode(): Boolean

    fun showMessage(message: String)
}
