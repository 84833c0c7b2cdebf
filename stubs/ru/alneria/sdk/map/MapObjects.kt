// Stand-in for the 2GIS-style map SDK's map objects (Marker, Polyline, Circle) and their MapObjectManager; objects keep what they are given.
package ru.alneria.sdk.map

import java.util.concurrent.CopyOnWriteArrayList
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation

open class MapObject {
    var userData: Any? = null
}

/** Valid until removed from its manager. */
open class SimpleMapObject(var zIndex: ZIndex) : MapObject() {
    var isValid = true
        internal set
}

class MarkerOptions(
    val position: GeoPointWithElevation,
    val icon: Image? = null,
    val anchor: Anchor = Anchor(0.5f, 0.5f),
    val draggable: Boolean = false,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0)
)

class Marker(options: MarkerOptions) : SimpleMapObject(options.zIndex) {
    var position = options.position
    var icon = options.icon
    var anchor = options.anchor
    var iconOpacity = Opacity(1f)

    init {
        userData = options.userData
    }
}

class PolylineOptions(
    val points: List<GeoPoint>,
    val width: LogicalPixel = LogicalPixel(1f),
    val color: Color = Color(android.graphics.Color.BLACK),
    val zIndex: ZIndex = ZIndex(0)
)

class Polyline(options: PolylineOptions) : SimpleMapObject(options.zIndex) {
    val points = options.points
    var width = options.width
    var color = options.color
}

class CircleOptions(val position: GeoPoint, val radius: Meter, val color: Color, val strokeWidth: LogicalPixel)

class Circle(options: CircleOptions) : SimpleMapObject(ZIndex(0)) {
    val position = options.position
    var radius = options.radius
    var color = options.color
    var strokeWidth = options.strokeWidth
}

class MapObjectManager(map: Map) {
    internal val objects = CopyOnWriteArrayList<SimpleMapObject>()

    init {
        map.managers.add(this)
    }

    /**
     * An added object here only joins the list that Map.getRenderedObjects searches for markers
     * near a point, and nothing is drawn, whereas the SDK shows an added object on the map.
     */
    fun addObject(item: SimpleMapObject) {
        objects.addIfAbsent(item)
    }

    fun removeObject(item: SimpleMapObject) {
        objects.remove(item)
        item.isValid = false
    }

    fun removeAll() {
        objects.forEach { it.isValid = false }
        objects.clear()
    }
}

class RenderedObject internal constructor(val item: MapObject)

class RenderedObjectInfo internal constructor(val item: RenderedObject)
