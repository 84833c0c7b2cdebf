// Stand-in for the 2GIS-style map SDK's geometry types (GeoPointWithElevation, PolylineGeometry).
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

data class GeoPointWithElevation(val latitude: Arcdegree, val longitude: Arcdegree)

class PolylineGeometry(val points: List<GeoPoint>)
