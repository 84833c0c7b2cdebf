// Stand-in for the 2GIS-style map SDK's coordinates (Arcdegree, GeoPoint).
package ru.alneria.sdk.coordinates

data class Arcdegree(val value: Double)

data class GeoPoint(val latitude: Arcdegree, val longitude: Arcdegree) {
    constructor(latitude: Double, longitude: Double) : this(Arcdegree(latitude), Arcdegree(longitude))
}
