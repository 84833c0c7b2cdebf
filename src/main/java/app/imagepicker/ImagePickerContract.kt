package app.imagepicker

import androidx.appcompat.app.AppCompatActivity
import analytics.Analytics
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import style.ButtonBackgroundType

/**
 * Picking photos from the device's gallery: a grid to select in, a full-screen preview, and the
 * host's top bar whose action submits the selection.
 */
interface ImagePickerContract {
    val topBarAction: TopBarView.ActionListener

    val analytics: Analytics

    fun attachView(view: ImagePickerView)

    fun setListener(listener: Listener)

    fun onDetach()

    fun onDestroy()

    fun requestPermissions(activity: AppCompatActivity)

    fun requestImages()

    fun isInMultiSelectMode(): Boolean

    fun isSelectionMode(): Boolean

    fun setSearchQuery(query: String?)

    fun hasSearchQuery(): Boolean

    fun clearPreview()

    fun clearSelection()

    /**
     * The host screen: its title and buttons, the storage permission and the submitted selection.
     */
    interface Listener {
        fun setTitle(title: String)

        fun setButtonBackground(type: ButtonBackgroundType)

        fun onRequestStoragePermission()

        fun onSelectionSubmitted()
    }
}
