/*
 * Runs an image picker screen. It checks the storage permission for the API level, loads image
 * paths from the injected ImageCache on an IO thread and shows them in a grid whose column count
 * and cell size come from screen width. Taps toggle multi-selection and long presses open a
 * full-screen preview. The top bar action writes the selected paths back to the cache. attachView
 * must run before any load, because every callback writes to the lateinit view. Rx subscriptions
 * are collected in one CompositeDisposable, which onDestroy disposes.
 */
package app.imagepicker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import analytics.Analytics
import app.gallery.grid.ImageGridAdapter
import app.imagecache.ImageCache
import logging.ErrorReporter
import recycler.BaseRecyclerAdapter
import style.ButtonBackgroundType
import app.util.DisplayUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import java.io.File
import javax.inject.Inject

class ImagePickerPresenter(private val context: Context) : ImagePickerContract {

    /**
     * Assigned only by attachView; any callback that fires before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var view: ImagePickerView
    /**
     * Set by createAdapter on each successful load; the click listeners and updateSelectionCount
     * read this field instead of capturing the adapter.
     */
    private var adapter: ImageGridAdapter? = null
    private var listener: ImagePickerContract.Listener? = null
    private val disposables = CompositeDisposable()
    /**
     * A non-empty query is treated as a file path: onImagesLoadSuccess previews it, and
     * createAdapter hides the action button for it.
     */
    private var query: String? = null

    @Inject
    lateinit var analyticsProvider: Analytics
    @Inject
    lateinit var loggingProvider: ErrorReporter
    @Inject
    lateinit var contentProvider: ImageCache
    /**
     * A new listener is built on every read. It stores the current selection in the shared cache,
     * where createAdapter restores it on the next load, and then tells the listener the selection
     * was submitted.
     */
    override val topBarAction: TopBarView.ActionListener
        get() = TopBarView.ActionListener {
            contentProvider.setImagePaths(adapter?.selectedPaths)
            listener?.onSelectionSubmitted()
        }

    /**
     * Injection runs during construction, so the lateinit providers are ready before any contract
     * method is called.
     */
    init {
        injectDependencies()
    }

