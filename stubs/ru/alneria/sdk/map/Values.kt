// Stand-in for the 2GIS-style map SDK's small map value types and enums.
package ru.alneria.sdk.map

import android.graphics.Bitmap
import ru.alneria.sdk.Context
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

data class Zoom(val value: Float)

data class Tilt(val value: Float)

data class ZIndex(val value: Int)

data class Opacity(val value: Float)

data class Meter(val value: Float)

data class LogicalPixel(val value: Float)

data class Color(val argb: Int)

data class Anchor(val x: Float, val y: Float)

data class ScreenPoint(val x: Float, val y: Float)

data class ScreenDistance(val value: Float)

data class Padding(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** Where on the view the camera point sits, as fractions of width and height. */
data class CameraPositionPoint(val x: Float, val y: Float)

data class CameraPosition(
    val point: GeoPoint,
    val zoom: Zoom,
    val tilt: Tilt = Tilt(0f),
    val bearing: Arcdegree = Arcdegree(0.0)
)

data class CameraZoomRestrictions(val minZoom: Zoom, val maxZoom: Zoom)

enum class CameraAnimationType { LINEAR }

enum class CameraPositionPointChangeBehaviour { KEEP_CAMERA }

enum class CameraState { BUSY, FLY, FREE }

enum class Gesture { SHIFT, SCALING, ROTATION, TILT, MULTI_TOUCH_SHIFT }

enum class RotationCenter { EVENT_CENTER, MAP_POSITION }

enum class ScalingCenter { EVENT_CENTER, MAP_POSITION }

data class EventsProcessingSettings(val rotationCenter: RotationCenter, val scalingCenter: ScalingCenter)

class Image internal constructor(val bitmap: Bitmap)

fun imageFromBitmap(context: Context, bitmap: Bitmap): Image = Image(bitmap)
