/*
 * Shows the app's map on Yandex MapKit. It keeps one MapObjectCollection for each kind of object:
 * crew and address placemarks, several route polylines and pulse circles. It also moves and zooms
 * the camera and reports finished camera moves as pin positions. showMarkers is the main entry:
 * updateMarkers drops stale placemarks, refreshRoutes clears polylines whose points changed, and
 * then each marker is added, moved along its AnimationStep queue, or sent to dispatchRouteUpdate
 * as an OrderTrack. placemarkTargets ties each placemark to its MarkerData, while inherited flags
 * such as canUpdateRoute, canUpdateMarkers, suppressUpdates and canAnimate keep timers, zoom loops
 * and camera moves from overlapping. initMapView must run first; clearSubscriptions stops
 * everything and sets mapView to null, after which the mapView-guarded methods return early.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import app.address3.AddressData;
import config.AppConfig;
import app.crew.CrewTypeManager;
import debug.DebugFlags;
import logging.ErrorReporter;
import mapmodel.GeoPoint2;
import mapmodel.MapScreenType;
import mapmodel.MarkerData;
import mapmodel.OrderTrack;
import map.overlays.CrewMarkerFactory;
import fl.CustomMarkerView;
import app.order2.Order;
import app.order.OrderManager;
import app.service.ServiceState;
import mapsettings.MapSettings;
import route.AnimationStep;
import app.util.ArrayUtils;
import app.util.DisplayUtils;
import app.util.GeoUtils;
import app.util.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import p8.f_2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class YandexMapView extends BaseMapView {
    /**
     * Kept in a field so detachMapListeners can remove the same instance that initMapState added
     * to the map.
     */
    private CameraListener cameraListener;

    /**
     * Maps each placemark on markersLayer to the MarkerData it was created or last registered for.
     * findPlacemark, updateMarkers and the marker animation chain all look markers up here, so a
     * placemark missing from this map is never animated or matched again.
     */
    private HashMap<PlacemarkMapObject, MarkerData> placemarkTargets = new HashMap<>(AppConfig.getInstance().getMarkersCapacity());
    /**
     * Created in initMapState, not at construction. addMarkerPlacemark fills it, so each marker's
     * listener can later be found by marker id through findTapListener and dropped when
     * updateMarkers removes the placemark.
     */
    private HashMap<MapObjectTapListener, MarkerData> tapListenerTargets;

    private MapObjectCollection markersLayer; //слой маркеров

    private MapObjectCollection sourceRouteLayer;
    private MapObjectCollection departureRouteBackLayer; //фон дорожки
    private MapObjectCollection departureRouteLayer;
    private MapObjectCollection releaseRouteLayer;
    private MapObjectCollection orderRouteLayer;

    private MapObjectCollection animatedRouteLayer;
    private MapObjectCollection circleLayer; //слой для анимации пульсации

    private boolean routeBackDrawn; // true, если уже отрисовали дорожку обратно (не перерисовывать)

    //маркер пульсации
    private Circle pulseCircle;
    /**
     * Set once from the order's departure address by updateCrewPositions and reused for every
     * later pulse circle until restartAnimations sets it back to null.
     */
    private Point circleCenterPoint;
    /**
     * Last camera target chosen by animateRouteFitZoom or zoomToPoint. refreshMapState jumps back
     * to it while suppressUpdates is still set.
     */
    private Point cameraTargetPoint;
    /**
     * Copy-on-write because restartAnimations and the pulse animation listeners remove entries while the
     * list may be iterated.
     */
    private final CopyOnWriteArrayList<CircleMapObject> pulseCircles = new CopyOnWriteArrayList<>();
    /**
     * One interpolator shared by every pulse radius animator, so each circle grows at a constant
     * rate over its 7000 ms.
     */
    private final LinearInterpolator linearInterpolator = new LinearInterpolator();

    /**
     * MapKit Animation durations are in seconds, so this is a half-second smooth move, returned by
     * getCalculatedAnimation whenever a distance cannot be worked out.
     */
    private static final Animation fallbackAnimation = new Animation(Animation.Type.SMOOTH, 0.5f);
    private final Animation linearMoveAnimation = new Animation(Animation.Type.LINEAR, 2);// анимация для автоцентра

    /**
     * Durations of 0.0005 s and 0.0075 s make each step of the route-fit zoom loop finish almost
     * at once, so the loop of 0.025-zoom steps in onZoomAnimationStep settles quickly.
     * getCurrentAnimation picks between the two by screen type.
     */
    private static final Animation smoothZoomAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    private static final Animation regularAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    private MapView mapView;
    /**
     * Which way the route fit zooms: -1 in, 1 out, 0 done.
     */
    private int zoomDirection;
    /**
     * Held together with the inherited handler so onTouchDownGesture can cancel a pending
     * enableMapScroll when a second finger lands within 100 ms.
     */
    private Runnable ensureRunnable;

    public YandexMapView(Context context) {
        super(context);
    }

    @Override
    public void updatePinPosition(GeoPoint2 point) {
        if (mapView == null) return;

        // While canAnimate is false, moveCamera drops its calls; the move callback below sets it
        // back to true, so pin updates are not overridden halfway.
        canAnimate = false;

        // isUpper false moves the target south by the latitude gap between the pin row and the
        // camera center. The camera therefore settles below the point and the pin, drawn above the
        // center, sits on it. getPinPosition applies the opposite shift.
        GeoPoint2 calculated = offsetPointByPin(point, mapView.getMap().getCameraPosition().getZoom(),false);
        Point target = new Point(calculated.getLatitude(), calculated.getLongitude());

        // Keeps the current zoom but resets azimuth and tilt to 0.
        CameraPosition cameraPosition = new CameraPosition(
                target,
                mapView.getMap().getCameraPosition().getZoom(),
                0,
                0
        );

        Animation animation = new Animation(Animation.Type.SMOOTH, 0.75f);

        Map temp = mapView.getMap();

        // The callback sets canAnimate back to true whether or not the move finished, so an
        // interrupted move still unblocks moveCamera.
        temp.move(
                cameraPosition,
                animation,
                finished -> canAnimate = true
        );
    }

    /**
     * Returns true in only two cases. The first is a crew marker (id above 0) on the ripple screen
     * when the current order has more than one crew and the whole-number zoom is below 14. The
     * second is an id of -100, -101 or -103 on the order history detail screen. showMarkers passes
     * the result on as the visible flag for new crew marker views.
     */
    protected boolean shouldMarkerStayVisible(MarkerData markerData) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if(markerData != null){
            if(markerData.getId() > 0){
                if (order != null && order.getCrews() != null && order.getCrews().length > 1) {
                    if (markersDisplayingType != null && markersDisplayingType == MapScreenType.RIPPLE_ANIMATION && mapView != null) {
                        // The int cast truncates, so zoom 13.9 counts as 13 (true) and 14.0 as 14
                        // (false).
                        return (int) mapView.getMap().getCameraPosition().getZoom() < 14;
                    }
                }
            }

            if ((markerData.getId() == -100 || markerData.getId() == -103 || markerData.getId() == -101)
                    && markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onMapResumed() {
        // MapKit renders only between onStart and onStop on both the MapView and MapKitFactory, so
        // these calls are paired with onMapStopped and detachMapListeners.
        if (mapView != null) mapView.onStart();
        MapKitFactory.getInstance().onStart();
    }

    @Override
    public void initMapView() {
        // setApiKey runs only while the MapSettings flag is unset, so the key is set once even if
        // initMapView runs again. initialize is called every time.
        if (!MapSettings.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapSettings.getInstance().setApiKeySet(true);
        }

        MapKitFactory.initialize(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        // If the inflated layout has no view with this id, mapView stays null. Then no layers or
        // listener are set up and onMapInitialized is not raised, but super.initMapView still
        // runs.
        mapView = findViewById(R.id.yandex_map_view);

        if (mapView != null) {
            // Rotation and tilt stay off, which fits the camera moves here that write azimuth and
            // tilt as 0.
            mapView.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);

            // The camera listener and layers are set up before the position is restored and before
            // onMapInitialized is raised.
            initMapState();
            restoreMapPosition();
            initGestureDetector();

            if (listener != null) {
                listener.onMapInitialized();
            }
        }

        // The base class initialisation runs only after the listener has been told the map is
        // ready.
        super.initMapView();
    }

    @Override
    public void onMapStopped() {
        // Counterpart of onMapResumed; MapView and MapKitFactory are both stopped so rendering
        // pauses together.
        if (mapView != null) mapView.onStop();
        MapKitFactory.getInstance().onStop();
    }

    @Override
    protected void restartAnimations() {
        // pulseCircles is copy-on-write, so the loop walks a snapshot and removing entries inside
        // it does not disturb iteration.
        for (CircleMapObject existedCircle : pulseCircles) {
            if (existedCircle != null && existedCircle.isValid()) {
                pulseCircles.remove(existedCircle);
            }
            if (existedCircle != null && existedCircle.isValid()) {
                circleLayer.remove(existedCircle);
            }
        }
        // Clearing the shared circle and its center makes the next updateCrewPositions read the
        // departure address again.
        pulseCircle = null;
        circleCenterPoint = null;
    }

    @Override
    protected boolean isMapLoaded() {
        // Always reports the map as loaded; nothing here waits for a MapKit load event.
        return true;
    }

    @Override
    public void redrawMarkers() {
        if (mapView != null) {
            // Jumps without animation to the reset zoom from MapSettings at the current target,
            // with azimuth and tilt set to 0. As a finished move, it reaches cameraListener like
            // any other.
            final CameraPosition newPosition =
                    new CameraPosition(
                            mapView.getMap().getCameraPosition().getTarget(),
                            MapSettings.getInstance().getResetZoom(),
                            0,
                            0);

            mapView.getMap().move(newPosition);
        }
    }

    @Override
    protected void showMarkers(List<MarkerData> markers, boolean isRouteEnabled) {
        // A null list or an enabled route wipes every placemark, so the markers below are all
        // created fresh.
        if (markers == null || isRouteEnabled) {
            clearMarkers();
        }

        if (mapView == null || markers == null) return;

        Calendar previousTime = null;

        // Stale placemarks are removed before the loop, so findPlacemark below cannot match a
        // placemark that is about to go. refreshRoutes clears outdated polylines before any
        // OrderTrack is redrawn.
        updateMarkers(markers);
        refreshRoutes();

        // Sorts the caller's list in place by CrewMarkerFactory.timeComparator, so new placemarks
        // are scheduled in the order of their first animation steps.
        Collections.sort(markers, CrewMarkerFactory.timeComparator());

        for (MarkerData marker : markers) {
            if (marker == null) {
                continue;
            }
            if (marker.isMarker()) {
                LatLng coordinates = marker.getPosition();
                Point point = new Point(coordinates.latitude, coordinates.longitude);

                // An existing placemark only gets its opacity refreshed here; positive ids are
                // crews, whose opacity depends on the order state.
                PlacemarkMapObject placemark = findPlacemark(marker);

                if (placemark != null && marker.getId() > 0) {
                    placemark.setOpacity(getMarkerOpacity(marker));
                }

                // isMapAnimating is overwritten for every marker, so after the loop it holds the
                // value for the last marker processed. updateMarkers compares against that value
                // on the next call.
                isMapAnimating = shouldMarkerStayVisible(marker);
                if (placemark == null) {
                    placemark = addMarkerPlacemark(marker, point, isMapAnimating);
                    if (marker.getId() > 0) {
                        placemark.setOpacity(getMarkerOpacity(marker));
                    }
                    // The first new placemark starts moving at once. Each later one waits for the
                    // gap between its first step's time and the previous one's. Example: first
                    // steps at 10000 ms and 12500 ms give delays of 0 and 2500 ms; a step earlier
                    // than the previous one gives 0. A marker with an empty queue leaves
                    // previousTime unchanged.
                    if (previousTime == null) {
                        scheduleMarkerAnimation(placemark, 0);
                        AnimationStep lastStep = marker.getAnimationQueue().peek();
                        if (lastStep != null) {
                            previousTime = lastStep.getTime();
                        }
                    } else {
                        AnimationStep lastStep = marker.getAnimationQueue().peek();
                        if (lastStep != null) {
                            Calendar nextTime = lastStep.getTime();
                            long duration = Math.max(nextTime.getTimeInMillis() - previousTime.getTimeInMillis(), 0);
                            scheduleMarkerAnimation(placemark, duration);
                            previousTime = nextTime;
                        }
                    }
                } else {
                    // With bonuses enabled, the icon of a known placemark is rebuilt from a new
                    // marker view so its content follows the latest data.
                    if (OrderManager.getInstance().isBonusesEnabled()) {
                        final MarkerData foundMarker = placemarkTargets.get(placemark);
                        if (foundMarker != null) {
                            final CustomMarkerView customMarker = createCrewMarkerView(marker, isMapAnimating);
                            if (customMarker != null)
                                placemark.setIcon(createMarkerImage(customMarker));
                        }
                    }
                    // Id 0 jumps straight to its new point. Any other id first adopts the fresh
                    // animation queue through syncMarkerState and then continues the move chain.
                    if (marker.getId() != 0) {
                        syncMarkerState(placemark, marker);
                        animateMarkerMove(placemark);
                    } else {
                        setMarkerPosition(placemark, point);
                    }
                }
                // For marker id 82 only, the whole animation queue is written to the MARKERS_ANIM
                // log.
                if (marker.getId() == 82) {
                    ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", marker.getAnimationQueue().toString());
                }
            } else if (marker != null && !marker.isMarker()) {
                // Entries that are not placemarks are drawn as routes only when they are
                // OrderTrack instances; anything else is ignored.
                if (marker instanceof OrderTrack) {
                    dispatchRouteUpdate((OrderTrack) marker);
                }
            }
        }
    }

    @Override
    protected void fitPoints(GeoPoint2 position, List<GeoPoint2> route) {
        if (mapView == null) return;

        // position is not read. The route points are turned into one polyline only so MapKit can
        // compute their bounding box and a camera that fits it.
        PolylineBuilder polylineBuilder = new PolylineBuilder();

        for (GeoPoint2 geoPoint : route) {
            polylineBuilder.append(new Point(geoPoint.getLatitude(), geoPoint.getLongitude()));
        }

        BoundingBox boundingBox = BoundingBoxHelper.getBounds(polylineBuilder.build());
        CameraPosition tempCameraPosition = mapView.getMap().cameraPosition(boundingBox);
        // Subtracting 0.8 from the fitted zoom zooms out a little, leaving margin around the
        // route. Example: a fitted zoom of 14.3 becomes 13.5.
        CameraPosition newCameraPosition =
                new CameraPosition(
                        tempCameraPosition.getTarget(),
                        tempCameraPosition.getZoom() - 0.8f,
                        tempCameraPosition.getAzimuth(),
                        tempCameraPosition.getTilt());

        mapView.getMap().move(newCameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), null);
    }

    @Override
    protected void fitBounds(GeoPoint2 position, GeoPoint2[] route) {
        // The four extreme route points are found before the null checks, because the move
        // callback below needs them to measure how the route fits the screen.
        LatLng north = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.NORTH);
        LatLng south = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.SOUTH);
        LatLng east = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.EAST);
        LatLng west = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.WEST);

        if (position != null && mapView != null) {
            final Point center = new Point(position.getLatitude(), position.getLongitude());
            final CameraPosition newCameraPosition = new CameraPosition(center, currentZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            // First recenters on position at the stored currentZoom. Only after that move does the
            // callback measure the route on screen and decide whether to zoom in or out.
            mapView.getMap().move(newCameraPosition,
                    getCurrentAnimation(),
                    finished -> {
                        int newZoomDirection = calculateRouteFitZoom(north, south, east, west);
                        zoomDirection = newZoomDirection;
                        // The same direction is stored in zoomDirection and lastRouteSegmentCount;
                        // onZoomAnimationStep later reads zoomDirection to pick the step sign.
                        lastRouteSegmentCount = newZoomDirection;
                        if (newZoomDirection != 0) {
                            suppressUpdates = true;
                            // Saves the zoom before the loop in lastBearing, which
                            // isZoomCrossing14 reads as the previous zoom once the loop ends.
                            lastBearing = mapView.getMap().getCameraPosition().getZoom();
                            animateRouteFitZoom(position, north, south, east, west, currentZoom);
                        }
                    });
        }
    }

    /**
     * One step of the route-fit zoom loop: it moves to center at zoom signZoom and hands the
     * finished move to onZoomAnimationStep, which may call this again with a zoom 0.025 higher or
     * lower. The min and max zoom are read once here and passed along.
     */
    public void animateRouteFitZoom(final GeoPoint2 center, LatLng north, LatLng south, LatLng east, LatLng west, final float signZoom) {
        if (mapView == null) return;

        final float maxZoomLevel = mapView.getMap().getMaxZoom();
        final float minZoomLevel = mapView.getMap().getMinZoom();

        Point target = new Point(center.getLatitude(), center.getLongitude());
        // Recorded so refreshMapState can return to this center if it runs while suppressUpdates
        // is still set.
        cameraTargetPoint = target;

        final CameraPosition newCameraPosition = new CameraPosition(target, signZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
        mapView.getMap().move(newCameraPosition,
                getCurrentAnimation(),
                finished -> onZoomAnimationStep(signZoom, maxZoomLevel, minZoomLevel, north, south, east, west, finished));
    }

    protected void initMapState() {
        tapListenerTargets = new HashMap<>();

        // Only finished camera moves count. The service-area check uses the raw camera center even
        // when the published point is pin-corrected. Points outside the area are dropped without
        // touching geocodingRequestTime.
        cameraListener = (map, cameraPosition, cameraUpdateReason, finished) -> {
            if (!finished) {
                return;
            }

            // readyForUpdate is cleared on every finished camera move, even outside order mode.
            readyForUpdate = false;

            if (isInOrderMode()) {
                GeoPoint2 current = new GeoPoint2();
                current.setLatitude(cameraPosition.getTarget().getLatitude());
                current.setLongitude(cameraPosition.getTarget().getLongitude());

                GeoPoint2 point;

                // With correction on, the published point is moved north by the pin's latitude gap
                // (isUpper true), matching getPinPosition. Both branches check the service area
                // with the raw center and set the same fresh timestamp on the point handed to
                // pinPositionSubject.c.
                if (shouldUseCoordinatesCorrection) {
                    point = offsetPointByPin(current, cameraPosition.getZoom(),true);
                    LatLng latLngCheck = new LatLng(current.getLatitude(), current.getLongitude());
                    if (!ServiceState.getInstance().isInServiceArea(latLngCheck)) return;
                    geocodingRequestTime = System.currentTimeMillis();
                    point.setTimestamp(geocodingRequestTime);
                    pinPositionSubject.c(point);
                } else {
                    point = current;
                    LatLng latLngCheck = new LatLng(current.getLatitude(), current.getLongitude());
                    if (!ServiceState.getInstance().isInServiceArea(latLngCheck)) return;
                    geocodingRequestTime = System.currentTimeMillis();
                    point.setTimestamp(geocodingRequestTime);
                    pinPositionSubject.c(point);
                }
            }
        };

        // The listener is attached only when the map exists, but initMapLayers is still called and
        // does its own null check.
        if (mapView != null) {
            mapView.getMap().addCameraListener(cameraListener);
        }

        initMapLayers();
    }

    private void initMapLayers() {
        if (mapView != null) {

            // Adds a ground-type sublayer named circleLayer, separate from the map object layer of
            // the same name created at the end.
            mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("circleLayer", SublayerFeatureType.GROUND);
            //слои маркеров и маршрута
            animatedRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("animatedDrderRouteLayer");
            orderRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("orderRouteLayer");
            sourceRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("sourceRouteLayer");
            releaseRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("releaseRouteLayer");
            departureRouteBackLayer = mapView.getMapWindow().getMap().addMapObjectLayer("departureRouteBackLayer");
            departureRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("departureRouteLayer");
            markersLayer = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
            //слой пульсации
            circleLayer = mapView.getMapWindow().getMap().addMapObjectLayer("circleLayer");
        }
    }

    protected void restoreMapPosition() {
        // Runs only when an initial position was given. currentZoom is set to the default zoom
        // too, so later fitBounds calls start from the zoom the camera shows.
        if (mapInitialPosition != null) {
            if (mapView != null) {
                currentZoom = MapSettings.getInstance().getDefaultZoom();

                CameraPosition savedPosition = new CameraPosition(mapInitialPosition.toPoint(), MapSettings.getInstance().getDefaultZoom(), 0, 0);
                mapView.getMap().move(savedPosition);
            }
        }
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // onDoubleTapEvent receives the down, move and up events of the second tap. Only
                // the down event acts, so the zoom runs once per double tap.
                if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
                // The gesture focus goes to the center point from getCenterPoint(true), or to the
                // tapped point when that is null.
                final LatLng center = getCenterPoint(true) != null ? getCenterPoint(true) : getClickPoint();
                if (center != null && mapView != null) {
                    Point point = new Point(center.latitude, center.longitude);
                    ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(point);
                    mapView.setGestureFocusPoint(screenPoint);
                    mapView.setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
                    // Doubles the current zoom around the focus point. Example: zoom 8 becomes 16.
                    CameraPosition cameraPosition = new CameraPosition(
                            point,
                            mapView.getMap().getCameraPosition().getZoom() * 2,
                            mapView.getMap().getCameraPosition().getAzimuth(),
                            mapView.getMap().getCameraPosition().getTilt());

                    // suppressUpdates stays set until the move's callback clears it through
                    // resetSuppressUpdates.
                    suppressUpdates = true;

                    mapView.getMap().move(
                            cameraPosition,
                            new Animation(Animation.Type.SMOOTH, 0.75f),
                            mapReady -> resetSuppressUpdates(mapReady));
                    readyForUpdate = false;
                }
                return true;
            }

            private void resetSuppressUpdates(boolean mapReady) {
                suppressUpdates = false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The latest event is kept for getClickPoint and getTouchEventMiddlePoint.
        touchEvent = event;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Before the first finished gesture, a single finger schedules scroll gestures on
                // (and zoom off) after 100 ms. A second finger within that time cancels it in
                // onTouchDownGesture.
                if (!mapReady) scheduleMapScrollEnable();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns scrolling off and zooming on, so a pinch zooms without
                // panning the map.
                onTouchDownGesture();
                break;

            case MotionEvent.ACTION_MOVE:
                // While fingers move, the gesture focus follows the center point, so zooming keeps
                // it in place.
                if (needsRefresh || mapReady) {
                    updateGestureFocus();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting every finger turns both gestures back on and marks the map ready, so
                // later single-finger downs no longer schedule the delayed scroll switch.
                if (mapView != null) {
                    mapView.getMap().setScrollGesturesEnabled(true);
                    mapView.getMap().setZoomGesturesEnabled(true);
                }
                notifyPreScreenCrews();
                needsRefresh = true;
                mapReady = true;
                break;
        }

        // Every event reaches the gesture detector before the MapKit view, so double taps are
        // recognised in all cases.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private void updateGestureFocus() {
        // Falls back to the middle of the current touch when no center point is set.
        LatLng gestureCenter = getCenterPoint(true) != null ? getCenterPoint(true) : getMapCurrentPoint();
        if (gestureCenter != null && mapView != null) {
            Point point = new Point(gestureCenter.latitude, gestureCenter.longitude);
            ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(point);
            mapView.setGestureFocusPoint(screenPoint);
            mapView.setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
            readyForUpdate = false;
        }
    }

    @Override
    protected void updateFocusPoint(GeoPoint2 position) {
        if (mapView != null) {
            final int startY = getHeight() / 2;
            final int centerX = getWidth() / 2;
            final int paddingOffset = getHeight() - bottomPadding;
            final int centerY = startY + (startY - paddingOffset) + (paddingOffset / 2);
            final ScreenPoint paddingCenter = new ScreenPoint(centerX, centerY);
            final Point travelCenter = mapView.getMapWindow().screenToWorld(paddingCenter);
            if (travelCenter != null) {
                final Point centerPoint = mapView.getMap().getCameraPosition().getTarget();
                final double deltaLat = Math.abs(travelCenter.getLatitude() - centerPoint.getLatitude());
                final double newLat = position.getLatitude() - deltaLat;
                position.setLatitude(newLat);
            }
        }
    }

    @Override
    protected GeoPoint2 getPinPosition() {
        if (mapView != null) {
            GeoPoint2 point = new GeoPoint2(mapView.getMap().getCameraPosition().getTarget().getLatitude(), mapView.getMap().getCameraPosition().getTarget().getLongitude());
            return offsetPointByPin(point, mapView.getMap().getCameraPosition().getZoom(),true);
        } else {
            return new GeoPoint2();
        }
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        // Returns null when there is no touch midpoint, no map, or the screen point cannot be
        // projected onto the map.
        android.graphics.Point touchEventMiddlePoint = getTouchEventMiddlePoint();
        if (mapView != null && touchEventMiddlePoint != null) {
            ScreenPoint screenPoint = new ScreenPoint(touchEventMiddlePoint.x, touchEventMiddlePoint.y);
            Point worldPoint = mapView.getMapWindow().screenToWorld(screenPoint);
            if (worldPoint != null) {
                return new LatLng(worldPoint.getLatitude(), worldPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * The shift is the latitude difference between the camera center and the world point under the
     * pin, measured on the live camera. isUpper true adds it and false subtracts it. Example: a
     * gap of 0.01 moves 55.75 to 55.76 or to 55.74. When there is no map or no projection,
     * sourcePoint itself is returned unchanged.
     */
    protected GeoPoint2 offsetPointByPin(GeoPoint2 sourcePoint, double currentZoom,boolean isUpper) {
        if (mapView != null) {
            final int pinTopOffsetPx = getPinViewTopMarginPx();
            final ScreenPoint pinPoint = new ScreenPoint(DisplayUtils.getScreenWidth() / 2, pinTopOffsetPx);
            final Point pinWorld = mapView.getMapWindow().screenToWorld(pinPoint);
            if (pinWorld == null) return sourcePoint;
            final Point cameraCenter = mapView.getMap().getCameraPosition().getTarget();
            final double latitudeDelta = Math.abs(pinWorld.getLatitude() - cameraCenter.getLatitude());
            GeoPoint2 target = new GeoPoint2();
            target.setLongitude(sourcePoint.getLongitude());
            target.setLatitude(sourcePoint.getLatitude() - (isUpper ? -latitudeDelta : latitudeDelta));
            return target;
        } else {
            return sourcePoint;
        }
    }

    @Override
    public void clearSubscriptions() {
        // Animations and timers are stopped first, then the camera listener is removed and MapView
        // and MapKitFactory are stopped. Map objects are cleared while mapView is still set, and
        // mapView is nulled last; after that, mapView-guarded methods return early.
        restartAnimations();
        clearTrackLayer();
        clearRouteBack();
        cancelTrackStepTimer();
        cancelTrackTimer();
        clearAnimatedRoute();
        detachMapListeners();
        MapKitFactory.getInstance().onStop();
        clearMapObjects();
        clearTrackReferences();
        mapView = null;
    }

    @Override
    public void clearMapObjects() {
        clearMarkers();
        cancelTrackTimer();
        clearAnimatedRoute();
        clearTrackLayer();
        cancelTrackStepTimer();
        clearRouteLayer();
        clearReleaseRoute();
        clearRouteBack();
        clearSourceRoute();
        clearTrackReferences();
    }

    @Override
    public GeoPoint2 getCurrentPosition() {
        if (mapView != null) {
            CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
            GeoPoint2 origin = new GeoPoint2();
            if (shouldUseCoordinatesCorrection) {
                origin.setLatitude(cameraPosition.getTarget().getLatitude());
                origin.setLongitude(cameraPosition.getTarget().getLongitude());
                return offsetPointByPin(origin, cameraPosition.getZoom(),true);
            } else {
                origin.setLatitude(cameraPosition.getTarget().getLatitude());
                origin.setLongitude(cameraPosition.getTarget().getLongitude());
                return origin;
            }
        }
        return null;
    }

    @Override
    public float getCurrentZoom() {
        // -1 signals that there is no map.
        if (mapView != null) return mapView.getMap().getCameraPosition().getZoom();
        else return -1;
    }

    private int getFactor() {
        // The history detail screen uses a quarter of LONG_PADDING_PX; for example, 120 px becomes
        // 30 px. This lets the route fill more of the height there.
        return markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL ? LONG_PADDING_PX / 4 : LONG_PADDING_PX;
    }

    /**
     * Returns the result of compareRegion for the route's screen size against two target boxes, or
     * 0 when any extreme point or its projection is missing. fitBounds and onZoomAnimationStep
     * store this value in zoomDirection.
     */
    private int calculateRouteFitZoom(LatLng north, LatLng south, LatLng east, LatLng west) {
        if (mapView != null && north != null && south != null && east != null && west != null) {
            Point northPoint = new Point(north.latitude, north.longitude);
            Point southPoint = new Point(south.latitude, south.longitude);
            Point eastPoint = new Point(east.latitude, east.longitude);
            Point westPoint = new Point(west.latitude, west.longitude);

            ScreenPoint northScreen = mapView.getMapWindow().worldToScreen(northPoint);
            ScreenPoint southScreen = mapView.getMapWindow().worldToScreen(southPoint);
            ScreenPoint westScreen = mapView.getMapWindow().worldToScreen(westPoint);
            ScreenPoint eastScreen = mapView.getMapWindow().worldToScreen(eastPoint);

            if (northScreen != null && southScreen != null && eastScreen != null && westScreen != null) {

                if (markersDisplayingType == MapScreenType.DRIVER_LOCATION || markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL) {
                    // This also sets the inherited bottomPadding to 0 for later layout math, not
                    // only for this call.
                    bottomPadding = 0;
                }
                // Example with height 2000, width 1080, bottomPadding 600, LONG_PADDING_PX 100 and
                // STANDARD_PADDING_PX 40: allowed is 1200 x 1000 and best is 1260 x 1040. Every
                // size is clamped at 0.
                double allowedHeight = Math.max(getHeight() - (bottomPadding + LONG_PADDING_PX * 2), 0.0);
                double allowedWidth = Math.max(getWidth() - STANDARD_PADDING_PX * 2, 0.0);

                double bestHeight = Math.max(getHeight() - (bottomPadding + getFactor() + STANDARD_PADDING_PX), 0.0);
                double bestWidth = Math.max(getWidth() - STANDARD_PADDING_PX, 0.0);

                // Screen y grows downward and x rightward, so south minus north and east minus
                // west give the route's size in pixels; a negative result is clamped to 0.
                double routeHeight = Math.max(southScreen.getY() - northScreen.getY(), 0.0);
                double routeWidth = Math.max(eastScreen.getX() - westScreen.getX(), 0.0);

                return compareRegion(bestHeight, allowedHeight, bestWidth, allowedWidth, routeHeight, routeWidth);
            }
        }
        return 0;
    }

    private void clearMarkers() {
        // Each known placemark is removed first, then the layer is cleared. Both lookup maps are
        // emptied, so findPlacemark finds nothing until showMarkers adds markers again.
        for (PlacemarkMapObject placemark : placemarkTargets.keySet()) {
            if (placemark != null && placemark.isValid()) markersLayer.remove(placemark);
        }

        if (markersLayer != null && markersLayer.isValid()) markersLayer.clear();

        if (tapListenerTargets != null) tapListenerTargets.clear();
        if (placemarkTargets != null) placemarkTargets.clear();
    }

    private Animation getCalculatedAnimation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            AddressData address = order.getFirstRoutePoint();
            Location crewPosition = order.getCrewLocation();
            if (address != null && crewPosition != null) {
                LatLng addressPosition = new LatLng(address.getLatitude(), address.getLongitude());
                LatLng crewLatLng = new LatLng(crewPosition.getLatitude(), crewPosition.getLongitude());
                // Any coordinate that is exactly 0.0 is treated as missing, and the fallback
                // animation is used.
                if (addressPosition.latitude != 0.0 && addressPosition.longitude != 0.0
                        && crewLatLng.latitude != 0.0 && crewLatLng.longitude != 0.0) {
                    // длительность пропорциональна расстоянию между адресом и экипажем
                    float duration = (float) g7.b_2.b(addressPosition, crewLatLng) * 0.0125F / 5000.0F;
                    return new Animation(Animation.Type.SMOOTH, duration);
                }
            }
        }
        return fallbackAnimation;
    }

    private Animation getCurrentAnimation() {
        // The crew list and history screens, and a null screen type, get the 0.0005 s step; every
        // other type gets 0.0075 s.
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                case RIPPLE_ANIMATION:
                    return smoothZoomAnimation;
                default:
                    return regularAnimation;
            }
        } else {
            return smoothZoomAnimation;
        }
    }

    @Override
    public void refreshMapState() {
        // If a zoom loop or zoomToPoint left suppressUpdates set, the camera jumps to its last
        // target at zoom 13. The flag is cleared in every case.
        if (cameraTargetPoint != null && suppressUpdates) {
            if (mapView != null) {
                CameraPosition cameraPosition = new CameraPosition(cameraTargetPoint, 13, 0, 0);
                mapView.getMap().move(cameraPosition);
            }
        }
        suppressUpdates = false;
    }

    @Override
    public void onMapPaused() {
    }

    private void drawAnimatedRouteStep(int totalCoords, Polyline[] segments, OrderTrack route, Long tick) throws Exception {
        // A tick of t draws segments[totalCoords - t], so rising ticks draw from the route's last
        // segment back to its first. Slots left empty by the step size are null and are skipped by
        // drawAnimatedPolyline.
        drawAnimatedPolyline(segments[totalCoords - tick.intValue()], route.getLineWidth(), route.getLineColor());
    }

    private void drawAnimatedPolyline(Polyline polyline, float lineWidth, int color) {
        // Returns early without a map or for a null slot, so segment arrays with gaps can be fed
        // in directly.
        if (mapView == null || polyline == null) return;

        PolylineMapObject temp = animatedRouteLayer.addPolyline(polyline);
        temp.setStrokeColor(color);
        temp.setStrokeWidth(lineWidth);
    }

    private void clearAnimatedRoute() {
        // Resetting assignedTrack and canUpdateRoute lets loadRouteSegments and handleTrackUpdate
        // start a new animation.
        if (animatedRouteLayer != null && animatedRouteLayer.isValid()) animatedRouteLayer.clear();
        assignedTrack = null;
        canUpdateRoute = true;
    }

    private void clearRouteLayer() {
        if (orderRouteLayer != null && orderRouteLayer.isValid()) orderRouteLayer.clear();
    }

    private boolean isZoomCrossing14() {
        // Compares the zoom saved in lastBearing before the fit loop with the final currentZoom.
        // Example: 13.5 to 14.2 is a crossing; 14.0 to 15.0 is not, because exactly 14 is not
        // below 14.
        float previousZoom = lastBearing;
        return (previousZoom < 14 && currentZoom > 14) || (previousZoom > 14 && currentZoom < 14);
    }

    private ImageProvider createMarkerImage(CustomMarkerView customMarkerView) {
        // Renders the marker view into a bitmap and wraps it, so each call produces a new image
        // for the placemark.
        Bitmap initialMarker = BitmapUtils.createBitmapFromView(customMarkerView);
        return ImageProvider.fromBitmap(initialMarker);
    }

    private float getScreenWidthInMeters() {
        if (mapView != null) {
            // Measures the ground distance of a 380-pixel span centred on the top row of the
            // screen; updateCrewPositions uses it as the final pulse radius. Returns 0 without a
            // map or projection.
            float centerX = DisplayUtils.getScreenWidth() / 2.0F;
            ScreenPoint leftPoint = new ScreenPoint(centerX - 190, 0);
            ScreenPoint rightPoint = new ScreenPoint(centerX + 190, 0);

            Point leftWorld = mapView.getMapWindow().screenToWorld(leftPoint);
            Point rightWorld = mapView.getMapWindow().screenToWorld(rightPoint);

            float[] results = new float[1];
            if (leftWorld != null && rightWorld != null) {
                Location.distanceBetween(
                        leftWorld.getLatitude(),
                        leftWorld.getLongitude(),
                        rightWorld.getLatitude(),
                        rightWorld.getLongitude(),
                        results);
                return results[0];
            }

        }
        return 0;
    }

    private void showTrackWhenReady(OrderTrack totalRoute, Long tick) throws Exception {
        // Runs after the segment animation ends. It records the track as assigned and, if
        // getRouteTrack still yields nothing, gives it to setBalancedTrack.
        assignedTrack = totalRoute;
        GeoPoint2[] routeTrack = getRouteTrack(totalRoute);
        if (routeTrack == null || routeTrack.length == 0) {
            setBalancedTrack(totalRoute);
        }
    }

    private void markTrackReady(OrderTrack totalRoute, Long tick) throws Exception {
        // Re-opens marker-driven route loading and stores the track as routeTrackA, so
        // refreshRoutes can later compare it with the order's points.
        canUpdateMarkers = true;
        routeTrackA = totalRoute;
    }

    private void cancelTrackTimer() {
        // Calls e on the stored handle and drops it. canUpdateMarkers is set true so the next
        // loadRouteSegments call may start again.
        if (geocodeListener != null) {
            geocodeListener.e();
            geocodeListener = null;
        }
        canUpdateMarkers = true;
    }

    private void loadRouteSegments(OrderTrack route) {
        // A route needs a non-empty point array, and the crew type must not be bus, delivery or
        // partner. Otherwise the animated order route is cancelled, cleared and forgotten in the
        // else branch.
        if (route != null && (route.getPoints() != null && (route.getPoints() == null || route.getPoints().length != 0)) && !CrewTypeManager.getInstance().isBusCrew() && !CrewTypeManager.getInstance().isDeliveryCrew() && !CrewTypeManager.getInstance().isPartnerCrew()) {
            // Only one animation runs at a time: a running chain clears canUpdateMarkers through
            // the inherited flag handling, and a finished one sets assignedTrack.
            if (canUpdateMarkers && mapView != null && assignedTrack == null) {
                GeoPoint2[] trackPoints = getTrackPoints(route);
                // When isRouteEndsValid holds, the points are reversed in place before segments
                // are built.
                if (isRouteEndsValid(trackPoints)){
                    ArrayUtils.reverse(trackPoints);
                }

                if (trackPoints != null && trackPoints.length > 1) {
                    final int totalCoords = trackPoints.length;
                    int step = 1;
                    // Long tracks are cut into roughly 100 pieces. Example: 250 points give step
                    // 2, so segments start at indices 0, 2, …, 248 and each covers points i to
                    // i+2, sharing its end point with the next segment.
                    if (totalCoords > 100) {
                        step = Math.max(1, totalCoords / 100);
                    }
                    int numSegments = totalCoords * step;

                    Polyline[] segments = new Polyline[numSegments];
                    for (int i = 0; i < totalCoords; i += step) {
                        // copyOfRange pads with null past the array end, so the last segments
                        // contain nulls, which the loop below skips.
                        GeoPoint2[] trackPointsCopy = Arrays.copyOfRange(trackPoints, i, i + step + 1);
                        if (trackPointsCopy.length > 0) {
                            List<Point> pointList = new ArrayList<>(trackPointsCopy.length);
                            for (GeoPoint2 o : trackPointsCopy) {
                                if (o != null) {
                                    pointList.add(new Point(o.getLatitude(), o.getLongitude()));
                                }
                            }
                            if (!pointList.isEmpty()) {
                                segments[i] = new Polyline(pointList);
                            }
                        }
                    }

                    if (numSegments > 0) {
                        clearRouteLayer();
                        // canUpdateRoute stays false while this animation runs; clearAnimatedRoute
                        // or cancelTrackStepTimer set it back.
                        canUpdateRoute = false;

                        // The result of calculateZoomLevel is passed to f_2.T together with
                        // TimeUnit.MILLISECONDS. The chain built on it calls incrementRouteTick,
                        // draws one segment per tick and checks isAnimatedStepReached. After a
                        // 1000 ms value, it calls showTrackWhenReady and markTrackReady, and
                        // errors go to ErrorReporter.
                        final long fastForwardTimeInMillis = calculateZoomLevel(trackPoints.length, true);
                        geocodeListener = f_2.T(fastForwardTimeInMillis, TimeUnit.MILLISECONDS)
                                .t0(totalCoords)
                                .V(tick -> incrementRouteTick(tick))
                                .b0()
                                .X(AndroidSchedulers.mainThread())
                                .w(tick -> drawAnimatedRouteStep(totalCoords, segments, route, tick))
                                .C(tick -> isAnimatedStepReached(totalCoords, tick))
                                .q(1000L, TimeUnit.MILLISECONDS)
                                .X(AndroidSchedulers.mainThread())
                                .w(tick -> showTrackWhenReady(route, tick))
                                .m0(tick -> markTrackReady(route, tick), ErrorReporter.getInstance()::report);
                    }
                }
            }
        } else {
            // When the route is unusable, everything tied to the animated order route is reset, so
            // a later valid route starts over.
            cancelTrackTimer();
            clearAnimatedRoute();
            clearRouteLayer();
            routeTrackA = null;
            assignedTrack = null;
        }
    }

    private static Long incrementRouteTick(Long tick) throws Exception {
        return tick + 1;
    }

    /**
     * Removes placemarks whose marker is gone or changed, so showMarkers recreates them from fresh
     * data. Non-negative ids are compared field by field; negative ids follow per-id rules that
     * depend on the screen type. Removal from placemarkTargets is deferred to the final loop,
     * because the map is being iterated over here.
     */
    private void updateMarkers(List<MarkerData> needUpdateMarkers) {
        List<PlacemarkMapObject> removePlacemarks = new ArrayList<>();

        for (PlacemarkMapObject placemark : placemarkTargets.keySet()) {
            if (placemark == null) continue;

            MarkerData existentMarker = placemarkTargets.get(placemark);
            if (existentMarker == null || existentMarker.getId() == null) continue;

            // Any non-negative marker not kept by the check above is removed and its tap listener
            // dropped, whatever the visibility comparison gives.
            if (existentMarker.getId() >= 0) {
                if (containsMarker(needUpdateMarkers, existentMarker)
                        && isMarkerUnchanged(placemark, findMarkerById(existentMarker.getId(), needUpdateMarkers), existentMarker)) {
                    continue;
                }
                final boolean isMarkerOnMap = shouldMarkerStayVisible(existentMarker);
                if (isMapAnimating != isMarkerOnMap) {
                    removePlacemarks.add(placemark);
                    MapObjectTapListener listener = findTapListener(existentMarker);
                    if (listener != null) tapListenerTargets.remove(listener);
                }
                removePlacemarks.add(placemark);
                MapObjectTapListener listener = findTapListener(existentMarker);
                if (listener != null) tapListenerTargets.remove(listener);
                continue;
            }

            // foundMarker is null when the new list has no entry with this id. The position and
            // kind checks below then decide with the null.
            MarkerData foundMarker = findMarkerById(existentMarker.getId(), needUpdateMarkers);
            switch (existentMarker.getId()) {
                // Kept while no promo update is pending and the current time is within the
                // marker's start and finish times. Otherwise the pending flag is cleared and the
                // placemark removed.
                case -105:
                    if (!DebugFlags.getInstance().isPromoUpdatePending() && isWithinDates(existentMarker.getStartTime(), existentMarker.getFinishTime())) {
                        continue;
                    }
                    DebugFlags.getInstance().setPromoUpdatePending(false);
                    removePlacemarks.add(placemark);
                    continue;

                case -103: {
                    // Removed on any screen outside the five listed, and also when its position
                    // differs from the new marker or its visibility no longer matches
                    // isMapAnimating.
                    if (markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && markersDisplayingType != MapScreenType.MAIN_SCREEN_CREWS
                            && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    } else if (!isSamePosition(existentMarker, foundMarker)) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    }
                    final boolean isMarkerOnMap = shouldMarkerStayVisible(existentMarker);
                    if (isMapAnimating != isMarkerOnMap) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    }
                    break;
                }

                case -102: {
                    // Removed when it is no longer in the list or when the new marker's position
                    // differs from the stored one.
                    if (!containsMarker(needUpdateMarkers, existentMarker)) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    } else if (foundMarker != null && !GeoUtils.latLngEquals(foundMarker.getPosition(), existentMarker.getPosition())) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    }
                    break;
                }

                case -101: {
                    // On the main crews screen it is removed only when moved; on the pre-screen it
                    // is always removed. On the four order screens it is removed when moved or
                    // when its visibility changes; on any other screen it is always removed.
                    if (markersDisplayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                        if (!isSamePosition(existentMarker, foundMarker)) {
                            removePlacemarks.add(placemark);
                            MapObjectTapListener listener = findTapListener(existentMarker);
                            if (listener != null) tapListenerTargets.remove(listener);
                        }
                    } else if (markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    } else if (markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION
                            && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    } else {
                        if (!isSamePosition(existentMarker, foundMarker)) {
                            removePlacemarks.add(placemark);
                            MapObjectTapListener listener = findTapListener(existentMarker);
                            if (listener != null) tapListenerTargets.remove(listener);
                        }
                        final boolean isMarkerOnMap = shouldMarkerStayVisible(existentMarker);
                        if (isMapAnimating != isMarkerOnMap) {
                            removePlacemarks.add(placemark);
                            MapObjectTapListener listener = findTapListener(existentMarker);
                            if (listener != null) tapListenerTargets.remove(listener);
                        }
                    }
                    break;
                }

                case -100: {
                    // Removed when its kind or position changed. On the main crews screen, a
                    // different or missing cluster tag also removes it. Outside the four order
                    // screens, only the pre-screen removes an unmoved marker; on those screens, a
                    // visibility change does.
                    if (foundMarker != null && existentMarker.getKind() != foundMarker.getKind()) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    } else if (!isSamePosition(existentMarker, foundMarker)) {
                        removePlacemarks.add(placemark);
                        MapObjectTapListener listener = findTapListener(existentMarker);
                        if (listener != null) tapListenerTargets.remove(listener);
                    } else if (markersDisplayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                        Integer clusterIntegerA = getMarkerTag(foundMarker);
                        Integer clusterIntegerB = getMarkerTag(existentMarker);
                        if (clusterIntegerA == null || clusterIntegerB == null || !clusterIntegerA.equals(clusterIntegerB)) {
                            removePlacemarks.add(placemark);
                            MapObjectTapListener listener = findTapListener(existentMarker);
                            if (listener != null) tapListenerTargets.remove(listener);
                        }
                    } else if (markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION
                            && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        if (markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS) {
                            removePlacemarks.add(placemark);
                            MapObjectTapListener listener = findTapListener(existentMarker);
                            if (listener != null) tapListenerTargets.remove(listener);
                        }
                    } else {
                        if (!isSamePosition(existentMarker, foundMarker)) {
                            removePlacemarks.add(placemark);
                            MapObjectTapListener listener = findTapListener(existentMarker);
                            if (listener != null) tapListenerTargets.remove(listener);
                        }
                        final boolean isMarkerOnMap = shouldMarkerStayVisible(existentMarker);
                        if (isMapAnimating != isMarkerOnMap) {
                            removePlacemarks.add(placemark);
                            MapObjectTapListener listener = findTapListener(existentMarker);
                            if (listener != null) tapListenerTargets.remove(listener);
                        }
                    }
                    break;
                }

                default:
                    // Other negative ids are never removed here; clearMarkers is the only way to
                    // drop them.
                    break;
            }
        }

        for (PlacemarkMapObject placemark : removePlacemarks) {
            // A placemark may appear in the list more than once; each pass removes it only while
            // it is still valid.
            if (placemark != null && placemark.isValid()) placemarkTargets.remove(placemark);

            if (placemark != null && placemark.isValid()) {
                // A failure removing one placemark is reported and the loop goes on with the rest.
                try {
                    markersLayer.remove(placemark);
                } catch (Throwable t) {
                    ErrorReporter.getInstance().report(t);
                }
            }
        }
    }

    /**
     * A missing or invalid placemark, a missing marker or a change in the busy flag counts as
     * changed. Non-static markers always count as unchanged, since their movement is handled by
     * the animation queue instead.
     */
    private boolean isMarkerUnchanged(PlacemarkMapObject placemark, MarkerData freshMarker, MarkerData existentMarker) {
        if (placemark == null || !placemark.isValid() || freshMarker == null || existentMarker == null) {
            return false;
        }

        if ((freshMarker.isBusy() && !existentMarker.isBusy()) || (!freshMarker.isBusy() && existentMarker.isBusy())) {
            return false;
        }

        if (freshMarker.isStatic()) {
            // Static markers are compared after rounding to 5 decimals. Example: 55.751244 and
            // 55.751238 both round to 55.75124 and match. A position where either coordinate is
            // not above 0 always counts as changed.
            LatLng placemarkPosition = new LatLng(NumberUtils.round(placemark.getGeometry().getLatitude(), 5), NumberUtils.round(placemark.getGeometry().getLongitude(), 5));
            if (freshMarker.getPosition() != null && freshMarker.getPosition().latitude > 0 && freshMarker.getPosition().longitude > 0) {
                LatLng markerPosition = new LatLng(NumberUtils.round(freshMarker.getPosition().latitude, 5), NumberUtils.round(freshMarker.getPosition().longitude, 5));
                return markerPosition.equals(placemarkPosition);
            } else return false;
        } else {
            return true;
        }
    }

    /**
     * Scans every entry without stopping, so the last match found wins. Non-negative stored ids
     * match by id. Negative stored ids match by id for system markers and by position for all
     * other markers.
     */
    private PlacemarkMapObject findPlacemark(MarkerData markerData) {
        PlacemarkMapObject placemarkResult = null;
        if (markerData != null && markerData.isMarker()) {
            for (PlacemarkMapObject placemark : placemarkTargets.keySet()) {
                MarkerData foundMarker = placemarkTargets.get(placemark);
                if (foundMarker != null) {
                    Integer findId = foundMarker.getId();
                    if (findId >= 0) {
                        if (markerData.getId() != null && markerData.getId().equals(findId)) {
                            placemarkResult = placemark;
                        }
                    } else if (findId < 0) {
                        if (isSystemMarker(markerData)) {
                            if (markerData.getId() != null && markerData.getId().equals(findId)) {
                                placemarkResult = placemark;
                            }
                        } else {
                            if (findId == -102) {
                                if (GeoUtils.latLngEquals(markerData.getPosition(), foundMarker.getPosition())) {
                                    placemarkResult = placemark;
                                }
                            } else if (GeoUtils.latLngEquals(markerData.getPosition(), foundMarker.getPosition())) {
                                placemarkResult = placemark;
                            }
                        }
                    }
                }
            }
        }
        return placemarkResult;
    }

    private void clearReleaseRoute() {
        if (releaseRouteLayer != null && releaseRouteLayer.isValid()) releaseRouteLayer.clear();
    }

    private void clearRouteBack() {
        // The drawn flag is reset only when the layer is valid and cleared, so drawRouteBack can
        // draw the background again.
        if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
            departureRouteBackLayer.clear();
            routeBackDrawn = false;
        }
    }

    private void clearSourceRoute() {
        if (sourceRouteLayer != null && sourceRouteLayer.isValid()) sourceRouteLayer.clear();
    }

    private void clearTrackReferences() {
        // Dropping these references lets drawOrderRoute, drawReleaseRoute, drawSourceTrack and
        // loadRouteSegments draw their routes again.
        routeTrackA = null;
        routeTrackB = null;
        routeTrackC = null;
        assignedTrack = null;
    }

    private void detachMapListeners() {
        if (mapView != null) {
            // Stops the MapView together with removing the listener; clearSubscriptions then stops
            // MapKitFactory separately.
            mapView.getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
    }

    private static boolean isAnimatedStepReached(int totalCoords, Long tick) throws Exception {
        // The chain ends once the tick reaches the point count, which is when segments[0] has been
        // drawn.
        return tick >= totalCoords;
    }

    private void enableMapScroll() {
        if (mapView != null) {
            // Single-finger mode: panning is on and zooming off until a second finger or a lift
            // changes it.
            needsRefresh = true;
            mapView.getMap().setScrollGesturesEnabled(true);
            mapView.getMap().setZoomGesturesEnabled(false);
        }
    }

    private void scheduleMapScrollEnable() {
        // A new Handler replaces any earlier one; the runnable is kept so onTouchDownGesture can
        // cancel it.
        handler = new Handler();
        ensureRunnable = this::enableMapScroll;
        handler.postDelayed(ensureRunnable, 100);
    }

    private void scheduleMarkerAnimation(PlacemarkMapObject placemark, long delay) {
        // delay is passed to p8.b_2.E with TimeUnit.MILLISECONDS, and the completion action runs
        // runDelayedMarkerUpdate on the main thread. The handle is added to animationDisposables
        // through a, so the base class can stop pending starts.
        final s8.b_2 disposable = p8.b_2.E(delay, TimeUnit.MILLISECONDS)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(() -> runDelayedMarkerUpdate(placemark), ErrorReporter.getInstance()::report);
        animationDisposables.a(disposable);
    }

    /**
     * Returns the step to animate from, or null to stop the chain. Null comes back for an invalid
     * or unknown placemark, a null or negative id, or a queue with fewer than two steps, since a
     * move needs a from step and a peeked to step.
     */
    private AnimationStep pollMarkerQueue(PlacemarkMapObject placemark) {
        if (placemark != null && placemark.isValid()) {
            MarkerData existentMarker = placemarkTargets.get(placemark);
            if (existentMarker == null) return null;
            if (existentMarker.getId() == null || existentMarker.getId() < 0) return null;
            Queue<AnimationStep> queue = existentMarker.getAnimationQueue();

            // Example: a queue of [A, B] passes and A is polled. A queue of [B] returns null, and
            // B waits for more steps.
            if (queue.size() <= 1) return null;

            // A step saved by a cancelled animation takes priority, so the move resumes where it
            // stopped instead of skipping ahead.
            AnimationStep lastStep = existentMarker.getCurrentStep();
            if (lastStep != null && lastStep.isValid()) {
                return lastStep;
            } else {
                return queue.poll();
            }
        } else return null;
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject placemark, AnimationStep toPoint, MarkerData freshMarker) {
        return animator -> onMarkerAnimationUpdate(toPoint, freshMarker, placemark, animator);
    }

    private static void updatePulseFillColor(CircleMapObject circle, ValueAnimator animator) {
        // The animated value is an ARGB int from argbEvaluator; circles already removed from the
        // map are skipped.
        if (circle != null && circle.isValid()) {
            int animatedValue = (int) animator.getAnimatedValue();
            circle.setFillColor(animatedValue);
        }
    }

    private void syncMarkerState(PlacemarkMapObject placemark, MarkerData freshMarker) {
        final MarkerData existentMarker = placemarkTargets.get(placemark);
        // The queues are compared by reference. Only a different queue object from fresh data
        // replaces the stored marker's queue and position; the same object is left alone.
        if (existentMarker != null && existentMarker.getAnimationQueue() != freshMarker.getAnimationQueue()) {
            existentMarker.setPosition(freshMarker.getPosition());
            existentMarker.setAnimationQueue(freshMarker.getAnimationQueue());
        }
    }

    private void animateMarkerMove(PlacemarkMapObject placemark) {
        // Drives one leg of a crew placemark's move from the step taken by pollMarkerQueue to the
        // next queued step, without polling that next step. When the animator ends, the listener
        // calls this again, and the loop runs until pollMarkerQueue returns null.
        AnimationStep nextPoint, currentPoint = pollMarkerQueue(placemark);
        if (currentPoint == null) return;

        MarkerData freshMarker = placemarkTargets.get(placemark);
        if (freshMarker == null) {
            return;
        }
        Queue<AnimationStep> markerPointsQueue = freshMarker.getAnimationQueue();
        if (markerPointsQueue.isEmpty()) return;

        nextPoint = markerPointsQueue.peek();
        if (nextPoint != null && nextPoint.isValid()) {
            float rotation = currentPoint.getBearingTo(nextPoint);

            // -1 from getBearingTo means no bearing is known, so the bearing is computed from the
            // two positions instead.
            if (rotation == -1F) {
                GeoUtils geoUtils = new GeoUtils();
                rotation = geoUtils.bearingBetween(currentPoint.getPosition(), nextPoint.getPosition());
            }
            Bitmap carBitmap = createMarkerBitmap(CrewMarkerFactory.getDefaultCrewType(), rotation, freshMarker);
            // An assigned crew gets the selection bitmap laid over its car icon.
            final boolean isCrewAssigned = isCrewMarkerAssigned(freshMarker);
            if (isCrewAssigned) {
                Bitmap bitmap = getSelectionBitmap();
                if (bitmap != null) {
                    carBitmap = BitmapUtils.overlay(carBitmap, bitmap);
                }
            }
            // Every rotated bitmap gets a new random id, so it is kept apart from earlier icons.
            placemark.setIcon(ImageProvider.fromBitmap(carBitmap, false, UUID.randomUUID().toString()));

            // Расчет времени анимации от this_ временной точки до next_ временной точки
            long markerAnimationDuration;
            // A leg resumed after a cancel uses its leftover time; a fresh leg uses its full
            // duration.
            if (currentPoint.getRemainingTime() != 0) {
                markerAnimationDuration = currentPoint.getRemainingTime();
            } else {
                markerAnimationDuration = currentPoint.getDuration();
            }

            ValueAnimator latLngValueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), currentPoint.getPosition(), nextPoint.getPosition());

            // When the next step is at the same position, the marker stays still. That step is
            // dropped and the next leg is scheduled after this step's duration, so the timing of
            // later steps is kept.
            if (currentPoint.isSamePosition(nextPoint)) {
                markerPointsQueue.poll();
                scheduleMarkerAnimation(placemark, markerAnimationDuration);

                if (freshMarker.getId() == 82) {
                    ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", currentPoint.getPosition().toString(), markerAnimationDuration));
                }
                return;
            }

            if (freshMarker.getId() == 82) {
                ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue", currentPoint.getPosition().toString(), nextPoint.getPosition().toString(), rotation, markerAnimationDuration, markerPointsQueue.size()));
            }

            // A linear interpolator keeps the marker's speed constant along the leg.
            latLngValueAnimator.setDuration(markerAnimationDuration);
            latLngValueAnimator.setInterpolator(LINEAR_INTERPOLATOR);

            final ValueAnimator.AnimatorUpdateListener valueUpdateListener = createMarkerUpdateListener(placemark, currentPoint, freshMarker);
            final Animator.AnimatorListener valueListener = createMarkerAnimatorListener(placemark, currentPoint, nextPoint, markerAnimationDuration, latLngValueAnimator, freshMarker, markerPointsQueue);

            latLngValueAnimator.addUpdateListener(valueUpdateListener);
            latLngValueAnimator.addListener(valueListener);
            // The inherited animators list keeps running animators so they can be reached
            // elsewhere; the end listener removes this one.
            animators.add(latLngValueAnimator);

            latLngValueAnimator.start();
        }
    }

    private void runDelayedMarkerUpdate(PlacemarkMapObject placemark) throws Exception {
        animateMarkerMove(placemark);
    }

    private boolean onMarkerTap(MarkerData markerData, MapObject mapObject, Point point) {
        // The tapped marker is handed to crewSubject.c, and returning true marks the tap as
        // handled.
        crewSubject.c(markerData);
        return true;
    }

    private MapObjectTapListener createTapListener(MarkerData markerData) {
        return (mapObject, point) -> onMarkerTap(markerData, mapObject, point);
    }

    private void onTouchDownGesture() {
        // Cancels the pending single-finger scroll switch from scheduleMapScrollEnable, if any.
        if (handler != null && ensureRunnable != null) {
            handler.removeCallbacks(ensureRunnable);
            handler = null;
            ensureRunnable = null;
        }

        mapReady = true;

        if (mapView != null) {
            mapView.getMap().setScrollGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
        }
    }

    private MapObjectTapListener findTapListener(MarkerData markerData) {
        // Returns the first listener whose marker has the same id, or null for a null marker or no
        // match.
        if (markerData != null) {
            for (MapObjectTapListener mapObjectTapListener : tapListenerTargets.keySet()) {
                if (mapObjectTapListener == null) continue;

                MarkerData freshMarker = tapListenerTargets.get(mapObjectTapListener);
                if (freshMarker != null && freshMarker.getId() != null) {
                    if (freshMarker.getId().equals(markerData.getId())) {
                        return mapObjectTapListener;
                    }
                }
            }
        }
        return null;
    }

    public void animatePulseRadius(Point center, CircleMapObject circle, double stopRadius, double startRadius) {
        // Radii are cast to int meters; the animator grows the circle from startRadius to
        // stopRadius over 7000 ms.
        ValueAnimator pulseAnimator = ValueAnimator.ofInt((int) startRadius, (int) stopRadius);
        pulseAnimator.setInterpolator(linearInterpolator);
        pulseAnimator.addUpdateListener(animator -> updatePulseGeometry(circle, center, animator));

        pulseAnimator.setDuration(7000L);
        pulseAnimator.start();
    }

    private static void updatePulseGeometry(CircleMapObject circle, Point center, ValueAnimator animator) {
        // The animated int is the radius, not an angle. Circles already removed are skipped, since
        // the radius animation outlasts the 5500 ms color animation that removes them.
        int angle = (int) animator.getAnimatedValue();
        if (circle != null && circle.isValid()) {
            circle.setGeometry(new Circle(center, angle));
        }
    }

    @Override
    public void onContentReady() {
        // Starts MapKit and the view again, mirroring onMapResumed, before the base class handles
        // content readiness.
        MapKitFactory.getInstance().onStart();
        if (mapView != null) mapView.onStart();

        super.onContentReady();
    }

    private PlacemarkMapObject addMarkerPlacemark(MarkerData markerData, Point point, boolean visible) {
        // The visible flag comes from shouldMarkerStayVisible in showMarkers and shapes the marker
        // view before it is turned into an image.
        final CustomMarkerView customMarkerView = createCrewMarkerView(markerData, visible);
        final ImageProvider imageProvider = createMarkerImage(customMarkerView);

        PlacemarkMapObject placemark = markersLayer.addPlacemark(point, imageProvider);
        // System markers are anchored three quarters of the way down their icon, so the lower part
        // points at the coordinate; other markers are centred on it.
        final IconStyle iconStyle = isSystemMarker(markerData) ? new IconStyle().setAnchor(new PointF(.5f, .75f)) : new IconStyle().setAnchor(new PointF(.5f, .5f));
        placemark.setIconStyle(iconStyle);

        // Markers with id -102 get no tap listener, so tapping them does nothing. Every other
        // marker with an id gets one, registered in tapListenerTargets.
        if (markerData.getId() != null && markerData.getId() != -102) {
            MapObjectTapListener tapListener = createTapListener(markerData);
            tapListenerTargets.put(tapListener, markerData);

            placemark.addTapListener(tapListener);
        }

        registerPlacemark(placemark, markerData);

        return placemark;
    }

    @Override
    public void setZoom(float newZoom) {
        if (mapView != null) {

            float maxZoomLevel = mapView.getMap().getMaxZoom();
            float minZoomLevel = mapView.getMap().getMinZoom();

            // A zoom outside the map's range is ignored, not clamped. Example: asking for 25 when
            // the maximum is 21 leaves the camera as it is.
            if (newZoom > maxZoomLevel || newZoom < minZoomLevel) {
                return;
            }

            CameraPosition newCameraPosition =
                    new CameraPosition(
                            mapView.getMap().getCameraPosition().getTarget(),
                            newZoom,
                            mapView.getMap().getCameraPosition().getAzimuth(),
                            mapView.getMap().getCameraPosition().getTilt()
                    );

            mapView.getMap().move(newCameraPosition);
        }
    }

    @Override
    public GeoPoint2 toGeoPoint(double x, double y) {
        // Reads the point higher up by the map_road_event_offset dimension, clamped at the top
        // edge. Example: y 300 with offset 120 reads row 180; y 50 reads row 0.
        double offsetY = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (mapView != null) {

            ScreenPoint screenPoint = new ScreenPoint((float) x, (float) Math.max(offsetY, 0));
            Point centerPoint = mapView.getMapWindow().screenToWorld(screenPoint);

            if (centerPoint != null) {
                return new GeoPoint2(centerPoint.getLatitude(), centerPoint.getLongitude());
            } else {
                return null;
            }
        } else return null;
    }

    public void dispatchRouteUpdate(OrderTrack orderTrack) {
        if (orderTrack != null) {
            // Id -107 goes to the departure track and -106 to the release route. Id -104 is drawn
            // statically on the special transport history screen and animated elsewhere; other ids
            // are ignored.
            switch (orderTrack.getId()) {
                case -107:
                    handleTrackUpdate(orderTrack);
                    break;

                case -106:
                    drawReleaseRoute(orderTrack);
                    break;

                case -104:
                    if (markersDisplayingType == MapScreenType.SPECIAL_TRANSPORT_HISTORY) {
                        drawOrderRoute(orderTrack);
                    } else {
                        loadRouteSegments(orderTrack);
                    }
                    break;
            }
        }
    }

    private void handleTrackUpdate(OrderTrack orderTrack) {
        // A non-animated track is drawn once as the source route. An animated track restarts only
        // when no other animation holds canUpdateRoute: the layer and timer are cleared, the
        // background drawn, and a new animation started.
        if (!orderTrack.isAnimated()) {
            drawSourceTrack(orderTrack);
        } else if (canUpdateRoute) {
            clearTrackLayer();
            cancelTrackStepTimer();
            setBalancedTrack(orderTrack);
            drawRouteBack(orderTrack);
            drawTrack(orderTrack);
        }
    }

    private void drawReleaseRoute(OrderTrack orderTrack) {
        // Drawn only while routeTrackB is null; refreshRoutes nulls it when the release points
        // change, and the next call draws again.
        if (mapView != null && routeTrackB == null) {
            GeoPoint2[] pointCopy = orderTrack.getPoints();
            if (pointCopy != null && pointCopy.length > 0) {
                if (mapView != null) {
                    List<Point> pointList = new ArrayList<>(pointCopy.length);
                    for (GeoPoint2 point : pointCopy) {
                        if (point != null) pointList.add(new Point(point.getLatitude(), point.getLongitude()));
                    }
                    if (!pointList.isEmpty()) {
                        Polyline polyline = new Polyline(pointList);
                        PolylineMapObject temp = releaseRouteLayer.addPolyline(polyline);
                        temp.setStrokeColor(orderTrack.getLineColor());
                        temp.setStrokeWidth(orderTrack.getLineWidth());
                    }
                }
                routeTrackB = orderTrack;
            }
        }
    }

    public void animatePulseCircle(final CircleMapObject circle) {
        // Fades the circle's fill from the translucent to the light accent color over 5500 ms. The
        // end or cancel handlers then remove the circle from pulseCircles and circleLayer, so each
        // pulse cleans up after itself.
        final ValueAnimator pulseAnimator = new ValueAnimator();
        pulseAnimator.setIntValues(accentTranslucentColor, accentLightColor);
        pulseAnimator.setEvaluator(argbEvaluator);

        pulseAnimator.addUpdateListener(animator -> updatePulseFillColor(circle, animator));

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (circle != null && circle.isValid()) {
                    pulseCircles.remove(circle);
                }
                if (circle != null && circle.isValid()) {
                    circleLayer.remove(circle);
                }
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each removal is wrapped separately, so a failure in one still lets the other run
                // and the super call happen.
                try {
                    if (circle != null && circle.isValid()) {
                        pulseCircles.remove(circle);
                    }
                } catch (Throwable t) {
                    ErrorReporter.getInstance().report(t);
                }
                try {
                    if (circle != null && circle.isValid()) {
                        circleLayer.remove(circle);
                    }
                } catch (Throwable t) {
                    ErrorReporter.getInstance().report(t);
                }
                super.onAnimationEnd(animation);
            }
        });

        pulseAnimator.setDuration(5500);
        pulseAnimator.start();
    }

    private void setMarkerPosition(PlacemarkMapObject placemark, Point coordinates) {
        // An invalid or removed placemark is left untouched, so late animator updates do nothing.
        if (placemark != null && placemark.isValid() && coordinates != null) {
            placemark.setGeometry(coordinates);
        }
    }

    private LatLng getClickPoint() {
        // Projects the raw coordinates of the last stored touch event; returns null without an
        // event, a map or a projection.
        final android.graphics.Point point = new android.graphics.Point();
        Point targetPoint = null;

        if (touchEvent != null) {
            point.x = (int) touchEvent.getX();
            point.y = (int) touchEvent.getY();
            if (mapView != null) {
                final ScreenPoint screenPoint = new ScreenPoint(point.x, point.y);
                targetPoint = mapView.getMapWindow().screenToWorld(screenPoint);
            }
            if (targetPoint != null) {
                return new LatLng(targetPoint.getLatitude(), targetPoint.getLongitude());
            }
        }
        return null;
    }

    private static Long incrementTrackTick(Long tick) throws Exception {
        return tick + 1;
    }

    private void drawTrackStep(int totalCoords, Polyline[] segments, OrderTrack orderTrack, Long tick) throws Exception {
        // Same indexing as drawAnimatedRouteStep: the tick counts back from the last segment to
        // segments[0] on departureRouteLayer.
        drawTrackPolyline(segments[totalCoords - tick.intValue()], orderTrack.getLineWidth(), orderTrack.getLineColor());
    }

    private static boolean isTrackStepReached(int totalCoords, Long tick) throws Exception {
        return tick >= totalCoords;
    }

    /**
     * Replaces the segment pieces with a redraw: the layer is cleared and drawTrack starts a new
     * chain. The departure track therefore keeps animating until cancelTrackStepTimer stops it.
     */
    private void finishTrackAnimation(OrderTrack orderTrack, Long tick) throws Exception {
        assignedTrack = orderTrack;
        clearTrackLayer();
        GeoPoint2[] routeTrack = getRouteTrack(orderTrack);

        if (routeTrack == null || routeTrack.length == 0) {
            setBalancedTrack(orderTrack);
        }
        drawTrack(orderTrack);
    }

    private void drawTrackPolyline(Polyline polyline, float lineWidth, int color) {
        if (mapView == null || polyline == null) {
            return;
        }

        PolylineMapObject temp = departureRouteLayer.addPolyline(polyline);
        temp.setStrokeColor(color);
        temp.setStrokeWidth(lineWidth);
    }

    private void drawTrack(OrderTrack orderTrack) {
        // Same segment split as loadRouteSegments, over getRouteTrack's points; the chain is
        // stored in crewsDisposable. canUpdateRoute is cleared up front so handleTrackUpdate does
        // not restart mid-animation.
        GeoPoint2[] pointCopy = getRouteTrack(orderTrack);
        if (pointCopy != null && pointCopy.length > 0) {
            if (mapView != null) {
                canUpdateRoute = false;

                final int totalCoords = pointCopy.length;
                int step = 1;
                if (totalCoords > 100) {
                    step = Math.max(1, totalCoords / 100);
                }
                int numSegments = totalCoords * step;
                Polyline[] segments = new Polyline[numSegments];
                for (int i = 0; i < totalCoords; i += step) {
                    GeoPoint2[] trackPointsCopy = Arrays.copyOfRange(pointCopy, i, i + step + 1);
                    if (trackPointsCopy.length > 0) {
                        List<Point> pointList = new ArrayList<>(trackPointsCopy.length);
                        for (GeoPoint2 o : trackPointsCopy) {
                            if (o != null) {
                                pointList.add(new Point(o.getLatitude(), o.getLongitude()));
                            }
                        }
                        if (!pointList.isEmpty()) {
                            segments[i] = new Polyline(pointList);
                        }
                    }
                }

                if (numSegments > 0) {
                    // calculateZoomLevel with false sets the tick period, passed with
                    // TimeUnit.MILLISECONDS. After the last segment and a 1000 ms value,
                    // finishTrackAnimation runs and starts the next round.
                    final long fastForwardTimeInMillis = calculateZoomLevel(pointCopy.length, false);
                    crewsDisposable = f_2.T(fastForwardTimeInMillis, TimeUnit.MILLISECONDS)
                            .t0(totalCoords)
                            .V(tick -> incrementTrackTick(tick))
                            .b0()
                            .X(AndroidSchedulers.mainThread())
                            .w(tick -> drawTrackStep(totalCoords, segments, orderTrack, tick))
                            .C(tick -> isTrackStepReached(totalCoords, tick))
                            .q(1000L, TimeUnit.MILLISECONDS)
                            .X(AndroidSchedulers.mainThread())
                            .w(tick -> finishTrackAnimation(orderTrack, tick))
                            .m0(tick -> ignoreTick(tick), ErrorReporter.getInstance()::report);
                }
            }
        }
    }

    /**
     * The final tick value is not needed; finishTrackAnimation already acted on it.
     */
    private static void ignoreTick(Long tick) throws Exception {
    }

    private void clearTrackLayer() {
        if (departureRouteLayer != null && departureRouteLayer.isValid()) departureRouteLayer.clear();
    }

    private void cancelTrackStepTimer() {
        // Calls e on the track chain and drops it, then sets canUpdateRoute to true so
        // handleTrackUpdate can start again.
        if (crewsDisposable != null) {
            crewsDisposable.e();
            crewsDisposable = null;
        }

        canUpdateRoute = true;
    }

    private void drawRouteBack(OrderTrack orderTrack) {
        // Drawn once under the animated track, in getAnimTrackBackgroundColor at the track's
        // width; routeBackDrawn blocks repeats until clearRouteBack.
        if (mapView != null && !routeBackDrawn) {
            GeoPoint2[] pointCopy = getRouteTrack(orderTrack);
            if (pointCopy != null && pointCopy.length > 0) {
                List<Point> pointList = new ArrayList<>(pointCopy.length);
                for (GeoPoint2 point : pointCopy) {
                    if (point != null) {
                        pointList.add(new Point(point.getLatitude(), point.getLongitude()));
                    }
                }
                if (!pointList.isEmpty()) {
                    Polyline polyline = new Polyline(pointList);
                    PolylineMapObject temp = departureRouteBackLayer.addPolyline(polyline);
                    temp.setTurnRadius(0);
                    temp.setStrokeColor(getAnimTrackBackgroundColor());
                    temp.setStrokeWidth(orderTrack.getLineWidth());
                    routeBackDrawn = true;
                }
            }
        }
    }

    private void drawSourceTrack(OrderTrack orderTrack) {
        // Drawn only while routeTrackC is null; setting it to this track blocks redraws until
        // refreshRoutes nulls it.
        if (mapView != null && routeTrackC == null) {
            GeoPoint2[] pointCopy = orderTrack.getPoints();
            if (pointCopy != null && pointCopy.length > 0) {
                if (mapView != null) {
                    List<Point> pointList = new ArrayList<>(pointCopy.length);
                    for (GeoPoint2 point : pointCopy) {
                        if (point != null) pointList.add(new Point(point.getLatitude(), point.getLongitude()));
                    }
                    if (!pointList.isEmpty()) {
                        Polyline polyline = new Polyline(pointList);
                        PolylineMapObject temp = sourceRouteLayer.addPolyline(polyline);
                        temp.setStrokeColor(orderTrack.getLineColor());
                        temp.setStrokeWidth(orderTrack.getLineWidth());
                    }
                }
                routeTrackC = orderTrack;
            }
        }
    }

    private void drawOrderRoute(OrderTrack orderTrack) {
        // Also requires shouldShowRoute. routeTrackA is set even when every point was null, so
        // nothing is drawn until refreshRoutes resets it.
        if (mapView != null && routeTrackA == null && shouldShowRoute()) {
            GeoPoint2[] pointCopy = orderTrack.getPoints();
            if (pointCopy != null && pointCopy.length > 0) {
                if (mapView != null) {
                    List<Point> pointList = new ArrayList<>(pointCopy.length);
                    for (GeoPoint2 point : pointCopy) {
                        if (point != null) {
                            pointList.add(new Point(point.getLatitude(), point.getLongitude()));
                        }
                    }
                    if (!pointList.isEmpty()) {
                        Polyline polyline = new Polyline(pointList);
                        PolylineMapObject temp = orderRouteLayer.addPolyline(polyline);
                        temp.setStrokeColor(orderTrack.getLineColor());
                        temp.setStrokeWidth(orderTrack.getLineWidth());
                    }
                }
                routeTrackA = orderTrack;
            }
        }
    }

    private void refreshRoutes() {
        if (mapView == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        // The order's crews array is compared with the animated order route, or the draft route
        // when there is no order.
        GeoPoint2[] mRoutePoint = order != null ? order.getCrews() : orderManager.getDraftRoute();
        boolean autoAcceptOrder = order != null && order.isAutoAccept();

        OrderTrack track = routeTrackA;
        // The animated order route is cleared when its points changed or are missing, the order
        // auto-accepts, crew locations are usable, the crew type is bus, delivery or partner, busy
        // crews exist, or the screen is pre-screen or order edit.
        if ((track != null && (mRoutePoint == null || mRoutePoint.length == 0 || orderManager.isRouteChanged(track.getPoints(), mRoutePoint) || autoAcceptOrder || canUseCrewsLocation()))
                || CrewTypeManager.getInstance().isBusCrew() || CrewTypeManager.getInstance().isDeliveryCrew() || CrewTypeManager.getInstance().isPartnerCrew()
                || (order != null && order.getBusyCrews() != null && order.getBusyCrews().length > 0)
                || markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS || markersDisplayingType == MapScreenType.ORDER_EDIT) {
            cancelTrackTimer();
            clearAnimatedRoute();
            clearRouteLayer();
            routeTrackA = null;
            assignedTrack = null;
        }

        GeoPoint2[] sureRoutePoint = order != null ? order.getFreeCrews(false) : null;
        boolean isDriverOffsiteAtArrivalStation = order != null && order.isCompleted();

        OrderTrack track1 = routeTrackB;
        if (track1 != null) {
            // The release route is cleared when free crews are missing or changed, or when the
            // order is completed.
            if (sureRoutePoint == null || sureRoutePoint.length == 0 || isDriverOffsiteAtArrivalStation || orderManager.isRouteChanged(track1.getPoints(), sureRoutePoint)) {
                clearReleaseRoute();
                routeTrackB = null;
            }
        }

        GeoPoint2[] sureRoutePoint1 = order != null ? order.getBusyCrews() : null;

        OrderTrack track2 = routeTrackC;
        if (track2 != null) {
            // The source route is cleared when busy crews are missing or changed; on order edit
            // and chat it is cleared even when nothing changed.
            if (sureRoutePoint1 == null || sureRoutePoint1.length == 0 || orderManager.isRouteChanged(track2.getPoints(), sureRoutePoint1)) {
                clearSourceRoute();
                routeTrackC = null;
            } else if (markersDisplayingType == MapScreenType.ORDER_EDIT || markersDisplayingType == MapScreenType.CHAT) {
                clearSourceRoute();
                routeTrackC = null;
            }
        }

        // With the driver location hidden, or an order without busy crews, the departure track,
        // its timer and its background are all removed.
        if (!OrderManager.getInstance().isDriverLocationVisible() || (order != null && (order.getBusyCrews() == null || order.getBusyCrews().length == 0))) {
            clearTrackLayer();
            cancelTrackStepTimer();
            clearRouteBack();
        } else {
            OrderTrack track3 = assignedTrack;
            // Otherwise they are cleared only when the combined track from getCombinedTrack no
            // longer matches the drawn one.
            if (track3 != null && orderManager.isRouteChanged(track3.getPoints(), getCombinedTrack(order))) {
                clearRouteBack();
                clearTrackLayer();
                cancelTrackStepTimer();
                assignedTrack = null;
            }
        }
    }

    private void onMarkerAnimationUpdate(AnimationStep toPoint, MarkerData freshMarker, PlacemarkMapObject placemark, ValueAnimator animation) {
        // Writes each animated position into toPoint, the leg's start step, and stores it as the
        // marker's current step. A cancelled leg then resumes from where the marker stopped, not
        // from where it began.
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng animatedPosition = (LatLng) animation.getAnimatedValue();
            if (animatedPosition != null) {
                if (toPoint != null)
                    toPoint.setPosition(animatedPosition);
                if (freshMarker != null)
                    freshMarker.setCurrentStep(toPoint);
                setAddressCoordinates(animatedPosition.latitude, animatedPosition.longitude);
                setMarkerPosition(placemark, new Point(animatedPosition.latitude, animatedPosition.longitude));
            }
        }
    }

    protected float getMarkerOpacity(MarkerData markerData) {
        // Full opacity unless isNotMatchingCrewGroup holds. In that case the ordered crew is
        // dimmed to 0.35 only while the price is retryable, and other markers stay at 1.0 only
        // when they are order addresses or selected.
        if (!isNotMatchingCrewGroup()) return 1.0f;

        if (isOrderedCrewState() && isOrderCrew(markerData.getId())) {
            return OrderManager.getInstance().isPriceRetryable()
                    ? 0.35f
                    : 1.0f;
        }

        return isOrderAddressId(markerData.getId()) || markerData.isSelected()
                ? 1.0f
                : 0.35f;
    }

    private void registerPlacemark(PlacemarkMapObject placemark, MarkerData markerData) {
        // The map is created again if it is missing, so registering never fails because of a null
        // map.
        if (placemark == null) {
            return;
        }
        if (placemarkTargets == null) {
            placemarkTargets = new HashMap<>();
        }
        placemarkTargets.put(placemark, markerData);
    }

    @Override
    public void moveCamera(GeoPoint2 pin, boolean isManualMove) {
        // Calls arriving while another animated move holds canAnimate are dropped, not queued.
        if (!canAnimate) return;
        if (mapView != null) {
            if (pin != null && pin.isValid()) {
                // On the create order screen, a manual move is animated only while the map is
                // visible.
                if (displayType == DisplayType.CREATE_ORDER) isManualMove &= mapVisible;

                canAnimate = false;

                Point target;
                // Pin correction moves the target south, so the pin lands on the point. It is
                // skipped on the ripple screen and the departure with available crews screen,
                // where the camera centres on the point itself.
                if (shouldUseCoordinatesCorrection && !(markersDisplayingType == MapScreenType.RIPPLE_ANIMATION || markersDisplayingType == MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
                    pin = offsetPointByPin(pin, mapView.getMap().getCameraPosition().getZoom(),false);
                    target = new Point(pin.getLatitude(), pin.getLongitude());
                } else {
                    target = new Point(pin.getLatitude(), pin.getLongitude());
                }

                CameraPosition cameraPosition = new CameraPosition(
                        target,
                        mapView.getMap().getCameraPosition().getZoom(),
                        0,
                        0
                );
                // Manual moves animate over 0.75 s and unlock canAnimate in onCameraSettled; other
                // moves jump and unlock at once.
                if (isManualMove) {
                    Animation animation = new Animation(Animation.Type.SMOOTH, 0.75f);
                    mapView.getMap().move(
                            cameraPosition,
                            animation,
                            settled -> onCameraSettled(settled)
                    );
                } else {
                    mapView.getMap().move(cameraPosition);
                    canAnimate = true;
                }
            }
        }
    }

    private void onCameraSettled(boolean settled) {
        canAnimate = true;
    }

    @Override
    public void moveCameraWithZoom(GeoPoint2 position, boolean isMovedUp) {
        if (mapView != null) {
            // Moving up uses the default zoom; otherwise the current zoom is kept. Nothing happens
            // at zoom 13 or below.
            float finalZoom = isMovedUp ? MapSettings.getInstance().getDefaultZoom() : mapView.getMap().getCameraPosition().getZoom();

            if (finalZoom > 13) {
                suppressUpdates = true;
                zoomToPoint(position, finalZoom);
            }
        }
    }

    private void zoomToPoint(GeoPoint2 point, float zoom) {
        final Point cameraPoint = new Point(point.getLatitude(), point.getLongitude());
        cameraTargetPoint = cameraPoint;
        final CameraPosition cameraPosition = new CameraPosition(cameraPoint, zoom, 0, 0);
        if (mapView != null) {
            // A 2 s linear move; cameraTargetPoint is recorded so refreshMapState can return here.
            mapView.getMap().move(cameraPosition, linearMoveAnimation, finished -> onZoomToPointFinished(zoom, point, finished));
        }
    }

    private void onZoomToPointFinished(float zoom, GeoPoint2 point, boolean finished) {
        if (finished) {
            // On the ripple single-address screen, each finished move starts another one 0.04
            // lower while the zoom is above 13. Example: 15 takes about 50 further moves to reach
            // 13, and then suppressUpdates is cleared.
            if (zoom > 13 && isRippleSingleAddress()) zoomToPoint(point, zoom - 0.04f);
            else suppressUpdates = false;
        }
    }

    @Override
    public void updateCrewPositions() {
        if (mapView != null) {
            final Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                final AddressData address = order.getFirstRoutePoint();
                if (address != null && address.hasCoordinates()) {
                    lastDeparturePosition = new GeoPoint2(address.getLatitude(), address.getLongitude());
                    // The final pulse radius is the ground distance of a 380-pixel span at the
                    // current zoom, so the pulse looks the same size on screen at any zoom.
                    final float distance = getScreenWidthInMeters();
                    // The center and the circle geometry are taken once and reused until
                    // restartAnimations clears them, so a changed departure address is not followed
                    // before then. Each call adds another circle.
                    if (circleCenterPoint == null) {
                        circleCenterPoint = new Point(address.getLatitude(), address.getLongitude());
                    }
                    if (pulseCircle == null) {
                        pulseCircle = new Circle(circleCenterPoint, 0);
                    }
                    // Each circle starts with radius 0 and a translucent fill, and is added to
                    // pulseCircles so restartAnimations can remove it.
                    CircleMapObject circleMarker = circleLayer.addCircle(pulseCircle, 0, 0, accentTranslucentColor);
                    if (circleMarker.isValid()) pulseCircles.add(circleMarker);
                    // The radius and color animations run at the same time; the color animation's
                    // end removes the circle.
                    animatePulseRadius(circleCenterPoint, circleMarker, distance, 0);
                    animatePulseCircle(circleMarker);
                }
            }
        }
    }

    /**
     * Called when each fit step finishes. It continues the loop only while isSameRouteSegment
     * holds and the zoom can still move in zoomDirection. Zooming in steps +0.025 and zooming out
     * -0.025 from signZoom; for example, 14.0 becomes 14.025. Otherwise the loop stops and clears
     * suppressUpdates.
     */
    private void onZoomAnimationStep(final float signZoom, final float maxZoomLevel, final float minZoomLevel, LatLng north, LatLng south, LatLng east, LatLng west, boolean finished) {
        if (finished) {
            boolean isSameSegment = isSameRouteSegment();

            if (isSameSegment) {
                if ((zoomDirection == -1 && currentZoom < maxZoomLevel) ||
                        (zoomDirection == 1 && currentZoom > minZoomLevel)) {
                    final float newZoom;
                    if (zoomDirection == -1 && currentZoom < maxZoomLevel) {
                        newZoom = signZoom + 0.025f;
                    } else {
                        newZoom = signZoom - 0.025f;
                    }
                    if ((zoomDirection == -1 && currentZoom != maxZoomLevel) ||
                            (zoomDirection == 1 && currentZoom != minZoomLevel)) {
                        currentZoom = newZoom;
                        // Each step centres on lastCenter shifted by updateFocusPoint and measures
                        // the route again, so the direction can change or reach 0. A 0 direction
                        // ends the loop at the next call.
                        if (lastCenter != null) {
                            GeoPoint2 point = new GeoPoint2(lastCenter.latitude, lastCenter.longitude);
                            updateFocusPoint(point);
                            int newZoomDirection = calculateRouteFitZoom(north, south, east, west);
                            zoomDirection = newZoomDirection;
                            animateRouteFitZoom(point, north, south, east, west, newZoom);

                            // On the ripple screen, the whole-number zoom is tracked in
                            // lastMarkersCount. Dropping from above 14 to 14 or below sets
                            // pendingFit and calls updateByMarkersType, so markers are rebuilt at
                            // the zoom where their visibility changes.
                            if (markersDisplayingType == MapScreenType.RIPPLE_ANIMATION && mapView != null) {
                                int value = (int) mapView.getMap().getCameraPosition().getZoom();
                                if (value <= 14 && lastMarkersCount > 14) {
                                    pendingFit = true;
                                    updateByMarkersType();
                                }
                                lastMarkersCount = value;
                            }
                        } else {
                            suppressUpdates = false;
                        }
                    } else {
                        suppressUpdates = false;
                        // At the end of the loop the real camera zoom replaces currentZoom.
                        // Crossing 14 relative to the zoom saved in fitBounds asks for a marker
                        // refresh.
                        currentZoom = mapView.getMap().getCameraPosition().getZoom();

                        if (isZoomCrossing14()) {
                            pendingFit = true;
                            updateByMarkersType();
                        }
                    }
                } else {
                    suppressUpdates = false;
                }
            } else {
                suppressUpdates = false;
                currentZoom = mapView.getMap().getCameraPosition().getZoom();
                if (isZoomCrossing14()) {
                    pendingFit = true;
                    updateByMarkersType();
                }
            }
        }
    }

    private Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject placemark, AnimationStep currentPoint, AnimationStep nextPoint, long markerAnimationDuration, ValueAnimator valueAnimator, MarkerData freshMarker, Queue<AnimationStep> markerPointsQueue) {
        // Links each leg to the next. Start records the time and clears the leftover. Cancel only
        // sets a flag, because end runs after a cancel too and handles both outcomes.
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The flag is cleared at each start, so a flag from an earlier leg does not make
                // this one look cancelled.
                freshMarker.setAnimationCanceled(false);
                if (freshMarker.getId() == 82) {
                    ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation start");
                }
                currentPoint.setStartTime(System.currentTimeMillis());
                currentPoint.setRemainingTime(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (freshMarker.isAnimationCanceled()) {
                    if (freshMarker.getId() == 82) {
                        ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    // onAnimationEnd also runs after a cancel, so cancels are handled here. The
                    // time since start is taken off the planned duration, and the step is stored
                    // as current so it can resume. Example: a 3000 ms step cancelled after 1200 ms
                    // leaves 1800 ms. The next animateMarkerMove picks that up through
                    // getRemainingTime.
                    long lastTick = System.currentTimeMillis() - currentPoint.getStartTime();
                    currentPoint.setRemainingTime(Math.max(markerAnimationDuration - lastTick, 0));
                    freshMarker.setCurrentStep(currentPoint);
                } else {
                    if (freshMarker.getId() == 82) {
                        ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // After a normal end, the current step is cleared and the next leg starts from
                    // the queue. If the queue is empty, the step reached is kept as the current
                    // step.
                    if (!markerPointsQueue.isEmpty()) {
                        freshMarker.setCurrentStep(null);
                        animateMarkerMove(placemark);
                    } else {
                        freshMarker.setCurrentStep(nextPoint);
                    }
                }

                // The animator is removed from the shared list whether it ended or was cancelled.
                if (valueAnimator != null) {
                    animators.remove(valueAnimator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                freshMarker.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }
}
