// Stand-in for the 2GIS-style map SDK's Map, Camera, Projection and GestureManager: keeps the camera and objects; Web Mercator (256 px tiles) maps pixels to points; moves happen at once; a drag shifts the camera.
package ru.alneria.sdk.map

import android.view.View
import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.PolylineGeometry
import ru.alneria.sdk.mainHandler

private const val TILE_SIZE = 256.0

private fun mercatorX(longitude: Double) = (longitude + 180) / 360

private fun mercatorY(latitude: Double): Double {
    val sin = sin(Math.toRadians(latitude))
    return 0.5 - ln((1 + sin) / (1 - sin)) / (4 * PI)
}

private fun pointAt(x: Double, y: Double) = GeoPoint(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360 - 180)

private fun scale(zoom: Zoom) = TILE_SIZE * 2.0.pow(zoom.value.toDouble())

class Projection internal constructor(private val camera: Camera) {
    /** Null for a screen point off the map's projection (north or south of the world's square), as the SDK answers. */
    fun screenToMap(point: ScreenPoint): GeoPoint? {
        val position = camera.position
        val scale = scale(position.zoom)
        val y = mercatorY(position.point.latitude.value) + (point.y - camera.view.height * camera.positionPoint.y) / scale
        if (y < 0 || y > 1) return null
        return pointAt(mercatorX(position.point.longitude.value) + (point.x - camera.view.width * camera.positionPoint.x) / scale, y)
    }

    fun mapToScreen(point: GeoPoint): ScreenPoint? {
        val position = camera.position
        val scale = scale(position.zoom)
        return ScreenPoint(
            (camera.view.width * camera.positionPoint.x + (mercatorX(point.longitude.value) - mercatorX(position.point.longitude.value)) * scale).toFloat(),
            (camera.view.height * camera.positionPoint.y + (mercatorY(point.latitude.value) - mercatorY(position.point.latitude.value)) * scale).toFloat()
        )
    }
}

class Camera internal constructor(internal val view: View) {
    val projection = Projection(this)
    val stateChannel = StatefulChannel(CameraState.FREE)
    internal var positionPoint = CameraPositionPoint(0.5f, 0.5f)
    var zoomRestrictions = CameraZoomRestrictions(Zoom(0f), Zoom(20f))

    var position = CameraPosition(GeoPoint(0.0, 0.0), Zoom(0f))
        set(value) {
            field = value.copy(zoom = Zoom(value.zoom.value.coerceIn(zoomRestrictions.minZoom.value, zoomRestrictions.maxZoom.value)))
        }

    /** Jumps to the position; the camera reports FLY, then FREE on the main looper when the result is delivered. */
    fun move(position: CameraPosition, time: Duration, animationType: CameraAnimationType): Future<Boolean> {
        stateChannel.value = CameraState.FLY
        this.position = position
        mainHandler.post { stateChannel.value = CameraState.FREE }
        return Future(true)
    }

    /** The point under the finger follows it by the pixels it moved. */
    internal fun drag(dx: Float, dy: Float) {
        stateChannel.value = CameraState.BUSY
        val point = projection.screenToMap(ScreenPoint(view.width * positionPoint.x - dx, view.height * positionPoint.y - dy)) ?: return
        position = position.copy(point = point)
    }

    /** Moves end at once, so there is nothing to stop. */
    fun processMovementAndStop() {
    }

    fun setPositionPoint(point: CameraPositionPoint, behaviour: CameraPositionPointChangeBehaviour) {
        positionPoint = point
    }
}

class GestureManager internal constructor() {
    private val enabled = EnumSet.allOf(Gesture::class.java)
    private var settings = EventsProcessingSettings(RotationCenter.EVENT_CENTER, ScalingCenter.EVENT_CENTER)

    fun enableGesture(gesture: Gesture) {
        enabled.add(gesture)
    }

    fun disableGesture(gesture: Gesture) {
        enabled.remove(gesture)
    }

    fun setSettingsAboutMapPositionPoint(settings: EventsProcessingSettings) {
        this.settings = settings
    }
}

class Map internal constructor(view: View) {
    val camera = Camera(view)
    internal val managers = CopyOnWriteArrayList<MapObjectManager>()

    /** Markers whose icon lies within the distance of the point. */
    fun getRenderedObjects(centerPoint: ScreenPoint, delta: ScreenDistance): Future<List<RenderedObjectInfo>> {
        val found = managers.flatMap { it.objects }.filterIsInstance<Marker>().filter { marker ->
            val at = camera.projection.mapToScreen(GeoPoint(marker.position.latitude, marker.position.longitude))
            val reach = delta.value + (marker.icon?.bitmap?.let { max(it.width, it.height) / 2f } ?: 0f)
            at != null && hypot(at.x - centerPoint.x, at.y - centerPoint.y) <= reach
        }
        return Future(found.map { RenderedObjectInfo(RenderedObject(it)) })
    }
}

/**
 * The camera that fits the line's bounds inside the padded view, with the bounds' centre at the
 * padded area's centre; the view's current zoom while it has no size.
 */
fun calcPosition(
    camera: Camera,
    geometry: PolylineGeometry,
    tilt: Tilt,
    bearing: Arcdegree,
    padding: Padding,
    positionPoint: CameraPositionPoint? = null
): CameraPosition {
    val xs = geometry.points.map { mercatorX(it.longitude.value) }
    val ys = geometry.points.map { mercatorY(it.latitude.value) }
    val width = camera.view.width - padding.left - padding.right
    val height = camera.view.height - padding.top - padding.bottom
    var zoom = camera.position.zoom.value
    if (width > 0 && height > 0) {
        zoom = log2(min(width / ((xs.max() - xs.min()) * TILE_SIZE), height / ((ys.max() - ys.min()) * TILE_SIZE))).toFloat()
            .coerceIn(camera.zoomRestrictions.minZoom.value, camera.zoomRestrictions.maxZoom.value)
    }
    val anchor = positionPoint ?: camera.positionPoint
    val scale = scale(Zoom(zoom))
    val offsetX = padding.left + width / 2.0 - camera.view.width * anchor.x
    val offsetY = padding.top + height / 2.0 - camera.view.height * anchor.y
    val point = pointAt((xs.min() + xs.max()) / 2 - offsetX / scale, (ys.min() + ys.max()) / 2 - offsetY / scale)
    return CameraPosition(point, Zoom(zoom), tilt, bearing)
}
