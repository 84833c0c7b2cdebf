// Stand-in for the 2GIS-style map SDK's MapView: a plain FrameLayout holding the map state; it draws no tiles.
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import ru.alneria.sdk.mainHandler

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = Map(this)
    private var showApiVersion = true
    val gestureManager = GestureManager()

    fun setShowApiVersionInCopyrightView(show: Boolean) {
        showApiVersion = show
    }

    /** The map is handed over on the main looper, as once the SDK has it ready. */
    fun getMapAsync(callback: (Map) -> Unit) {
        mainHandler.post { callback(map) }
    }
}
