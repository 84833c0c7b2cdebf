/*
 * Shows image files as a grid of square cells and keeps track of which file paths the user has
 * selected. Each cell is bound through its view holder: the holder sizes the cell to imageSize,
 * loads the file with Glide at that size minus a margin, and draws the checkbox from
 * isSelectionMode and selectedPaths. toggleSelection only changes selectedPaths, so the checkbox
 * changes once the cell is bound again. paths, imageSize and isSelectionMode are public, and they
 * are read again on every bind.
 */
package app.gallery.grid

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import m1.f_2
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import com.bumptech.glide.load.engine.DiskCacheStrategy
import recycler.BaseRecyclerAdapter
import java.io.File
import java.util.ArrayList

/**
 * Адаптер для списка изображений
 */
class ImageGridAdapter(private var context: Context) : BaseRecyclerAdapter<ImageGridAdapter.ImageViewHolder>() {

    var paths = emptyList<String>()
    /**
     * Pixel edge length of each square cell, read from a dimension resource; a new value takes
     * effect on the next bind.
     */
    var imageSize = context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
    var isSelectionMode = false
    /**
     * Holds each selected path at most once, because toggleSelection adds a path only when it is
     * absent.
     */
    val selectedPaths = ArrayList<String>()

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Its size is set to the image size
        private val rootLayout = itemView.findViewById(R.id.grid_item_image_root) as ConstraintLayout

        private val imageView = itemView.findViewById(R.id.grid_item_image_image) as ImageView

        private val checkboxView = itemView.findViewById(R.id.grid_item_image_checkbox) as ImageView

        private val clickableView = itemView.findViewById<View>(R.id.grid_item_image_clickable)

        private fun loadImage(filePath: String?) {
            if (filePath != null && filePath.isNotEmpty()) {
                // Получаем размер иконки
                val imageMargin = context.resources.getDimension(R.dimen.really_smallest_margin).toInt()
                // The image is loaded slightly smaller than the cell, for example a 300 px cell
                // with a 4 px margin gives a 296 by 296 request.
                val targetSize = imageSize - imageMargin
                // Загружаем изображение
                Glide.with(context)
                        .load(Uri.fromFile(File(filePath)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.ic_photo_load_error)
                        .apply(f_2().override(targetSize, targetSize))
                        .into(imageView)
            } else {
                // A null or empty path never reaches Glide and shows the error icon directly.
                imageView.setImageResource(R.drawable.ic_photo_load_error)
            }
        }

        private fun updateCheckbox(filePath: String?) {
            // The checkbox appears only when selection mode is on and the path is usable, so
            // turning selection mode off hides every checkbox on the next bind.
            if (filePath != null && filePath.isNotEmpty() && isSelectionMode) {
                // Selected items show the active checkbox
                if (selectedPaths.contains(filePath)) {
                    checkboxView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_checkbox_active))
                    checkboxView.setBackgroundResource(R.drawable.grid_item_image_checkbox_background)
                } else {
                    checkboxView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_chek_inactive, R.color.white))
                    checkboxView.setBackground(null)
                }
                checkboxView.visibility = View.VISIBLE
            } else {
                // We hide the checkbox
                checkboxView.setImageDrawable(null)
                checkboxView.background = null
                checkboxView.visibility = View.GONE
            }
        }

        // Writes the params back to the view so the new width and height are applied to the root
        // layout.
        private fun updateLayoutSize() {
            val rootLayoutParams = rootLayout.layoutParams
            rootLayoutParams.height = imageSize
            rootLayoutParams.width = imageSize
            rootLayout.layoutParams = rootLayoutParams
        }

        fun bind(filePath: String?, position: Int) {
            // We have to update the root layout size for further calculations
            updateLayoutSize()

            loadImage(filePath)
            updateCheckbox(filePath)

            // Hands the clickable overlay and the adapter position to the base adapter's handlers.
            onItemLongClick(clickableView, position)
            setupItemView(clickableView, position)
        }
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Holders are marked non-recyclable, so RecyclerView does not put them back in its pool
        // for reuse.
        holder.setIsRecyclable(false)
        holder.bind(paths[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun getItemCount(): Int {
        return paths.size
    }

    fun toggleSelection(position: Int) {
        // A position past the end of paths does nothing.
        if (position >= paths.size) {
            return
        }

        val filePath = paths[position] ?: return
        if (!selectedPaths.contains(filePath)) {
            selectedPaths.add(filePath)
        } else {
            // Removes the single stored copy of the path, so a second toggle at the same position
            // undoes the first: the first toggle on position 2 adds paths[2], and the next one
            // removes it.
            val index = selectedPaths.indexOf(filePath)
            selectedPaths.removeAt(index)
        }
    }
}
