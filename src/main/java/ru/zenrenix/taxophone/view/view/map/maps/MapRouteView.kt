/*
 * Draws order screens on the map SDK view: crew markers that glide along queued animation steps,
 * static and pin markers, route polylines, tracks drawn segment by segment, and pulsing circles.
 * showMarkers is the main entry point. It prunes stale crew markers (removeStaleDescriptors) and
 * other map objects (syncMapObjects), drops outdated routes (refreshRoutes), then sends each
 * descriptor by its id to an add or draw method. The markerDescriptors, mapObjects and
 * routeObjects maps are shared state, and the flags canAnimate, canUpdateMarkers and
 * canUpdateRoute block a second camera move or redraw while one is running. Nothing is drawn until
 * the async callback in initMapView has set map, gestureManager and mapObjectManager.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import com.google.android.gms.maps.model.LatLng

import debug.DebugFlags
import route.AnimationStep
import logging.ErrorReporter
import app.order.OrderManager
import map.overlays.CrewMarkerFactory as MarkerHelper
import mapmodel.GeoPoint2
import mapmodel.OrderTrack as MapRouteDescriptor
import mapmodel.MapScreenType
import mapmodel.MarkerData
import app.service.ServiceState
import mapsettings.MapSettings
import app.crew.CrewTypeManager as RouteSettings
import app.util.ArrayUtils
import app.util.DisplayUtils
import app.util.GeoUtils as LatLngInterpolator
import app.util.NumberUtils

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.max

import ru.alneria.sdk.ApiKeys
import ru.alneria.sdk.Context
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Duration
import ru.alneria.sdk.HttpOptions
import ru.alneria.sdk.LogLevel
import ru.alneria.sdk.LogOptions
import ru.alneria.sdk.NativeException
import ru.alneria.sdk.PersonalDataCollectionConsent
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.geometry.PolylineGeometry
import ru.alneria.sdk.map.Anchor
import ru.alneria.sdk.map.CameraAnimationType
import ru.alneria.sdk.map.CameraPosition
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.CameraPositionPointChangeBehaviour
import ru.alneria.sdk.map.CameraState
import ru.alneria.sdk.map.CameraZoomRestrictions
import ru.alneria.sdk.map.Circle
import ru.alneria.sdk.map.CircleOptions
import ru.alneria.sdk.map.Color
import ru.alneria.sdk.map.EventsProcessingSettings
import ru.alneria.sdk.map.Gesture
import ru.alneria.sdk.map.GestureManager
import ru.alneria.sdk.map.LogicalPixel
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapObject
import ru.alneria.sdk.map.MapObjectManager
import ru.alneria.sdk.map.MapView
import ru.alneria.sdk.map.Marker
import ru.alneria.sdk.map.MarkerOptions
import ru.alneria.sdk.map.Meter
import ru.alneria.sdk.map.Opacity
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions
import ru.alneria.sdk.map.RotationCenter
import ru.alneria.sdk.map.ScalingCenter
import ru.alneria.sdk.map.ScreenDistance
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.SimpleMapObject
import ru.alneria.sdk.map.Tilt
import ru.alneria.sdk.map.ZIndex
import ru.alneria.sdk.map.Zoom
import ru.alneria.sdk.map.calcPosition
import ru.alneria.sdk.map.imageFromBitmap

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class MapRouteView(context: android.content.Context) : BaseMapView(context) {

    /**
     * Stays null until initMapView inflates the layout. The draw methods check it before building
     * polylines, so a route that arrives earlier is dropped, not queued.
     */
    private var mapView: MapView? = null
    /**
     * Set only inside the getMapAsync callback, and isMapLoaded reports exactly this. Several
     * methods check it and then use map!!, so it must not be cleared between the check and the
     * use.
     */
    private var map: Map? = null
    /**
     * Assigned by initializeSdk. Every marker builder passes it to imageFromBitmap, so building a
     * marker before initMapView throws UninitializedPropertyAccessException.
     */
    private lateinit var mapContext: Context
    /**
     * Null until the map loads. Every add and remove goes through ?., so before that point objects
     * are built but never reach the map.
     */
    private var mapObjectManager: MapObjectManager? = null

    /**
     * Set by the first ACTION_POINTER_DOWN of a gesture. While it is true, later pointer-down
     * events are consumed in dispatchTouchEvent and never reach the map.
     */
    private var secondPointerDown = false
    /**
     * False until the first successful moveCamera. That call uses the default zoom (or maxZoom in
     * CHAT), and later calls keep the current camera zoom.
     */
    private var zoomInitialized = false
    private var gestureManager: GestureManager? = null
    /**
     * Connection to the camera state channel. clearSubscriptions closes it, so camera state events
     * stop reaching sendCameraPosition.
     */
    private var stateSubscription: AutoCloseable? = null
    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL. While it is true, the FREE camera state does
     * not publish a pin position, so dragging does not emit intermediate positions.
     */
    private var touchActive = false

    /**
     * Polyline for the -104 route. It is paired with routeTrackA: both must be null before
     * drawSpecialTrack draws again, and the removal paths reset both together.
     */
    private var firstRouteLine: Polyline? = null
    /**
     * Polyline for the -106 route (drawRouteLine), paired with routeTrackB. It sits at zIndex 3,
     * one level above the other route lines.
     */
    private var secondRouteLine: Polyline? = null
    /**
     * Polyline for a non-animated -107 route (drawSecondaryRoute), paired with routeTrackC and
     * removed by refreshRoutes when busy crews change.
     */
    private var thirdRouteLine: Polyline? = null
    /**
     * Background line under the looping -107 segment animation. It is created once per track and
     * removed by removeAnimTrack.
     */
    private var animTrackLine: Polyline? = null
    /**
     * Only advanced by the crewZIndex getter. Each newly created crew marker therefore draws above
     * the ones created before it.
     */
    private var crewZIndexCounter = 0
    /**
     * Objects for descriptors with negative ids (static points, pins, selected markers), keyed by
     * descriptor. putSimpleObject never overwrites an entry, so the first object stored for an
     * equal key wins.
     */
    private val mapObjects = ConcurrentHashMap<MarkerData, SimpleMapObject>()
    /**
     * Crew markers (descriptors with id >= 0) mapped to the descriptor whose animationQueue drives
     * their movement. takeNextKeyPoint and animateMarker read it, and a marker missing here does
     * not animate.
     */
    private val markerDescriptors = ConcurrentHashMap<Marker, MarkerData>()
    /**
     * Pulse circles added by updateCrewPositions. A circle leaves the list when its colour
     * animation ends or is cancelled, or when restartAnimations runs.
     */
    private val circles = CopyOnWriteArrayList<Circle>()
    /**
     * Route polylines keyed by their track descriptor. forgetRouteObject drops entries by value
     * when a line is removed, and putRouteObject keeps the first line for an equal key.
     */
    private val routeObjects = ConcurrentHashMap<MarkerData, SimpleMapObject>()
    /**
     * Segments added while drawTrack animates the -104 route. removePastRoutes removes them from
     * the map and clears assignedTrack.
     */
    private val pastRouteLines = ArrayList<Polyline?>()
    /**
     * Segments added by drawTrackSegments during each pass of the -107 loop. The list is emptied
     * before every new pass.
     */
    private val trackLines = ArrayList<Polyline?>()
    /**
     * Time of the latest touch event, updated after each event is classified. isRecentTouch
     * therefore measures the gap to the previous event, not to the current one.
     */
    private var lastTouchTime: Long = System.currentTimeMillis()
    /**
     * Holds the drawTrack chain. cancelAnimationSubscription acts on it and sets canUpdateMarkers
     * back to true.
     */
    private var animationDisposable: s8.b_2? = null
    /**
     * Camera zoom recorded just before fitBounds starts its move.
     */
    private var previousZoom = 0f

    /**
     * Removes everything from the map, then empties the three maps and stops both segment chains.
     * It does not reset the firstRouteLine, secondRouteLine and thirdRouteLine fields, which still
     * point at the removed polylines.
     */
    private fun clearAllObjects() {
        mapObjectManager?.removeAll()
        mapObjects.clear()
        markerDescriptors.clear()
        routeObjects.clear()
        cancelRouteSubscription()
        cancelRouteSubscription()
        removeAnimTrack()
        cancelAnimationSubscription()
        removePastRoutes()
    }

    /**
     * Besides removing the drawn segments, clearing assignedTrack lets drawTrack animate again,
     * because drawTrack only starts when assignedTrack is null.
     */
    private fun removePastRoutes() {
        for (polyline in pastRouteLines) {
            if (polyline != null && polyline.isValid) {
                mapObjectManager?.removeObject(polyline)
            }
        }
        pastRouteLines.clear()
        assignedTrack = null
    }

    /**
     * Removes the background line from the map and from routeObjects, then nulls the field so
     * drawAnimTrack can create a new one for the next track.
     */
    private fun removeAnimTrack() {
        animTrackLine?.let { polyline ->
            mapObjectManager?.removeObject(polyline)
            animTrackLine?.let { value ->
                forgetRouteObject(value)
            }
            animTrackLine = null
        }
    }

    /**
     * Draws once per track: a second call does nothing while animTrackLine exists. It uses the
     * points from getRouteTrack, in the colour from getAnimTrackBackgroundColor, at zIndex 2, so
     * segments at the same level can draw over it.
     */
    protected fun drawAnimTrack(track: MapRouteDescriptor?) {
        if (mapView != null && animTrackLine == null && track != null) {
            val trackPoints = getRouteTrack(track)
            if (trackPoints != null && trackPoints.size > 1) {
                val points = ArrayList<GeoPoint>()
                for (point in trackPoints) {
                    points.add(GeoPoint(point.latitude, point.longitude))
                }
                val options = PolylineOptions(points)
                val polyline = Polyline(options)
                animTrackLine = polyline
                polyline.color = Color(getAnimTrackBackgroundColor())
                polyline.width = LogicalPixel(track.lineWidth)
                polyline.zIndex = ZIndex(2)
                mapObjectManager?.addObject(polyline)
                putRouteObject(track, polyline)
            }
        }
    }

    /**
     * Removes only the polylines that are still valid, then forgets all of them. Removing invalid
     * ones could fail in the SDK, and the list must be empty before the next pass adds to it.
     */
    private fun removeTrackLines() {
        for (polyline in trackLines) {
            if (polyline != null && polyline.isValid) {
                mapObjectManager?.removeObject(polyline)
            }
        }
        trackLines.clear()
    }

    // Draws the track piece by piece, then restarts the drawing in a loop.
    private fun drawTrackSegments(track: MapRouteDescriptor?) {
        // Starts only with at least two points and a view. canUpdateRoute becomes false at once,
        // so handleRouteDescriptor starts no second loop until cancelRouteSubscription sets it
        // back to true.
        val points = getRouteTrack(track)
        if (track != null && points != null && points.size > 1 && mapView != null) {
            canUpdateRoute = false
            val length = points.size
            // zoomLevel is the step between segment starts. With 350 points it is 350/100 = 3, so
            // segments start at 0, 3, … 348 (117 of them). With 80 points the step is 1, giving
            // one two-point segment per point.
            val zoomLevel = if (length > 100) max(1, length / 100) else 1
            val segmentsCount = length * zoomLevel
            // The array has length × step slots, and only slots whose index is a multiple of the
            // step are filled. The callback below skips the null slots, so indices past the last
            // segment add nothing.
            val segmentOptions = arrayOfNulls<PolylineOptions>(segmentsCount)
            for (index in 0 until length step zoomLevel) {
                // Each slice runs from index through index + step. Neighbouring segments share one
                // point, so the line has no gaps. Arrays.copyOfRange pads past the end with nulls,
                // so the last slice (348 to 351 with 350 points) holds two nulls, which the loop
                // below drops.
                val subList = Arrays.copyOfRange(points, index, index + zoomLevel + 1)
                if (subList.isNotEmpty()) {
                    val routePoints = ArrayList<GeoPoint>()
                    for (point in subList) {
                        if (point != null) {
                            routePoints.add(GeoPoint(point.latitude, point.longitude))
                        }
                    }
                    val width = LogicalPixel(track.lineWidth)
                    val color = Color(track.lineColor)
                    val zIndex = ZIndex(2)
                    segmentOptions[index] = PolylineOptions(routePoints, width, color, zIndex = zIndex)
                }
            }
            // The subscription is kept in routeDisposable, and cancelRouteSubscription ends it.
            // The first callback adds the polyline stored at the received index. The predicate
            // matches the last index, length - 1, and the callback after it starts the next pass.
            if (segmentsCount != 0) {
                val baseDelay = calculateZoomLevel(points.size, false)
                routeDisposable = p8.f_2.T(baseDelay, TimeUnit.MILLISECONDS)
                    .t0(length.toLong())
                    .V { it }
                    .b0()
                    .X(AndroidSchedulers.mainThread())
                    .w { index ->
                        val options = segmentOptions[index.toInt()]
                        if (options != null) {
                            val polyline = Polyline(options)
                            mapObjectManager?.addObject(polyline)
                            trackLines.add(polyline)
                        }
                    }
                    .C { it == (length - 1).toLong() }
                    .q(1000L, TimeUnit.MILLISECONDS)
                    .X(AndroidSchedulers.mainThread())
                    .w {
                        // Before the next pass, the current segments are removed and assignedTrack
                        // is set. If getRouteTrack still yields nothing, setBalancedTrack is
                        // applied; if fewer than two points remain, the guard at the top ends the
                        // loop.
                        assignedTrack = track
                        removeTrackLines()
                        val routeTrack = getRouteTrack(track)
                        if (routeTrack == null || routeTrack.isEmpty()) {
                            setBalancedTrack(track)
                        }
                        drawTrackSegments(track)
                    }
                    .m0({ }, ErrorReporter.getInstance()::report)
            }
        }
    }

    /**
     * Forgets the circle first, then removes it from the map only while it is still valid. This
     * lets both the animator listener and restartAnimations call it for the same circle.
     */
    private fun removeCircle(circle: Circle) {
        circles.remove(circle)
        if (circle.isValid) {
            mapObjectManager?.removeObject(circle)
        }
    }

    /**
     * Removes only valid crew markers from the map and from markerDescriptors. An invalid marker
     * stays in markerDescriptors, but findMarker already ignores it.
     */
    private fun removeMarkers(markers: ArrayList<Marker>) {
        if (!markers.isEmpty()) {
            for (marker in markers) {
                if (marker.isValid) {
                    mapObjectManager?.removeObject(marker)
                    markerDescriptors.remove(marker)
                    logMessage("removed crew")
                }
            }
        }
    }

    /**
     * The entry is removed from mapObjects even when its object is missing or invalid, so a
     * descriptor listed twice by syncMapObjects does no harm the second time.
     */
    private fun removeSimpleObjects(objects: ArrayList<MarkerData>) {
        if (!objects.isEmpty()) {
            for (descriptor in objects) {
                val simpleObject = mapObjects[descriptor]
                if (simpleObject != null && simpleObject.isValid) {
                    mapObjectManager?.removeObject(simpleObject)
                    logMessage("removed simple $descriptor")
                }
                mapObjects.remove(descriptor)
            }
        }
    }

    /**
     * Reverse lookup by value, in a linear scan, removing the first key that maps to this object.
     * The polyline itself is not removed from the map here; callers do that separately.
     */
    private fun forgetRouteObject(simpleObject: SimpleMapObject) {
        var keyToRemove: MarkerData? = null
        for ((key, value) in routeObjects) {
            if (value == simpleObject) {
                keyToRemove = key
                break
            }
        }
        keyToRemove?.let { routeObjects.remove(it) }
    }

    /**
     * Runs only in order mode and only when the camera centre lies inside the service area. The
     * area test uses the raw centre, even when the published point is the corrected one.
     */
    private fun sendCameraPosition() {
        if (map != null) {
            val position = GeoPoint2()
            val currentMap = map
            if (currentMap != null) {
                position.latitude = currentMap.camera.position.point.latitude.value
                position.longitude = currentMap.camera.position.point.longitude.value
            }
            // getCorrectedPosition is called with reverse = true, which undoes the offset that
            // moveCamera applies with reverse = false. The pin point, not the camera centre, is
            // what gets published.
            if (shouldUseCoordinatesCorrection) {
                val corrected = getCorrectedPosition(position, map!!.camera.position.zoom.value.toDouble(), true)
                if (isInOrderMode()) {
                    if (ServiceState.getInstance().isInServiceArea(LatLng(position.latitude, position.longitude))) {
                        geocodingRequestTime = System.currentTimeMillis()
                        corrected.setTimestamp(geocodingRequestTime)
                        pinPositionSubject.c(corrected)
                    }
                }
            } else if (isInOrderMode()) {
                if (ServiceState.getInstance().isInServiceArea(LatLng(position.latitude, position.longitude))) {
                    geocodingRequestTime = System.currentTimeMillis()
                    position.setTimestamp(geocodingRequestTime)
                    pinPositionSubject.c(position)
                }
            }
        }
    }

    /**
     * canAnimate stays false while the position is set, so fitBounds and moveCamera do nothing
     * during the jump. This is an immediate assignment, not an animated move.
     */
    private fun restoreCameraPosition() {
        val currentMap = map
        if (currentMap != null) {
            canAnimate = false
            val initialPosition = mapInitialPosition
            val point: GeoPoint
            if (initialPosition != null) {
                if (shouldUseCoordinatesCorrection) {
                    val type = markersDisplayingType
                    // On the ripple and departure-with-crews screens the camera centres on the
                    // point itself. Every other screen shifts it by the pin offset, matching
                    // moveCamera's rule.
                    if (type != MapScreenType.RIPPLE_ANIMATION && type != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                        val correctedPosition = getCorrectedPosition(
                            initialPosition,
                            map!!.camera.position.zoom.value.toDouble(),
                            false
                        )
                        point = GeoPoint(
                            Arcdegree(correctedPosition.latitude),
                            Arcdegree(correctedPosition.longitude)
                        )
                    } else {
                        point = GeoPoint(initialPosition.latitude, initialPosition.longitude)
                    }
                } else {
                    point = GeoPoint(initialPosition.latitude, initialPosition.longitude)
                }
            } else {
                // With no saved initial position the camera keeps its current point and only takes
                // the zoom from currentZoom.
                point = currentMap.camera.position.point
            }
            // currentZoom must already hold the default zoom here; initMapView calls
            // applyZoomRestrictions first for that reason.
            val cameraPosition = CameraPosition(point, Zoom(currentZoom))
            map?.camera?.position = cameraPosition
            canAnimate = true
        }
    }

    /**
     * Chosen at each fresh ACTION_DOWN. Favourite-address display and the pre-screen pivot
     * gestures around the pin's map position, while the listed history and crew screens pivot
     * around the touch point.
     */
    private fun updateCameraMode() {
        if (displayType == BaseMapView.DisplayType.FAVORITE_ADDRESS) {
            useMapPositionEvents()
            return
        }
        when (markersDisplayingType) {
            MapScreenType.SPECIAL_TRANSPORT_HISTORY, MapScreenType.ORDERS_HISTORY, MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS, MapScreenType.RIPPLE_ANIMATION, MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS, MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS, MapScreenType.WORK_ADDRESS_WITH_ASSIGNED_TECH -> useCenterEvents()
            MapScreenType.PRE_SCREEN_CREWS -> useMapPositionEvents()
            else -> {
                // For the remaining screens, a draft route of two or more points gets
                // touch-centred gestures, and otherwise the gestures pivot on the pin.
                val draft = OrderManager.getInstance().draft
                if (draft.route != null && draft.route.size > 1) {
                    useCenterEvents()
                } else {
                    useMapPositionEvents()
                }
            }
        }
    }

    /**
     * Handles only crews (id >= 0) that have icon views and coordinates. An existing marker for
     * the same id is updated in place; otherwise a new marker is built and its animation chain is
     * started.
     */
    private fun addOrUpdateCrewMarker(descriptor: MarkerData?) {
        if (descriptor != null && descriptor.iconViews != null && descriptor.hasCoordinates()) {
            if (descriptor.id >= 0) {
                val marker = findMarker(descriptor)
                if (marker != null) {
                    logMessage("retrieved $descriptor")
                    // Crews that are neither selected nor order-address ids are faded to 35 %
                    // opacity, and the others stay fully opaque. The same rule applies to new
                    // markers below.
                    marker.iconOpacity =
                        if (!isOrderAddressId(descriptor.id) && !descriptor.isSelected()) Opacity(0.35f) else Opacity(1.0f)
                    val id = descriptor.id
                    // A crew with id 0 jumps straight to its position. Any other id takes the new
                    // animation queue and continues gliding through animateMarker.
                    if (id == null || id != 0) {
                        updateMarkerDescriptor(marker, descriptor)
                        animateMarker(marker)
                    } else {
                        setMarkerPosition(
                            marker,
                            GeoPointWithElevation(
                                Arcdegree(descriptor.position.latitude),
                                Arcdegree(descriptor.position.longitude)
                            )
                        )
                    }
                } else if (descriptor.iconViews != null && descriptor.hasCoordinates()) {
                    // Each new crew marker takes a fresh crewZIndex, so a marker added later draws
                    // above earlier ones. userData carries the descriptor, which pickMarkerAtTouch
                    // needs to report a tap.
                    val view = createCrewMarkerView(descriptor, isOrderTrackPinned(descriptor))
                    if (view != null) {
                        val bitmap = BitmapUtils.createBitmapFromView(view)
                        val image = imageFromBitmap(mapContext, bitmap)
                        val position = GeoPointWithElevation(
                            Arcdegree(descriptor.position.latitude),
                            Arcdegree(descriptor.position.longitude)
                        )
                        val anchor = Anchor(0.5f, 0.5f)
                        val zIndex = ZIndex(crewZIndex)
                        val options = MarkerOptions(
                            position = position,
                            icon = image,
                            anchor = anchor,
                            draggable = false,
                            userData = descriptor,
                            zIndex = zIndex
                        )
                        val newMarker = Marker(options)
                        newMarker.iconOpacity =
                            if (!isOrderAddressId(descriptor.id) && !descriptor.isSelected()) Opacity(0.35f) else Opacity(1.0f)
                        putSimpleObject(descriptor, newMarker)
                        logMessage("added $descriptor")
                        // The first lambda given to the scheduled chain calls animateMarker for
                        // the new marker, and the second ignores errors. animateMarker relies on
                        // the descriptor that putMarkerDescriptor stores on the next line.
                        scheduleMarkerUpdate(newMarker, 0L)
                        putMarkerDescriptor(newMarker, descriptor)
                        mapObjectManager?.addObject(newMarker)
                    }
                }
            }
        }
    }

    /**
     * Scaling and rotation pivot around the gesture's own centre, so pinching zooms toward the
     * fingers rather than toward the pin.
     */
    private fun useCenterEvents() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(
                RotationCenter.EVENT_CENTER,
                ScalingCenter.EVENT_CENTER
            )
        )
    }

    /**
     * Drawn only when no object with this id exists yet or the stored one has moved (compared at 5
     * decimals). The marker sits at zIndex 1, the lowest level. It has no userData, so a tap on it
     * is not reported.
     */
    private fun addStaticMarker(descriptor: MarkerData?) {
        if (descriptor != null && isPinnedDescriptor(descriptor) && descriptor.iconViews != null && descriptor.hasCoordinates()) {
            val view = createCrewMarkerView(descriptor, isOrderTrackPinned(descriptor))
            if (view != null) {
                val bitmap = BitmapUtils.createBitmapFromView(view)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(
                    Arcdegree(descriptor.position.latitude),
                    Arcdegree(descriptor.position.longitude)
                )
                val anchor = Anchor(0.5f, 0.5f)
                val zIndex = ZIndex(1)
                val options = MarkerOptions(
                    position = position,
                    icon = image,
                    anchor = anchor,
                    draggable = false,
                    zIndex = zIndex
                )
                val marker = Marker(options)
                mapObjectManager?.addObject(marker)
                putSimpleObject(descriptor, marker)
            }
        }
    }

    /**
     * Along with pivoting gestures on the map position, this moves that position to the screen's
     * horizontal centre and topMarginRatio down. KEEP_CAMERA leaves the view where it is while the
     * reference point changes.
     */
    private fun useMapPositionEvents() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(
                RotationCenter.MAP_POSITION,
                ScalingCenter.MAP_POSITION
            )
        )
        val currentMap = map
        if (currentMap != null) {
            currentMap.camera?.setPositionPoint(
                CameraPositionPoint(0.5f, topMarginRatio),
                CameraPositionPointChangeBehaviour.KEEP_CAMERA
            )
        }
    }

    /**
     * Pins drawn here (id -105) sit at zIndex 6, above the other non-crew markers (5 and below)
     * and below every crew (from 8). Tap reporting works because userData is set.
     */
    private fun addPinMarker(descriptor: MarkerData?) {
        if (descriptor != null && descriptor.iconViews != null && descriptor.hasCoordinates()) {
            val view = createCrewMarkerView(descriptor, isOrderTrackPinned(descriptor))
            if (view != null) {
                val bitmap = BitmapUtils.createBitmapFromView(view)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(
                    Arcdegree(descriptor.position.latitude),
                    Arcdegree(descriptor.position.longitude)
                )
                val zIndex = ZIndex(6)
                val anchor = Anchor(0.5f, 0.5f)
                val options = MarkerOptions(
                    position = position,
                    icon = image,
                    anchor = anchor,
                    draggable = false,
                    userData = descriptor,
                    zIndex = zIndex
                )
                val marker = Marker(options)
                mapObjectManager?.addObject(marker)
                putSimpleObject(descriptor, marker)
            }
        }
    }

    /**
     * The colour fades from accentTranslucentColor to accentLightColor over 9 s. Either the end or
     * a cancel removes the circle, so every animated circle leaves the map on its own.
     */
    private fun animateCircle(circle: Circle) {
        val animator = ValueAnimator()
        animator.setIntValues(accentTranslucentColor, accentLightColor)
        animator.setEvaluator(argbEvaluator)
        animator.addUpdateListener { valueAnimator ->
            circle.color = Color(valueAnimator.animatedValue as Int)
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                removeCircle(circle)
                super.onAnimationCancel(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                removeCircle(circle)
                super.onAnimationEnd(animation)
            }
        })
        animator.duration = 9000L
        animator.start()
    }

    /**
     * The -104 route is drawn in full at zIndex 2, only when shouldShowRoute allows it and no
     * first route is on screen. drawTrack calls this after its segment animation, and the history
     * screen calls it directly.
     */
    private fun drawSpecialTrack(track: MapRouteDescriptor?) {
        if (mapView != null && firstRouteLine == null && routeTrackA == null && track != null && shouldShowRoute()) {
            val trackPoints = track.points
            if (trackPoints != null && trackPoints.size > 1) {
                val points = ArrayList<GeoPoint>()
                val routePoints = track.points
                if (routePoints != null) {
                    for (point in routePoints) {
                        points.add(GeoPoint(point.latitude, point.longitude))
                    }
                }
                val options = PolylineOptions(points)
                val polyline = Polyline(options)
                firstRouteLine = polyline
                polyline.color = Color(track.lineColor)
                polyline.width = LogicalPixel(track.lineWidth)
                polyline.zIndex = ZIndex(2)
                mapObjectManager?.addObject(polyline)
                putRouteObject(track, polyline)
                routeTrackA = track
            }
        }
    }

    /**
     * Id -100 is added when isCrewMoved finds no stored object, a changed position or a changed
     * tag. Id -101 is added when the rounded position changed or none is stored. Every other id is
     * ignored here.
     */
    private fun processDescriptor(descriptor: MarkerData?) {
        if (descriptor != null) {
            val id = descriptor.id
            val shouldAdd = if (id == -100) {
                isCrewMoved(descriptor)
            } else {
                id == -101 && hasPinnedPosition(descriptor)
            }
            if (shouldAdd) {
                addSelectedMarker(descriptor)
            }
        }
    }

    /**
     * One hop per call, chained through the end listener. With queue [A, B, C], A is taken and the
     * marker moves A→B. When that ends, B is taken and it moves B→C. Then only C is left,
     * takeNextKeyPoint returns null, and the chain stops until new steps arrive.
     */
    private fun animateMarker(marker: Marker?) {
        // takeNextKeyPoint can already poll a step from the queue. If the queue is empty
        // afterwards, the method returns before animating.
        val point = takeNextKeyPoint(marker) ?: return
        val descriptor = marker?.let { markerDescriptors[it] } ?: return
        val keyPoints: Queue<AnimationStep> = descriptor.animationQueue
        if (keyPoints.isEmpty()) {
            return
        }
        val next = keyPoints.peek()
        if (next != null && next.isValid()) {
            // A bearing of -1 from getBearingTo is handled as absent, and the angle is then
            // computed from the two positions.
            var rotation = point.getBearingTo(next)
            if (rotation == -1.0f) {
                rotation = LatLngInterpolator().bearingBetween(point.position, next.position)
            }
            // The icon is rebuilt on every hop so it faces the direction of travel. Assigned crews
            // also get the selection bitmap laid over it.
            var bitmap = createMarkerBitmap(MarkerHelper.getDefaultCrewType(), rotation, descriptor)
            if (isCrewMarkerAssigned(descriptor)) {
                val selectionBitmap = getSelectionBitmap()
                if (selectionBitmap != null) {
                    bitmap = BitmapUtils.overlay(bitmap, selectionBitmap)
                }
            }
            if (bitmap != null) {
                marker.icon = imageFromBitmap(mapContext, bitmap)
            }
            // A non-zero remainingTime is used instead of the full step duration.
            val duration: Long =
                if (point.remainingTime != 0L) point.remainingTime else point.duration
            val animator = ValueAnimator.ofObject(LatLngInterpolator.LatLngEvaluator(), point.position, next.position)
            // When both steps share a position, the next step is dropped and the next hop is
            // scheduled after duration. The marker therefore waits in place for that time instead
            // of animating a zero-length move.
            if (point.isSamePosition(next)) {
                keyPoints.poll()
                scheduleMarkerUpdate(marker, duration)
                if (descriptor.id == 82) {
                    val message = String.format(
                        Locale.US,
                        "static1 %1\$s in %2\$d ms",
                        point.position.toString(),
                        duration
                    )
                    logMessage(message)
                }
                return
            }
            // Detailed hop logging is written only for the descriptor whose id is 82.
            if (descriptor.id == 82) {
                val message = String.format(
                    Locale.US,
                    "dynamic %1\$s -> %2\$s rotation %3\$.2f in %4\$d ms %5\$d point in queue",
                    point.position.toString(),
                    next.position.toString(),
                    rotation,
                    duration,
                    keyPoints.size
                )
                logMessage(message)
            }
            // The linear interpolator gives constant speed along each hop. Consecutive hops then
            // join without speeding up or slowing down.
            animator.duration = duration
            animator.interpolator = BaseMapView.LINEAR_INTERPOLATOR
            animator.addUpdateListener(createUpdateListener(marker, point, descriptor))
            animator.addListener(
                createAnimatorListener(
                    marker,
                    point,
                    next,
                    duration,
                    animator,
                    descriptor,
                    keyPoints
                )
            )
            // Registered in animators so shared cancellation code can stop it. The end listener
            // removes it again.
            animators.add(animator)
            animator.start()
        }
    }

    /**
     * The -106 route is drawn once until refreshRoutes clears routeTrackB. Its zIndex 3 puts it
     * above the other route lines at 2.
     */
    private fun drawRouteLine(track: MapRouteDescriptor?) {
        if (mapView != null && secondRouteLine == null && routeTrackB == null && track != null) {
            val trackPoints = track.points
            if (trackPoints != null && trackPoints.size > 1) {
                val points = ArrayList<GeoPoint>()
                val routePoints = track.points
                if (routePoints != null) {
                    for (point in routePoints) {
                        points.add(GeoPoint(point.latitude, point.longitude))
                    }
                }
                val options = PolylineOptions(points)
                val polyline = Polyline(options)
                secondRouteLine = polyline
                polyline.color = Color(track.lineColor)
                polyline.width = LogicalPixel(track.lineWidth)
                polyline.zIndex = ZIndex(3)
                mapObjectManager?.addObject(polyline)
                putRouteObject(track, polyline)
                routeTrackB = track
            }
        }
    }

    /**
     * The radius grows from minRadius to maxRadius over 11 s. The colour animation removes the
     * circle at 9 s, so it vanishes at about 9/11 of maxRadius.
     */
    private fun animateRadius(circle: Circle, maxRadius: Meter, minRadius: Meter) {
        val animator = ValueAnimator.ofFloat(minRadius.value, maxRadius.value)
        animator.addUpdateListener { animation ->
            circle.radius = Meter(animation.animatedValue as Float)
        }
        animator.duration = 11000L
        animator.start()
    }

    /**
     * The non-animated -107 route is drawn once, until refreshRoutes clears routeTrackC.
     */
    private fun drawSecondaryRoute(track: MapRouteDescriptor?) {
        if (mapView != null && thirdRouteLine == null && routeTrackC == null && track != null) {
            val trackPoints = track.points
            if (trackPoints != null && trackPoints.size > 1) {
                val points = ArrayList<GeoPoint>()
                val routePoints = track.points
                if (routePoints != null) {
                    for (point in routePoints) {
                        points.add(GeoPoint(point.latitude, point.longitude))
                    }
                }
                val options = PolylineOptions(points)
                val polyline = Polyline(options)
                thirdRouteLine = polyline
                polyline.color = Color(track.lineColor)
                polyline.width = LogicalPixel(track.lineWidth)
                polyline.zIndex = ZIndex(2)
                mapObjectManager?.addObject(polyline)
                putRouteObject(track, polyline)
                routeTrackC = track
            }
        }
    }

    /**
     * currentZoom is set before the 2 s move starts. canAnimate is restored only in the result
     * callback, so other moves stay blocked until this one finishes.
     */
    private fun animateToPosition(position: GeoPoint2, targetZoom: Float) {
        if (map != null) {
            val point = GeoPoint(Arcdegree(position.latitude), Arcdegree(position.longitude))
            val cameraPosition = CameraPosition(point, Zoom(targetZoom))
            currentZoom = targetZoom
            map!!.camera.move(cameraPosition, Duration.ofMilliseconds(2000L), CameraAnimationType.LINEAR)
                .onResult { canAnimate = true }
        }
    }

    /**
     * Static points (-103) are drawn unless another -103 object already sits at the same rounded
     * position, so duplicate points at one spot produce a single marker.
     */
    private fun addMarker(descriptor: MarkerData?) {
        if (descriptor != null && isFreeStaticPoint(descriptor) && descriptor.iconViews != null && descriptor.hasCoordinates()) {
            val view = createCrewMarkerView(descriptor, isOrderTrackPinned(descriptor))
            if (view != null) {
                val bitmap = BitmapUtils.createBitmapFromView(view)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(
                    Arcdegree(descriptor.position.latitude),
                    Arcdegree(descriptor.position.longitude)
                )
                val anchor = Anchor(0.5f, 0.5f)
                val zIndex = ZIndex(5)
                val options = MarkerOptions(
                    position = position,
                    icon = image,
                    anchor = anchor,
                    draggable = false,
                    userData = descriptor,
                    zIndex = zIndex
                )
                val marker = Marker(options)
                mapObjectManager?.addObject(marker)
                putSimpleObject(descriptor, marker)
            }
        }
    }

    /**
     * The stored descriptor stays the map value, and only its position and queue are replaced.
     * Nothing changes when both share the same queue object, so a running animation keeps the
     * queue it is consuming.
     */
    private fun updateMarkerDescriptor(marker: Marker?, descriptor: MarkerData?) {
        if (marker != null && marker.isValid && descriptor != null && descriptor.hasCoordinates()) {
            val existing = markerDescriptors[marker]
            // !== compares queue identity, not contents. A fresh queue is always taken, even if it
            // holds the same steps.
            if (existing != null && existing.animationQueue !== descriptor.animationQueue) {
                existing.setPosition(descriptor.position)
                existing.setAnimationQueue(descriptor.animationQueue)
            }
        }
    }

    private fun enableShiftGesture() {
        gestureManager?.enableGesture(Gesture.SHIFT)
    }

    /**
     * Only crew markers (id >= 0) are checked. A marker is removed when its id is gone from the
     * new list or isSameMarkerPosition reports a change. A null or empty list clears every object,
     * not just crews.
     */
    private fun removeStaleDescriptors(descriptors: List<MarkerData>?) {
        if (descriptors != null && !descriptors.isEmpty()) {
            val markersToRemove = ArrayList<Marker>()
            for ((key, value) in markerDescriptors) {
                // findMarkerById gives the entry from the new list, so isSameMarkerPosition
                // compares the new entry as existing and the stored descriptor as descriptor.
                if (value.id >= 0 && (!containsMarker(descriptors, value)
                            || !isSameMarkerPosition(key, findMarkerById(value.id, descriptors), value))
                ) {
                    markersToRemove.add(key)
                }
            }
            if (!markersToRemove.isEmpty()) {
                removeMarkers(markersToRemove)
            }
        } else {
            clearAllObjects()
        }
    }

    /**
     * Reports a tap on the marker with the highest zIndex within 5 px of the touch. Since
     * maxZIndex starts at 0, markers with a negative zIndex are never chosen.
     */
    private fun pickMarkerAtTouch(event: MotionEvent) {
        val point = ScreenPoint(event.x, event.y)
        val currentMap = map
        if (currentMap != null) {
            currentMap.getRenderedObjects(point, ScreenDistance(5.0f))?.onResult { objects ->
                var topMarker: MapObject? = null
                var maxZIndex = 0
                for (info in objects) {
                    if (info.item.item is Marker) {
                        val marker = info.item.item as Marker
                        // With >=, a marker with the same zIndex found later replaces an earlier
                        // one.
                        if (marker.zIndex.value >= maxZIndex) {
                            maxZIndex = marker.zIndex.value
                            topMarker = marker
                        }
                    }
                }
                val selected = topMarker
                if (selected != null) {
                    // Only markers whose userData is a MarkerData are reported to crewSubject.
                    // Static markers from addStaticMarker have no userData and are ignored.
                    val userData = selected.userData
                    if (userData != null && userData is MarkerData) {
                        (crewSubject as p9.b_2<MarkerData>).c(userData)
                    }
                }
            }
        }
    }

    /**
     * Decides, per negative-id object, whether to keep it (continue) or list it for removal.
     * Reaching the final add removes it. A continue only skips that final add; entries added
     * earlier in the same pass stay listed.
     */
    private fun syncMapObjects(descriptors: List<MarkerData>?) {
        if (descriptors != null && !descriptors.isEmpty()) {
            val descriptorsToRemove = ArrayList<MarkerData>()
            for (descriptor in mapObjects.keys) {
                if (descriptor.id != null && descriptor.id < 0) {
                    val matchingDesc = findMarkerById(descriptor.id, descriptors)
                    val id = descriptor.id
                    // On the crew, pre-screen and departure screens, a -101 marker is dropped when
                    // its kind or position changed. It survives otherwise only when isMapAnimating
                    // equals its pinned state. On any other screen it always reaches removal.
                    if (id == -101) {
                        val type = markersDisplayingType
                        if (type == MapScreenType.MAIN_SCREEN_CREWS || type == MapScreenType.PRE_SCREEN_CREWS
                            || type == MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || type == MapScreenType.RIPPLE_ANIMATION
                            || type == MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                        ) {
                            if (matchingDesc != null && descriptor.kind != matchingDesc.kind
                                || !isSamePosition(descriptor, matchingDesc)
                            ) {
                                descriptorsToRemove.add(descriptor)
                            }
                            if (isMapAnimating == isOrderTrackPinned(descriptor)) {
                                continue
                            }
                        }
                    } else if (id == -100) {
                        // A -100 marker that moved is always listed. The keep test below then
                        // skips only the extra add at the end.
                        if (isSamePosition(descriptor, matchingDesc)) {
                            val type = markersDisplayingType
                            if (type == MapScreenType.MAIN_SCREEN_CREWS) {
                                val tag1 = getMarkerTag(matchingDesc)
                                val tag2 = getMarkerTag(descriptor)
                                if (tag1 == null || tag2 == null || tag1 != tag2) {
                                    descriptorsToRemove.add(descriptor)
                                }
                            } else if (type == MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                || type == MapScreenType.RIPPLE_ANIMATION || type == MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                || type == MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                            ) {
                                if (!isSamePosition(descriptor, matchingDesc)) {
                                    descriptorsToRemove.add(descriptor)
                                }
                                if (isMapAnimating != isOrderTrackPinned(descriptor)) {
                                    descriptorsToRemove.add(descriptor)
                                }
                            } else {
                                descriptorsToRemove.add(descriptor)
                            }
                        } else {
                            descriptorsToRemove.add(descriptor)
                        }
                        // On the main crews screen the marker stays only if its new entry exists
                        // and isCrewMoved reports no change. Elsewhere it stays except on the
                        // arrival and pre-screen screens.
                        val type = markersDisplayingType
                        val keep = if (type == MapScreenType.MAIN_SCREEN_CREWS) {
                            matchingDesc != null && !isCrewMoved(matchingDesc)
                        } else {
                            type != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS && type != MapScreenType.PRE_SCREEN_CREWS
                        }
                        if (keep) {
                            continue
                        }
                    } else if (id == -103) {
                        // Static points are checked only on the main crews screen, where they are
                        // dropped if no -103 entry shares their rounded position. On any other
                        // screen they reach removal every time and are drawn again by addMarker.
                        if (markersDisplayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                            if (!isSamePosition(descriptor, findSameStaticPoint(descriptor, descriptors))) {
                                descriptorsToRemove.add(descriptor)
                            }
                            val type = markersDisplayingType
                            if (type != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && type != MapScreenType.RIPPLE_ANIMATION
                                && type != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && type != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                            ) {
                                continue
                            }
                            if (isMapAnimating == isOrderTrackPinned(descriptor)) {
                                continue
                            }
                        }
                    } else if (id == -102) {
                        // A -102 object stays when its id is still listed and either no entry
                        // matches by id or the matching entry has the same position. A changed
                        // position or a missing id removes it.
                        if (containsMarker(descriptors, descriptor)) {
                            if (matchingDesc == null) {
                                continue
                            }
                            if (descriptor.position == matchingDesc.position) {
                                continue
                            }
                        }
                    } else {
                        // Ids other than -105 are always kept. A -105 pin is kept unless a promo
                        // update is pending or the current time falls outside its start and finish
                        // times. Removal clears the pending flag, so one pending update causes a
                        // single removal.
                        if (id != -105 || !DebugFlags.getInstance().isPromoUpdatePending()
                            && isWithinDates(descriptor.startTime, descriptor.finishTime)
                        ) {
                            continue
                        }
                        DebugFlags.getInstance().setPromoUpdatePending(false)
                    }
                    descriptorsToRemove.add(descriptor)
                }
            }
            if (!descriptorsToRemove.isEmpty()) {
                removeSimpleObjects(descriptorsToRemove)
            }
        } else {
            // A null or empty list removes every object and route, the same as
            // removeStaleDescriptors does.
            clearAllObjects()
        }
    }

    /**
     * The cancelled flag separates a cancel from a normal end, since the animation framework calls
     * onAnimationEnd after onAnimationCancel too. Only a normal end moves on to the next hop.
     */
    private fun createAnimatorListener(
        marker: Marker?,
        step: AnimationStep,
        next: AnimationStep,
        duration: Long,
        animator: ValueAnimator,
        descriptor: MarkerData,
        keyPoints: Queue<AnimationStep>
    ): Animator.AnimatorListener {
        return object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            /**
             * Clearing the current step makes takeNextKeyPoint poll the queue next, instead of
             * resuming the step that just finished.
             */
            override fun onAnimationEnd(animation: Animator) {
                animators.remove(animator)
                if (!cancelled) {
                    descriptor.setCurrentStep(null)
                    animateMarker(marker)
                }
            }
        }
    }

    /**
     * Removes each route line whose data went stale, then decides whether the animated track
     * survives. All three removal blocks null both the line and its track so the draw methods can
     * run again.
     */
    private fun refreshRoutes() {
        if (mapView != null) {
            val orderManager = OrderManager.getInstance()
            val order = orderManager.currentOrder
            val routePoints = if (order != null) order.crews else orderManager.getDraftRoute()
            val autoAccept = order != null && order.isAutoAccept
            val mainTrack = routeTrackA
            // The -104 route is kept when nothing is drawn yet or its points match the current
            // route without auto-accept or crew location use. Bus, delivery and partner crews
            // never keep it.
            val keepMainRoute = (firstRouteLine == null || mainTrack == null
                    || routePoints != null && routePoints.isNotEmpty()
                    && !orderManager.isRouteChanged(mainTrack.points, routePoints) && !autoAccept && !canUseCrewsLocation())
                    && !RouteSettings.getInstance().isBusCrew()
                    && !RouteSettings.getInstance().isDeliveryCrew()
                    && !RouteSettings.getInstance().isPartnerCrew()
            // Busy crews, the pre-screen and the edit screen also drop the -104 route. The
            // drawTrack animation and its segments go with it.
            if (!keepMainRoute
                || order != null && order.busyCrews != null && order.busyCrews.isNotEmpty()
                || markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS
                || markersDisplayingType == MapScreenType.ORDER_EDIT
            ) {
                cancelAnimationSubscription()
                removePastRoutes()
                val polyline = firstRouteLine
                if (polyline != null) {
                    mapObjectManager?.removeObject(polyline)
                    forgetRouteObject(polyline)
                }
                routeTrackA = null
                firstRouteLine = null
            }
            // The -106 line belongs to free crews. It goes when there are none, when the order
            // needs confirmation, or when their route changed.
            val freeCrews = if (order != null) order.getFreeCrews(false) else null
            val needsConfirm = order != null && order.isNeedsConfirm
            val secondTrack = routeTrackB
            if (secondTrack != null && secondRouteLine != null && (freeCrews == null || freeCrews.isEmpty()
                        || needsConfirm || orderManager.isRouteChanged(secondTrack.points, freeCrews))
            ) {
                val polyline = secondRouteLine
                if (polyline != null) {
                    mapObjectManager?.removeObject(polyline)
                    forgetRouteObject(polyline)
                }
                routeTrackB = null
                secondRouteLine = null
            }
            val busyCrews = if (order != null) order.busyCrews else null
            val thirdTrack = routeTrackC
            // The -107 line follows busy crews and is dropped when they are gone or changed, and
            // always on the edit and chat screens.
            if (thirdTrack != null && thirdRouteLine != null && (busyCrews == null || busyCrews.isEmpty()
                        || orderManager.isRouteChanged(thirdTrack.points, busyCrews)
                        || markersDisplayingType == MapScreenType.ORDER_EDIT || markersDisplayingType == MapScreenType.CHAT)
            ) {
                val polyline = thirdRouteLine
                if (polyline != null) {
                    mapObjectManager?.removeObject(polyline)
                    forgetRouteObject(polyline)
                }
                routeTrackC = null
                thirdRouteLine = null
            }
            // While the driver location is shown and busy crews exist, the animated track and its
            // loop survive. They are reset only when the combined track differs from
            // assignedTrack. In every other case the loop and its lines are removed.
            if (OrderManager.getInstance().isDriverLocationVisible()) {
                val route = if (order != null) order.busyCrews else null
                if (route != null && route.isNotEmpty()) {
                    val track = assignedTrack
                    if (track != null && orderManager.isRouteChanged(track.points, getCombinedTrack(order))) {
                        removeAnimTrack()
                        removeTrackLines()
                        cancelRouteSubscription()
                        assignedTrack = null
                    }
                    return
                }
            }
            removeTrackLines()
            cancelRouteSubscription()
            removeAnimTrack()
        }
    }

    /**
     * Each frame stores the interpolated point back into the step and marks it as current. If the
     * animation is cancelled, takeNextKeyPoint resumes from where the marker stopped rather than
     * from the step's original start.
     */
    private fun createUpdateListener(
        marker: Marker?,
        step: AnimationStep?,
        descriptor: MarkerData?
    ): ValueAnimator.AnimatorUpdateListener {
        return ValueAnimator.AnimatorUpdateListener { animation ->
            if (animation.animatedValue is LatLng) {
                val animatedValue = animation.animatedValue
                if (animatedValue != null) {
                    val interpolated = animatedValue as LatLng
                    // setAddressCoordinates receives every interpolated position, so it tracks the
                    // moving marker continuously.
                    step?.position = interpolated
                    descriptor?.setCurrentStep(step)
                    setAddressCoordinates(interpolated.latitude, interpolated.longitude)
                    setMarkerPosition(
                        marker,
                        GeoPointWithElevation(
                            Arcdegree(interpolated.latitude),
                            Arcdegree(interpolated.longitude)
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns null for unknown or negative-id markers and for queues of one step or fewer. The
     * last step stays in the queue as the start of the next hop. A valid current step is resumed
     * before the queue is polled again.
     */
    private fun takeNextKeyPoint(marker: Marker?): AnimationStep? {
        if (marker != null && marker.isValid) {
            val descriptor = markerDescriptors[marker] ?: return null
            if (descriptor.id != null && descriptor.id >= 0) {
                val keyPoints: Queue<AnimationStep> = descriptor.animationQueue
                if (keyPoints.size <= 1) {
                    return null
                }
                val current = descriptor.currentStep
                if (current != null && current.isValid()) {
                    return current
                }
                return keyPoints.poll()
            }
        }
        return null
    }

    /**
     * Matches on id alone, so a stored descriptor with stale data still finds its marker. Invalid
     * markers are skipped, so a crew whose marker was destroyed is created again.
     */
    private fun findMarker(descriptor: MarkerData): Marker? {
        for ((key, value) in markerDescriptors) {
            if (value.id == descriptor.id && key.isValid) {
                return key
            }
        }
        return null
    }

    /**
     * Matches on id alone and does not check whether the object is still valid.
     */
    private fun findSimpleObject(descriptor: MarkerData): SimpleMapObject? {
        for (key in mapObjects.keys) {
            if (key.id == descriptor.id) {
                return mapObjects[key]
            }
        }
        return null
    }

    /**
     * Rounds to 5 decimal places, so positions that differ by less than that compare equal; for
     * example, 55.755821 becomes 55.75582. Null passes through unchanged.
     */
    private fun roundLatLng(point: LatLng?): LatLng? {
        return if (point != null) LatLng(
            NumberUtils.round(point.latitude, 5),
            NumberUtils.round(point.longitude, 5)
        ) else point
    }

    /**
     * Returns the first -103 entry whose rounded position equals the descriptor's. Entries with
     * other ids or without a position are skipped.
     */
    private fun findSameStaticPoint(descriptor: MarkerData?, descriptors: List<MarkerData>?): MarkerData? {
        if (descriptor != null && descriptors != null && !descriptors.isEmpty()) {
            for (candidate in descriptors) {
                if (candidate != null) {
                    if (candidate.id != -103 || descriptor.position == null || candidate.position == null) {
                        continue
                    }
                    val roundDesc = roundLatLng(descriptor.position)
                    val roundCandidate = roundLatLng(candidate.position)
                    if (roundDesc != null && roundCandidate != null && roundDesc == roundCandidate) {
                        return candidate
                    }
                }
            }
        }
        return null
    }

    /**
     * SDK logging is off, the HTTP cache is disabled and personal data collection consent is
     * denied. The returned context is what every marker icon is built with.
     */
    private fun initializeSdk() {
        val apiKey = context.getString(R.string.double_gis_map_api_key)
        val keys = ApiKeys("", apiKey)
        val logOptions = LogOptions(LogLevel.OFF)
        val httpOptions = HttpOptions(useCache = false)
        val consent = PersonalDataCollectionConsent.DENIED
        mapContext = DGis.initialize(context.applicationContext, keys, httpOptions, logOptions, consent)
    }

    /**
     * The layout is attached to this view, so map_view must exist in that layout or the cast
     * fails.
     */
    private fun inflateMapView(): MapView {
        LayoutInflater.from(context).inflate(R.layout.layout_map_view_allalin, this, true)
        return findViewById<View>(R.id.map_view) as MapView
    }

    /**
     * The upper zoom restriction on the camera. Without a map it falls back to getCurrentZoom,
     * which then returns 0.
     */
    private val maxZoom: Float
        get() {
            val currentMap = map
            return if (currentMap != null) currentMap.camera.zoomRestrictions.maxZoom.value else getCurrentZoom()
        }

    /**
     * Before layout the view height is 0, so the screen height minus the status bar is used
     * instead. This keeps topMarginRatio from dividing by zero.
     */
    private val safeHeight: Int
        get() = if (height == 0) DisplayUtils.getScreenHeight() - DisplayUtils.getStatusBarHeight() else height

    /**
     * Ground distance in metres between two points 190 px either side of the screen centre on the
     * top row, 380 px apart in total. It returns 0 when the map is missing or either point cannot
     * be projected.
     */
    private val screenWidthInMeters: Float
        get() {
            if (map != null) {
                val margin = 190f
                val leftTop = ScreenPoint(DisplayUtils.getScreenWidth() / 2.0f - margin, 0f)
                val rightTop = ScreenPoint(DisplayUtils.getScreenWidth() / 2.0f + margin, 0f)
                val mapLeftTop = map!!.camera.projection.screenToMap(leftTop)
                val mapRightTop = map!!.camera.projection.screenToMap(rightTop)
                val distanceResult = FloatArray(1)
                if (mapLeftTop != null && mapRightTop != null) {
                    Location.distanceBetween(
                        mapLeftTop.latitude.value,
                        mapLeftTop.longitude.value,
                        mapRightTop.latitude.value,
                        mapRightTop.longitude.value,
                        distanceResult
                    )
                    return distanceResult[0]
                }
            }
            return 0f
        }

    /**
     * Fraction of the height at which the pin sits. For a 600 px margin on a 2000 px view it is
     * 0.3, used as the vertical camera position point.
     */
    private val topMarginRatio: Float
        get() = getPinViewTopMarginPx().toFloat() / safeHeight

    /**
     * True when no object with this id is stored or its rounded position changed, the same test as
     * isPinnedDescriptor.
     */
    private fun hasPinnedPosition(descriptor: MarkerData): Boolean {
        return hasMovedMarker(descriptor)
    }

    // A tap is an up event that follows the previous touch event within 500 ms.
    private fun isRecentTouch(): Boolean {
        return System.currentTimeMillis() - lastTouchTime < 500L
    }

    /**
     * Shares hasMovedMarker, so addStaticMarker adds an object only when it is new or has moved.
     */
    private fun isPinnedDescriptor(descriptor: MarkerData): Boolean {
        return hasMovedMarker(descriptor)
    }

    /**
     * Unlike hasMovedMarker, this compares exact positions and also tags. A missing tag on either
     * side stops the scan and counts as unchanged.
     */
    private fun isCrewMoved(descriptor: MarkerData): Boolean {
        if (findSimpleObject(descriptor) == null) {
            return true
        }
        for (key in mapObjects.keys) {
            if (key.id != descriptor.id) {
                continue
            }
            if (key.position != descriptor.position) {
                return true
            }
            val firstTag = getMarkerTag(key)
            val secondTag = getMarkerTag(descriptor)
            if (firstTag == null || secondTag == null) {
                break
            }
            if (firstTag != secondTag) {
                return true
            }
        }
        return false
    }

    private fun isOrdersHistoryDetail(): Boolean {
        return markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL
    }

    /**
     * Ignores nulls, so a marker can only be registered with a descriptor.
     */
    private fun putMarkerDescriptor(marker: Marker?, descriptor: MarkerData?) {
        if (marker != null && descriptor != null) {
            markerDescriptors[marker] = descriptor
        }
    }

    private fun isOrdersHistory(): Boolean {
        return markersDisplayingType == MapScreenType.ORDERS_HISTORY
    }

    /**
     * Keeps the first object for an equal key. A later object for the same descriptor is still
     * added to the map by the caller but is not tracked here.
     */
    private fun putSimpleObject(descriptor: MarkerData, simpleObject: SimpleMapObject) {
        if (!mapObjects.containsKey(descriptor)) {
            mapObjects[descriptor] = simpleObject
        }
    }

    private fun isOrdersScreen(): Boolean {
        val type = markersDisplayingType
        return type == MapScreenType.ORDERS_HISTORY || type == MapScreenType.ORDERS_HISTORY_DETAIL
    }

    /**
     * Keeps the first line for an equal descriptor. A second line drawn for the same track is not
     * tracked, and forgetRouteObject cannot find it.
     */
    private fun putRouteObject(descriptor: MarkerData, simpleObject: SimpleMapObject) {
        if (!routeObjects.containsKey(descriptor)) {
            routeObjects[descriptor] = simpleObject
        }
    }

    /**
     * Accepts the inclusive ranges -90..90 for latitude and -180..180 for longitude. A null
     * position, as calcPosition may return, is rejected.
     */
    private fun isValidCameraPosition(position: CameraPosition?): Boolean {
        var valid = false
        if (position != null) {
            val point = position.point
            val latitude = point.latitude.value
            if (-90.0 <= latitude && latitude <= 90.0) {
                val longitude = point.longitude.value
                if (-180.0 <= longitude && longitude <= 180.0) {
                    valid = true
                }
            }
        }
        return valid
    }

    /**
     * Returns true when no object is stored for the id. Otherwise it compares, at 5 decimals, the
     * first stored descriptor with that id.
     */
    private fun hasMovedMarker(descriptor: MarkerData): Boolean {
        if (findSimpleObject(descriptor) == null) {
            return true
        }
        for (key in mapObjects.keys) {
            if (key.id == descriptor.id) {
                return roundLatLng(key.position) != roundLatLng(descriptor.position)
            }
        }
        return false
    }

    /**
     * A descriptor without a position is never free. One whose id is not stored at all is always
     * free, and otherwise it is free only if no stored -103 entry shares its rounded position.
     */
    private fun isFreeStaticPoint(descriptor: MarkerData): Boolean {
        if (descriptor.position == null) {
            return false
        }
        if (findSimpleObject(descriptor) == null) {
            return true
        }
        for (key in mapObjects.keys) {
            if (key.id != -103 || descriptor.position == null || key.position == null) {
                continue
            }
            val roundDesc = roundLatLng(descriptor.position)
            val roundKey = roundLatLng(key.position)
            if (roundKey != null && roundDesc != null && roundKey == roundDesc) {
                return false
            }
        }
        return true
    }

    /**
     * The circle starts at radius 0 with a zero-width outline and the translucent accent colour.
     * animateRadius and animateCircle then drive both.
     */
    private fun createCircleOptions(point: GeoPoint): CircleOptions {
        return CircleOptions(
            point,
            Meter(0f),
            Color(accentTranslucentColor),
            LogicalPixel(0f)
        )
    }

    /**
     * Used for the -100 and -101 ids. The icon is anchored at (0.5, 0.75) rather than the centre
     * used elsewhere, and it shares zIndex 5 with static points.
     */
    private fun addSelectedMarker(descriptor: MarkerData) {
        if (descriptor.iconViews != null && descriptor.hasCoordinates()) {
            val view = createCrewMarkerView(descriptor, isOrderTrackPinned(descriptor))
            if (view != null) {
                val bitmap = BitmapUtils.createBitmapFromView(view)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(
                    Arcdegree(descriptor.position.latitude),
                    Arcdegree(descriptor.position.longitude)
                )
                val anchor = Anchor(0.5f, 0.75f)
                val zIndex = ZIndex(5)
                val options = MarkerOptions(
                    position = position,
                    icon = image,
                    anchor = anchor,
                    draggable = false,
                    userData = descriptor,
                    zIndex = zIndex
                )
                val marker = Marker(options)
                mapObjectManager?.addObject(marker)
                putSimpleObject(descriptor, marker)
            }
        }
    }

    private fun disableShiftGesture() {
        gestureManager?.disableGesture(Gesture.SHIFT)
    }

    /**
     * Calls animateMarker after delay ms. A zero delay starts a new crew's chain, and a step's
     * duration covers a pause in place.
     */
    private fun scheduleMarkerUpdate(marker: Marker?, delay: Long) {
        if (marker != null) {
            p8.b_2.E(delay, TimeUnit.MILLISECONDS)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B({ animateMarker(marker) }, { })
        }
    }

    /**
     * Sets canUpdateMarkers back to true, so drawTrack can start a new animation after a cancel.
     */
    private fun cancelAnimationSubscription() {
        animationDisposable?.e()
        animationDisposable = null
        canUpdateMarkers = true
    }

    /**
     * Sets canUpdateRoute back to true. This is what lets handleRouteDescriptor start a fresh -107
     * loop.
     */
    private fun cancelRouteSubscription() {
        routeDisposable?.e()
        routeDisposable = null
        canUpdateRoute = true
    }

    /**
     * With a usable track and a crew type other than bus, delivery or partner, this animates the
     * -104 route segment by segment. The later block is skipped by the return in every such case.
     * Without a track or for those crew types, the -104 route and its segments are removed
     * instead.
     */
    private fun drawTrack(track: MapRouteDescriptor?) {
        if (track != null && track.points != null && track.points.isNotEmpty()
            && !RouteSettings.getInstance().isBusCrew()
            && !RouteSettings.getInstance().isDeliveryCrew()
            && !RouteSettings.getInstance().isPartnerCrew()
        ) {
            // Runs only while no drawTrack animation is active and no track has been assigned.
            // removePastRoutes is what clears assignedTrack and allows a redraw.
            if (canUpdateMarkers && mapView != null && assignedTrack == null) {
                val points = getTrackPoints(track)
                // When isRouteEndsValid accepts the points, they are passed to ArrayUtils.reverse
                // before the segments are cut.
                if (isRouteEndsValid(points)) {
                    ArrayUtils.reverse(points)
                }
                if (points != null && points.size > 1) {
                    val length = points.size
                    val zoomLevel = if (length > 100) 1.coerceAtLeast(length / 100) else 1
                    val segmentsCount = length * zoomLevel
                    val segmentOptions = arrayOfNulls<PolylineOptions>(segmentsCount)
                    for (index in 0 until length step zoomLevel) {
                        val subList = Arrays.copyOfRange(points, index, index + zoomLevel + 1)
                        if (subList.isNotEmpty()) {
                            val routePoints = ArrayList<GeoPoint>()
                            for (point in subList) {
                                if (point != null) {
                                    routePoints.add(GeoPoint(point.latitude, point.longitude))
                                }
                            }
                            val width = LogicalPixel(track.lineWidth)
                            val color = Color(track.lineColor)
                            val zIndex = ZIndex(2)
                            segmentOptions[index] = PolylineOptions(routePoints, width, color, zIndex = zIndex)
                        }
                    }
                    if (segmentsCount != 0) {
                        // Only the routeObjects entry for the old line is dropped. The polyline
                        // object itself is left to drawSpecialTrack and refreshRoutes.
                        firstRouteLine?.let { forgetRouteObject(it) }
                        canUpdateMarkers = false
                        val baseDelay = calculateZoomLevel(points.size, true)
                        animationDisposable = p8.f_2.T(baseDelay, TimeUnit.MILLISECONDS)
                            .t0(length.toLong())
                            .V { it }
                            .b0()
                            .X(AndroidSchedulers.mainThread())
                            .w { index ->
                                val options = segmentOptions[index.toInt()]
                                if (options != null) {
                                    val polyline = Polyline(options)
                                    mapObjectManager?.addObject(polyline)
                                    pastRouteLines.add(polyline)
                                }
                            }
                            .C { it == (length - 1).toLong() }
                            .q(1000L, TimeUnit.MILLISECONDS)
                            .X(AndroidSchedulers.mainThread())
                            .w {
                                // Setting assignedTrack here blocks further drawTrack runs until
                                // removePastRoutes clears it.
                                assignedTrack = track
                                val routeTrack = getRouteTrack(track)
                                if (routeTrack == null || routeTrack.isEmpty()) {
                                    setBalancedTrack(track)
                                }
                            }
                            .m0({
                                // After the segment animation, canUpdateMarkers becomes true again
                                // and the full line is drawn. drawSpecialTrack only draws if
                                // firstRouteLine and routeTrackA are both null.
                                canUpdateMarkers = true
                                drawSpecialTrack(track)
                            }, ErrorReporter.getInstance()::report)
                    }
                }
            }
            return
        }
        // Reached only for an empty or missing track or for a bus, delivery or partner crew. It
        // stops the drawing, removes its segments, and clears the -104 line and its track.
        cancelAnimationSubscription()
        removePastRoutes()
        val polyline = firstRouteLine
        if (polyline != null) {
            mapObjectManager?.removeObject(polyline)
            forgetRouteObject(polyline)
        }
        routeTrackA = null
        firstRouteLine = null
    }

    private fun logMessage(message: String?) {
        if (message != null && message.isNotEmpty()) {
            ErrorReporter.getInstance().log(MapRouteView::class.java, message)
        }
    }

    /**
     * A change in busy state always counts as a change. Non-static crews otherwise count as
     * unchanged, because their movement is handled by animation. Static ones must match the marker
     * position to 5 decimals.
     */
    private fun isSameMarkerPosition(marker: Marker?, existing: MarkerData?, descriptor: MarkerData?): Boolean {
        if (marker != null && existing != null && descriptor != null) {
            if (existing.isBusy && !descriptor.isBusy || !existing.isBusy && descriptor.isBusy) {
                return false
            }
            if (existing.isStatic) {
                val markerPosition = LatLng(
                    NumberUtils.round(marker.position.latitude.value, 5),
                    NumberUtils.round(marker.position.longitude.value, 5)
                )
                // Only positive latitude and longitude are compared. Any other stored position
                // makes the method return false, so the marker is removed.
                if (existing.position != null && existing.position.latitude > 0.0 && existing.position.longitude > 0.0) {
                    return LatLng(
                        NumberUtils.round(existing.position.latitude, 5),
                        NumberUtils.round(existing.position.longitude, 5)
                    ) == markerPosition
                }
                return false
            }
            return true
        }
        return false
    }

    /**
     * Only positive coordinates are applied. Any other point leaves the marker where it is.
     */
    private fun setMarkerPosition(marker: Marker?, point: GeoPointWithElevation?) {
        if (marker != null && marker.isValid && point != null && point.latitude.value > 0.0
            && point.longitude.value > 0.0
        ) {
            marker.position = point
        }
    }

    private fun isZoomThresholdCrossed(zoom: Float): Boolean {
        val lastZoom = previousZoom
        return lastZoom < 14.0f && zoom > 14.0f || lastZoom > 14.0f && zoom < 14.0f
    }

    /**
     * Notifies the listener only on the pre-screen crews screen.
     */
    fun onTouchReleased() {
        val listener = listener
        if (listener != null && markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS) {
            listener.onMapTouchReleased()
        }
    }

    /**
     * Stops any camera movement, then slides to the corrected pin point in 500 ms, keeping the
     * zoom and resetting tilt and bearing to 0. map!! throws NullPointerException if this runs
     * before the map loads.
     */
    override fun updatePinPosition(position: GeoPoint2?) {
        if (position != null) {
            canAnimate = false
            map?.camera?.processMovementAndStop()
            val correctedPosition = getCorrectedPosition(position, map!!.camera.position.zoom.value.toDouble(), false)
            val point = GeoPoint(Arcdegree(correctedPosition.latitude), Arcdegree(correctedPosition.longitude))
            val zoom = map!!.camera.position.zoom
            val cameraPosition = CameraPosition(point, zoom, Tilt(0.0f), Arcdegree(0.0))
            map?.camera?.move(cameraPosition, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                ?.onResult { canAnimate = true }
        }
    }

    /**
     * cancelAnimations runs before the base release, while the objects it acts on still exist.
     */
    override fun release() {
        cancelAnimations()
        super.release()
    }

    override fun onMapResumed() {}

    /**
     * Loads the SDK and inflates the view at once. Everything that needs the map waits for the
     * async callback.
     */
    override fun initMapView() {
        super.initMapView()
        initializeSdk()
        val view = inflateMapView()
        mapView = view
        view.setShowApiVersionInCopyrightView(false)
        mapView?.getMapAsync { loadedMap ->
            SystemClock.sleep(1000L)
            // map, gestureManager and mapObjectManager are set before onContentReady and the
            // subscriptions, which rely on them.
            map = loadedMap
            gestureManager = mapView?.gestureManager
            mapObjectManager = MapObjectManager(loadedMap)
            onContentReady()
            subscribeCameraState()
            applyZoomRestrictions()
            // applyZoomRestrictions must run first, because it sets currentZoom, which
            // restoreCameraPosition uses as the zoom.
            restoreCameraPosition()
            // Only one-finger panning and pinch scaling stay enabled. Rotation and tilt are
            // disabled, so the bearing-0, tilt-0 camera positions used elsewhere stay valid.
            val manager = gestureManager
            if (manager != null) {
                manager.enableGesture(Gesture.SCALING)
                manager.enableGesture(Gesture.SHIFT)
                manager.disableGesture(Gesture.ROTATION)
                manager.disableGesture(Gesture.TILT)
                manager.disableGesture(Gesture.MULTI_TOUCH_SHIFT)
            }
            // The special transport history screen keeps the SDK's default pivot. All other
            // screens pivot on the pin position from the start.
            if (markersDisplayingType != MapScreenType.SPECIAL_TRANSPORT_HISTORY) {
                useMapPositionEvents()
            }
            listener?.onMapInitialized()
            super.initMapView()
        }
    }

    override fun onMapPaused() {}

    /**
     * Removes every pulse circle. The CopyOnWriteArrayList iterator works on a snapshot, so
     * removing inside the loop is allowed.
     */
    override fun restartAnimations() {
        if (map != null && !circles.isEmpty()) {
            for (circle in circles) {
                removeCircle(circle)
            }
        }
    }

    /**
     * -104 draws the main route (in full on the special transport history screen, segment by
     * segment elsewhere). -106 draws the second route. -107 either starts the looping animation or
     * draws a static line.
     */
    fun handleRouteDescriptor(track: MapRouteDescriptor?) {
        if (track != null) {
            val id = track.id
            if (id == -104) {
                if (markersDisplayingType == MapScreenType.SPECIAL_TRANSPORT_HISTORY) {
                    drawSpecialTrack(track)
                } else {
                    drawTrack(track)
                }
            } else if (id == -106) {
                drawRouteLine(track)
            } else if (id == -107) {
                // A new animated track is accepted only while no loop is running, because
                // canUpdateRoute is false during a loop. It then clears old segments and draws the
                // background before starting the loop.
                if (track.isAnimated()) {
                    if (canUpdateRoute) {
                        removeTrackLines()
                        cancelRouteSubscription()
                        setBalancedTrack(track)
                        drawAnimTrack(track)
                        drawTrackSegments(track)
                    }
                } else {
                    drawSecondaryRoute(track)
                }
            }
        }
    }

    override fun isMapLoaded(): Boolean {
        return map != null
    }

    /**
     * Zooms the camera to the restriction maximum, keeping its centre.
     */
    override fun redrawMarkers() {
        if (map != null) {
            setZoom(maxZoom)
        }
    }

    /**
     * When clear is set, markers and simple objects are removed before syncing, but route lines
     * stay. Then stale objects are pruned, routes refreshed, and each descriptor is sent on in
     * time order.
     */
    override fun showMarkers(descriptors: MutableList<MarkerData>?, clear: Boolean) {
        if (clear) {
            for (marker in markerDescriptors.keys) {
                if (marker.isValid) {
                    mapObjectManager?.removeObject(marker)
                }
            }
            for (simpleObject in mapObjects.values) {
                if (simpleObject.isValid) {
                    mapObjectManager?.removeObject(simpleObject)
                }
            }
            markerDescriptors.clear()
            mapObjects.clear()
        }
        if (descriptors != null) {
            removeStaleDescriptors(descriptors)
            syncMapObjects(descriptors)
            refreshRoutes()
            // Descriptors are sorted by the time comparator before being sent on, and the caller's
            // list is sorted in place.
            Collections.sort(descriptors, MarkerHelper.timeComparator())
            for (descriptor in descriptors) {
                // Ids -104, -106 and -107 must be MapRouteDescriptor instances, or the cast throws
                // ClassCastException. Ids with no branch of their own, including non-negative
                // crews, go to addOrUpdateCrewMarker.
                when (descriptor.id) {
                    -101, -100 -> processDescriptor(descriptor)
                    -103 -> addMarker(descriptor)
                    -102 -> addStaticMarker(descriptor)
                    -106, -107, -104 -> handleRouteDescriptor(descriptor as MapRouteDescriptor)
                    -105 -> addPinMarker(descriptor)
                    else -> addOrUpdateCrewMarker(descriptor)
                }
            }
        }
    }

    override fun fitPoints(center: GeoPoint2, markers: List<GeoPoint2>) {
        fitBounds(center, markers.toTypedArray())
    }

    /**
     * Fits the camera to all distinct points. It does nothing while another camera move holds
     * canAnimate or fewer than two distinct points remain, since the camera cannot be fitted to a
     * single point.
     */
    override fun fitBounds(start: GeoPoint2?, points: Array<out GeoPoint2?>?) {
        if (map != null && canAnimate) {
            if (points != null && points.isNotEmpty()) {
                val geoPoints = ArrayList<GeoPoint>()
                for (point in points) {
                    if (point != null) {
                        val geoPoint = GeoPoint(point.latitude, point.longitude)
                        // Duplicates are removed with contains, which costs O(n²) for long lists
                        // but keeps the geometry free of repeated points.
                        if (!geoPoints.contains(geoPoint)) {
                            geoPoints.add(geoPoint)
                        }
                    }
                }
                if (geoPoints.size < 2) {
                    return
                }
                val geometry = PolylineGeometry(geoPoints)
                val padding: Padding
                // Outside the orders screens the first three values are the standard padding and
                // the fourth adds bottomPadding. With 40 and 300 that gives 40, 40, 40, 340; the
                // orders screens give 40, 76, 40, 300.
                if (!isOrdersScreen()) {
                    padding = Padding(
                        BaseMapView.STANDARD_PADDING_PX,
                        BaseMapView.STANDARD_PADDING_PX,
                        BaseMapView.STANDARD_PADDING_PX,
                        bottomPadding + BaseMapView.STANDARD_PADDING_PX
                    )
                } else {
                    padding = Padding(
                        BaseMapView.STANDARD_PADDING_PX,
                        (BaseMapView.STANDARD_PADDING_PX * 1.9).toInt(),
                        BaseMapView.STANDARD_PADDING_PX,
                        bottomPadding
                    )
                }
                // On orders history the target sits at 0.1 of the height, on history detail at
                // 0.8, and elsewhere at the camera's current position point.
                val position = calcPosition(
                    map!!.camera, geometry, Tilt(0.0f), Arcdegree(0.0),
                    padding,
                    if (isOrdersHistory()) CameraPositionPoint(
                        0.5f,
                        PIN_RELATIVE_POSITION_ORDERS_HISTORY
                    ) else if (isOrdersHistoryDetail()) CameraPositionPoint(
                        0.5f,
                        PIN_RELATIVE_POSITION_ORDERS_HISTORY_DETAIL
                    ) else null
                )
                if (isValidCameraPosition(position)) {
                    canAnimate = false
                    // The move is posted to the main looper. The NativeException catch covers
                    // failures raised by the SDK call, and canAnimate returns to true only when
                    // the move completes.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            previousZoom = map!!.camera.position.zoom.value
                            map?.camera?.move(position, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                                ?.onResult { canAnimate = true }
                        } catch (e: NativeException) {
                            ErrorReporter.getInstance().report(e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Offsets a latitude by the map distance between the camera centre and the pin's screen row.
     * With a centre at 55.75 and the pin row at 55.76, the difference is 0.01, so 55.70 becomes
     * 55.69 with reverse false and 55.71 with reverse true.
     */
    protected fun getCorrectedPosition(
        mapGeoPosition: GeoPoint2,
        zoomLevel: Double,
        reverse: Boolean
    ): GeoPoint2 {
        if (map == null) return mapGeoPosition
        val pinY = getPinViewTopMarginPx()
        val screenCenterX = width / 2
        val screenPoint = ScreenPoint(screenCenterX.toFloat(), pinY.toFloat())
        val mapPoint = map!!.camera.projection.screenToMap(screenPoint) ?: return mapGeoPosition
        val currentPoint = map!!.camera.position.point
        val latitudeDiff = abs(mapPoint.latitude.value - currentPoint.latitude.value)
        val correctedPosition = GeoPoint2()
        correctedPosition.longitude = mapGeoPosition.longitude
        // Only latitude is corrected, because the pin is centred horizontally and differs from the
        // camera only vertically.
        correctedPosition.latitude = mapGeoPosition.latitude - if (reverse) -latitudeDiff else latitudeDiff
        return correctedPosition
    }

    /**
     * Tracks the gesture state and keeps multi-finger input limited. A second finger disables
     * panning so only scaling applies, and panning returns when the gesture ends.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action and 0xff
        if (action == MotionEvent.ACTION_DOWN) {
            touchActive = true
            // After a pause of 500 ms or more, a new gesture reselects the pivot mode. Quick
            // successive touches keep the current one.
            if (!isRecentTouch()) {
                updateCameraMode()
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            enableShiftGesture()
            onTouchReleased()
            touchActive = false
            secondPointerDown = false
            // An up event within 500 ms of the previous event counts as a tap and reports the
            // marker under the finger.
            if (isRecentTouch()) {
                pickMarkerAtTouch(ev)
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            disableShiftGesture()
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            secondPointerDown = false
        }
        lastTouchTime = System.currentTimeMillis()
        // Only the first extra pointer reaches the map. Further pointer-down events are consumed
        // until ACTION_POINTER_UP or the end of the gesture resets the flag.
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            if (secondPointerDown) {
                return true
            }
            secondPointerDown = true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Removes circles before map objects, stops both segment chains, then closes the camera state
     * subscription before the base class clears its own.
     */
    override fun clearSubscriptions() {
        restartAnimations()
        clearMapObjects()
        removeTrackLines()
        removeAnimTrack()
        cancelRouteSubscription()
        cancelAnimationSubscription()
        removePastRoutes()
        stateSubscription?.close()
        super.clearSubscriptions()
    }

    override fun clearMapObjects() {
        clearAllObjects()
    }

    /**
     * Each read advances the counter, so a read that is not used for a marker still uses up a
     * level. It yields 8, 9, 10 and so on. When the sum reaches Int.MAX_VALUE the counter resets
     * to 0 and 7 is returned.
     */
    val crewZIndex: Int
        get() {
            val index = ++crewZIndexCounter + BASE_CREW_Z_INDEX
            if (index < Int.MAX_VALUE) {
                return index
            }
            crewZIndexCounter = 0
            return BASE_CREW_Z_INDEX
        }

    /**
     * Always returns null, and getMapCurrentPoint does the same.
     */
    override fun getCurrentPosition(): GeoPoint2? {
        return null
    }

    /**
     * Returns 0 while the map or its camera zoom is unavailable.
     */
    override fun getCurrentZoom(): Float {
        val currentMap = map
        if (currentMap != null) {
            val zoom = currentMap.camera?.position?.zoom
            if (zoom != null) {
                return zoom.value
            }
        }
        return 0.0f
    }

    override fun getMapCurrentPoint(): LatLng? {
        return null
    }

    override fun getPinPosition(): GeoPoint2 {
        return GeoPoint2()
    }

    /**
     * Adds one pulse circle at the current order's first route point. It grows toward the ground
     * width of the screen's top span and removes itself when the colour animation ends.
     */
    override fun updateCrewPositions() {
        if (map != null) {
            val order = OrderManager.getInstance().currentOrder
            if (order != null) {
                val routePoint = order.firstRoutePoint
                if (routePoint != null && routePoint.hasCoordinates()) {
                    // Computed once per circle, so the pulse size follows the zoom at the moment
                    // the circle is added.
                    val sizeInMeters = screenWidthInMeters
                    val center = GeoPoint(routePoint.latitude, routePoint.longitude)
                    val currentRadius = Meter(sizeInMeters)
                    val minimalRadius = Meter(0f)
                    val options = createCircleOptions(center)
                    val circle = Circle(options)
                    circle.zIndex = ZIndex(4)
                    mapObjectManager?.addObject(circle)
                    circles.add(circle)
                    animateRadius(circle, currentRadius, minimalRadius)
                    animateCircle(circle)
                }
            }
        }
    }

    /**
     * Zooms to a position. Only the zoom choice differs from moveCamera, and suppressUpdates
     * blocks repeats until refreshMapState clears it.
     */
    override fun moveCameraWithZoom(mapGeoPosition: GeoPoint2, show: Boolean) {
        val currentMap = map
        if (currentMap != null && !suppressUpdates && canAnimate) {
            var zoomLevel: Float
            if (show) {
                zoomLevel = MapSettings.getInstance().getDefaultZoom()
            } else {
                zoomLevel = currentMap.camera.position.zoom.value
            }
            // A zoom below 13 is replaced by the default. For example, with a current zoom of 11
            // and a default of 16, the camera glides for 2 s at zoom 16.
            if (zoomLevel < 13.0f) {
                zoomLevel = MapSettings.getInstance().getDefaultZoom()
            }
            // Only zoom levels above 13 get the long animated move. A level of exactly 13 goes
            // through moveCamera with animation instead.
            if (zoomLevel > 13.0f) {
                suppressUpdates = true
                canAnimate = false
                animateToPosition(mapGeoPosition, zoomLevel)
            } else {
                moveCamera(mapGeoPosition, true)
            }
        }
    }

    /**
     * Ignored while another move holds canAnimate or the position is invalid. canAnimate is false
     * during the move and returns to true when it completes or after the immediate jump.
     */
    override fun moveCamera(mapGeoPosition: GeoPoint2, animate: Boolean) {
        if (canAnimate && map != null && mapGeoPosition.isValid()) {
            canAnimate = false
            val zoom: Zoom
            // The first call sets the default zoom (maximum in chat), and later calls keep the
            // user's zoom. The chat screen is always shown at maximum zoom.
            if (!zoomInitialized) {
                zoomInitialized = true
                zoom = if (markersDisplayingType == MapScreenType.CHAT) {
                    Zoom(maxZoom)
                } else {
                    Zoom(MapSettings.getInstance().getDefaultZoom())
                }
            } else if (markersDisplayingType == MapScreenType.CHAT) {
                zoom = Zoom(maxZoom)
            } else {
                zoom = map!!.camera.position.zoom
            }
            val type = markersDisplayingType
            val cameraPoint: GeoPoint
            if (shouldUseCoordinatesCorrection && type != MapScreenType.SPECIAL_TRANSPORT_HISTORY
                && type != MapScreenType.RIPPLE_ANIMATION && type != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
            ) {
                val correctedPoint = getCorrectedPosition(mapGeoPosition, zoom.value.toDouble(), false)
                cameraPoint = GeoPoint(
                    Arcdegree(correctedPoint.latitude),
                    Arcdegree(correctedPoint.longitude)
                )
            } else {
                cameraPoint = GeoPoint(Arcdegree(mapGeoPosition.latitude), Arcdegree(mapGeoPosition.longitude))
            }
            val cameraPosition = CameraPosition(cameraPoint, zoom, Tilt(0.0f), Arcdegree(0.0))
            // When the map is hidden, the position is assigned directly, because an animation
            // would not be seen.
            if (animate && mapVisible) {
                map?.camera?.move(cameraPosition, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                    ?.onResult { canAnimate = true }
            } else {
                map?.camera?.position = cameraPosition
                canAnimate = true
            }
        }
    }

    /**
     * Decides whether a marker is drawn in its pinned form. On the ripple screen, with a current
     * order of several crews, positive-id crews count as pinned below zoom 14. Ids -100, -101 and
     * -103 count as pinned only on history detail.
     */
    protected fun isOrderTrackPinned(descriptor: MarkerData?): Boolean {
        val currentOrder = OrderManager.getInstance().currentOrder
        if (descriptor != null) {
            // When these conditions hold but the map is not loaded, the code falls through to the
            // id test, which returns false for positive ids.
            if (descriptor.id > 0 && currentOrder != null && currentOrder.crews != null) {
                val crews = currentOrder.crews
                if (crews.size > 1) {
                    val type = markersDisplayingType
                    if (type != null && type == MapScreenType.RIPPLE_ANIMATION) {
                        val currentMap = map
                        if (currentMap != null) {
                            return currentMap.camera.position.zoom.value < 14.0
                        }
                    }
                }
            }
            val id = descriptor.id
            if (id != -100 && id != -103 && id != -101) {
                return false
            }
            if (markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL) {
                return true
            }
        }
        return false
    }

    /**
     * Stops camera motion and sets canAnimate back to true, because a move interrupted this way
     * may never reach its result callback.
     */
    override fun onMapStopped() {
        map?.camera?.processMovementAndStop()
        canAnimate = true
    }

    /**
     * Does the same as onMapStopped and also clears suppressUpdates, letting moveCameraWithZoom
     * work again.
     */
    override fun refreshMapState() {
        map?.camera?.processMovementAndStop()
        suppressUpdates = false
        canAnimate = true
    }

    /**
     * Publishes the pin position each time the camera settles in the FREE state. This is
     * suppressed while a finger is down, so a position is sent only after the gesture ends.
     */
    protected fun subscribeCameraState() {
        stateSubscription = map?.camera?.stateChannel?.connect { state ->
            if (state == CameraState.FREE && !touchActive) {
                sendCameraPosition()
            }
        }
    }

    /**
     * Shifts the screen y up by the road event offset, clamping at 0 so the point stays on screen.
     * It returns null without a map or when projection fails.
     */
    override fun toGeoPoint(x: Double, y: Double): GeoPoint2? {
        val yWithOffset = y - context.resources.getDimension(R.dimen.map_road_event_offset).toInt()
        if (map != null) {
            val screenPoint = ScreenPoint(x.toFloat(), max(yWithOffset, 0.0).toFloat())
            val mapPoint = map!!.camera.projection.screenToMap(screenPoint)
            if (mapPoint != null) {
                return GeoPoint2(mapPoint.latitude.value, mapPoint.longitude.value)
            }
        }
        return null
    }

    /**
     * Reads the default zoom into currentZoom for restoreCameraPosition. Restrictions apply to the
     * camera only when the settings say zoom is restricted.
     */
    protected fun applyZoomRestrictions() {
        val restricted = MapSettings.getInstance().isZoomRestricted()
        currentZoom = MapSettings.getInstance().getDefaultZoom()
        val currentMap = map
        if (currentMap != null && restricted) {
            val minimumZoom = MapSettings.getInstance().getMinZoom()
            // The maximum zoom is capped at 20, so a setting of 22 becomes 20. currentZoom is reset to
            // the default even when zoom is not restricted.
            val maximumZoom = 20.coerceAtMost(MapSettings.getInstance().getMaxZoom())
            val min = Zoom(minimumZoom.toFloat())
            val max = Zoom(maximumZoom.toFloat())
            currentMap.camera.zoomRestrictions = CameraZoomRestrictions(min, max)
        }
    }

    /**
     * Keeps the centre and animates only the zoom over 500 ms. canAnimate blocks other moves until
     * it completes.
     */
    override fun setZoom(zoomLevel: Float) {
        val currentMap = map
        if (currentMap != null) {
            canAnimate = false
            val center = currentMap.camera.position.point
            val zoom = Zoom(zoomLevel)
            val position = CameraPosition(center, zoom)
            map!!.camera.move(position, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                .onResult { canAnimate = true }
        }
    }

    /**
     * Shifts the given point's latitude, in place, by the map distance from the centre to an
     * anchor row. For a height of 2000 and bottomPadding 600, centreY is 1000 and the available
     * height 1400, so anchorY is 1000 + (1000 - 1400 + 700) = 1300.
     */
    override fun updateFocusPoint(point: GeoPoint2) {
        if (map != null) {
            val centerY = height / 2
            val centerX = width / 2
            val availableHeight = height - bottomPadding
            val anchorY = centerY + (centerY - availableHeight + availableHeight / 2)
            val screenPoint = ScreenPoint(centerX.toFloat(), anchorY.toFloat())
            val adjustedPoint = map!!.camera.projection.screenToMap(screenPoint)
            if (adjustedPoint != null) {
                val currentPoint = map!!.camera.position.point
                val latitudeDiff = abs(adjustedPoint.latitude.value - currentPoint.latitude.value)
                // The difference is always subtracted, so the point moves south by the map height
                // between the camera centre and that row.
                point.latitude = point.latitude - latitudeDiff
            }
        }
    }

    companion object {
        /**
         * Vertical fractions for the camera position point in fitBounds: 0.1 on orders history,
         * 0.8 on its detail screen.
         */
        private const val PIN_RELATIVE_POSITION_ORDERS_HISTORY = 0.1f
        private const val PIN_RELATIVE_POSITION_ORDERS_HISTORY_DETAIL = 0.8f
        /**
         * Crew markers start above this level. It is higher than the pin (6), static points (5)
         * and routes (2 and 3), so crews always draw on top.
         */
        private const val BASE_CREW_Z_INDEX = 7
    }
}
