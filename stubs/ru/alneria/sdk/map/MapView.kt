// Stand-in for the 2GIS-style map SDK's MapView: a plain FrameLayout holding the map state; it draws no tiles.
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import ru.alneria.sdk.mainHandler

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = Map(this)
    private var showApiVersion = true
    private var lastX = 0f
    private var lastY = 0f
    val gestureManager = GestureManager()

    fun setShowApiVersionInCopyrightView(show: Boolean) {
        showApiVersion = show
    }

    /** The map is handed over on the main looper, as once the SDK has it ready. */
    fun getMapAsync(callback: (Map) -> Unit) {
        mainHandler.post { callback(map) }
    }

    /** A finger drags the map (the camera is BUSY); once it is lifted the camera is FREE again, on the main looper. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> map.camera.drag(event.x - lastX, event.y - lastY)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mainHandler.post { map.camera.stateChannel.value = CameraState.FREE }
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}