    companion object

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectImagePickerPresenter(this)
    }

    /**
     * Screen width minus the margin on both sides.
     */
    private fun calculateAvailableWidth(): Int {
        val margin = context.resources.getDimension(R.dimen.octa_1_margin).toInt()
        val width = DisplayUtils.getScreenWidth()
        return width - margin * 2
    }

    /**
     * Fits as many start-size cells as possible, e.g. 1000px available with 200px cells gives 5
     * columns; falls back to 2 when the width is not positive.
     */
    private fun calculateColumnCount(): Int {
        val availableWidth = calculateAvailableWidth()
        var count = 2
        if (availableWidth > 0) {
            val size = context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
            count = availableWidth / size
        }
        return count
    }

    /**
     * Spreads the width evenly over the columns, so 1000px over 5 columns gives 200px cells; with
     * no positive width the start size is kept.
     */
    private fun calculateImageSize(columnCount: Int): Int {
        val availableWidth = calculateAvailableWidth()
        var size = context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
        if (availableWidth > 0) {
            size = availableWidth / columnCount
        }
        return size
    }

    /**
     * Drops everything up to and including the first slash only, then clips results over 25
     * characters. For example, "/sdcard/Pictures/holiday_photo_number_one.jpg" becomes
     * "sdcard/Pic...er_one.jpg". A path with no slash is returned unchanged.
     */
    private fun shortenPath(path: String): String {
        var modifiedPath = path
        if (modifiedPath.length > 0) {
            val index = modifiedPath.indexOf("/")
            if (index > -1) {
                modifiedPath = modifiedPath.substring(index + 1)
                modifiedPath = modifiedPath.trim()
                if (modifiedPath.length > 25) {
                    modifiedPath = modifiedPath.substring(0, 10)
                            .trim() + "..." + modifiedPath.substring(modifiedPath.length - 10)
                            .trim()
                }
            }
        }
        return modifiedPath
    }

    /**
     * Decodes the file at screen size with full disk caching and hands the bitmap to the view;
     * onLoadCleared does nothing, so the view keeps the last bitmap.
     */
    private fun loadPreview(path: String) {
        val height = DisplayUtils.getScreenHeight()
        val width = DisplayUtils.getScreenWidth()
        val uri = Uri.fromFile(File(path))
        Glide
                .with(context)
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_photo_load_error)
                .apply(RequestOptions().override(width, height))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        view.showPreview(resource)
                    }

                    override fun onLoadCleared(errorDrawable: Drawable?) {}
                })
    }

    /**
     * The field is assigned before the listeners are attached, so their index checks run against
     * this adapter's paths.
     */
    private fun createAdapter(paths: ArrayList<String>): ImageGridAdapter {
        val newAdapter = ImageGridAdapter(context)
        adapter = newAdapter
        newAdapter.imageSize = calculateImageSize(calculateColumnCount())
        newAdapter.paths = paths
        newAdapter.setOnItemLongClickListener(createItemLongClickListener())
        newAdapter.setOnItemClickListener(createItemClickListener())
        // Restores a selection saved earlier in the cache: selection mode starts on, and the
        // button background follows whether a query preview is active.
        contentProvider.imagePaths?.let { paths ->
            if (paths.isNotEmpty()) {
                newAdapter.selectedPaths.clear()
                newAdapter.selectedPaths.addAll(paths)
                newAdapter.isSelectionMode = true
                val actionMode = query.isNullOrEmpty()
                view.setActionButtonVisible(actionMode)
                if (actionMode) {
                    listener?.setButtonBackground(ButtonBackgroundType.CLEAR)
                } else {
                    listener?.setButtonBackground(ButtonBackgroundType.WHITE)
                }
            }
        }
        return newAdapter
    }

    /**
     * The index is checked against the current path list before toggling.
     */
    private fun createItemClickListener() = BaseRecyclerAdapter.OnItemClickListener { index ->
        if (index < adapter?.paths?.size ?: 0 && adapter != null) {
            adapter?.let { adapter ->
                if (!adapter.isSelectionMode) {
                    adapter.isSelectionMode = true
                    adapter.toggleSelection(index)
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.isSelectionMode = true
                    adapter.toggleSelection(index)
                    adapter.notifyItemChanged(index, false)
                }
                view.setActionButtonVisible(true)
                updateSelectionCount()
                listener?.setButtonBackground(ButtonBackgroundType.CLEAR)
            }
        }
    }

    /**
     * Outside selection mode a long press previews the image and puts its shortened path in the
     * title; inside selection mode it toggles the item just like a tap. Empty paths are ignored.
     */
    private fun createItemLongClickListener() = BaseRecyclerAdapter.OnItemLongClickListener { index ->
        if (index < adapter?.paths?.size ?: 0 && adapter != null) {
            adapter?.let { adapter ->
                val path = adapter.paths[index]
                path?.let {
                    if (it.length > 0) {
                        if (adapter.isSelectionMode == false) {
                            loadPreview(it)
                            view.setActionButtonVisible(false)
                            listener?.setTitle(shortenPath(it))
                        } else {
                            adapter.isSelectionMode = true
                            adapter.toggleSelection(index)
                            adapter.notifyItemChanged(index, false)
                            updateSelectionCount()
                            view.setActionButtonVisible(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * The disk query runs on the IO scheduler and the results arrive on the main thread; the
     * subscription is kept so onDestroy can dispose it.
     */
    private fun loadImages() {
        disposables.add(contentProvider.loadImagePaths()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onImagesLoadSuccess, this::onImagesLoadFailure))
    }

    /**
     * Android 13 (API 33) and later ask for READ_MEDIA_IMAGES, and older versions ask for
     * READ_EXTERNAL_STORAGE. requestEach emits one Permission per name, doOnNext shows a denial
     * message, and lastElement reduces the stream to a Maybe of the final result.
     */
    private fun requestStoragePermission(activity: AppCompatActivity): Maybe<Permission> {
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = RxPermissions(activity)
                    .requestEach(Manifest.permission.READ_MEDIA_IMAGES)
            permission.doOnNext { perm ->
                if (perm.name == Manifest.permission.READ_MEDIA_IMAGES) {
                    showPermissionDenied(perm)
                }
            }.lastElement()
        } else {
            val permission = RxPermissions(activity)
                    .requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
            permission.doOnNext { perm ->
                if (perm.name == Manifest.permission.READ_EXTERNAL_STORAGE) {
                    showPermissionDenied(perm)
                }
            }.lastElement()
        }

        return perm
    }


    override val analytics: Analytics
        get() = analyticsProvider

    override fun setListener(listener: ImagePickerContract.Listener) {
        this.listener = listener
    }

    private fun showTitle() {
        listener?.setTitle(context.getString(R.string.image_viewer_title))
    }

    // True when the storage permission still has to be requested before images can be loaded.
    private fun needsStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat
                    .checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            permission != PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat
                    .checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
            permission != PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
    }

    /**
     * Logs the error, stops the progress indicator and shows a generic load error; the grid is
     * left as it was.
     */
    private fun onImagesLoadFailure(error: Throwable) {
        loggingProvider.logError(error)
        view.hideProgress()
        val message = context.resources.getString(R.string.image_viewer_images_load_error_msg)
        view.showMessage(message)
    }

    /**
     * Empty state is set from the list size before the grid is built, so an empty result still
     * gets an adapter.
     */
    private fun onImagesLoadSuccess(paths: ArrayList<String>) {
        view.hideProgress()
        view.setEmptyState(paths.isEmpty())
        if (query != null && query!!.isNotEmpty()) {
            loadPreview(query!!)
            view.setActionButtonVisible(false)
            listener?.setTitle(shortenPath(query!!))
        }
        val adapter = createAdapter(paths)
        view.showImageGrid(adapter, calculateColumnCount())
    }

    private fun onPermissionProcessFailure(error: Throwable) {
        loggingProvider.logError(error)
        val message = context.resources.getString(R.string.image_viewer_permission_error_msg)
        view.showMessage(message)
    }

    /**
     * Images load only when the emitted name matches this API level's permission and it was
     * granted; a denial was already reported in requestStoragePermission.
     */
    private fun onPermissionProcessSuccess(permission: Permission) {
        val grantedPermissionRequired: String
        grantedPermissionRequired = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.READ_MEDIA_IMAGES
        }
        if (permission.name == grantedPermissionRequired && permission.granted) {
            loadImages()
        }
    }

    /**
     * The rationale flag picks between the two messages; granted permissions show nothing.
     */
    private fun showPermissionDenied(permission: Permission) {
        if (!permission.granted) {
            val message = if (permission.shouldShowRequestPermissionRationale) {
                context.getString(R.string.image_viewer_permission_forbidden_msg)
            } else {
                context.getString(R.string.image_viewer_permission_rejected_msg)
            }
            view.showMessage(message)
        }
    }

    /**
     * Requires an adapter, so it must only run after createAdapter; the count is inserted into the
     * format string resource.
     */
    private fun updateSelectionCount() {
        val count = adapter!!.selectedPaths.size.coerceAtLeast(0)
        val message = context.getString(R.string.image_viewer_selection_count)
        listener?.setTitle(String.format(message, count))
    }

    override fun attachView(view: ImagePickerView) {
        this.view = view
    }

    override fun onDetach() {
    }

    /**
     * A disposed CompositeDisposable disposes anything added later, so the presenter cannot load
     * again after this; Glide's memory cache is cleared as well.
     */
    override fun onDestroy() {
        disposables.dispose()
        Glide.get(context).clearMemory()
    }

    /**
     * Shows the permission dialog, and when the result matches onPermissionProcessSuccess starts
     * loadImages.
     */
    override fun requestPermissions(activity: AppCompatActivity) {
        disposables.add(requestStoragePermission(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPermissionProcessSuccess, this::onPermissionProcessFailure))
    }

    override fun isInMultiSelectMode(): Boolean {
        return view.isInMultiSelectMode()
    }

    /**
     * False until the first successful load creates an adapter.
     */
    override fun isSelectionMode(): Boolean {
        return adapter?.isSelectionMode ?: false
    }

    override fun setSearchQuery(query: String?) {
        this.query = query
    }

    /**
     * An empty query counts the same as null.
     */
    override fun hasSearchQuery(): Boolean {
        return query != null && query!!.isNotEmpty()
    }

    override fun clearPreview() {
        view.showPreview(null)
        view.setActionButtonVisible(false)
        listener?.setTitle(context.getString(R.string.image_viewer_title))
    }

    /**
     * Clears the saved paths in the cache as well, so the next createAdapter does not restore
     * them, and resets the title and button background.
     */
    override fun clearSelection() {
        adapter?.let { adapter ->
            adapter.isSelectionMode = false
            adapter.selectedPaths.clear()
            adapter.notifyDataSetChanged()
        }
        view.setActionButtonVisible(false)
        contentProvider.imagePaths.clear()
        showTitle()
        listener?.setButtonBackground(ButtonBackgroundType.WHITE)
    }

    /**
     * Below API 23 no runtime check is needed. When the permission is missing, the listener is
     * asked to start the request instead of loading.
     */
    override fun requestImages() {
        val needsPermission = needsStoragePermission()
        if (needsPermission) {
            listener?.onRequestStoragePermission()
        } else {
            loadImages()
        }
    }
}
