/*
 * Runs an osmdroid map screen that shows crew and address markers, route tracks, pulse circles
 * around the departure point, and its own pinch and double-tap zoom. initMapView waits 500 ms
 * before calling setupMapView, which inflates the MapView, adds four base overlays, sets tiles and
 * zoom limits, and installs listeners. Until then, mapView is null and every guarded method does
 * nothing. showMarkers is the main data path: it removes stale overlays, refreshes tracks, then
 * adds or updates markers and chains each marker's moves through its animation queue. The overlays
 * and their data are linked through markerMap, and the inherited flags canAnimate, suppressUpdates
 * and canUpdateMarkers stop camera moves, zoom loops and track animations from overlapping.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import ad.d_2;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.views.overlay.Overlay;
import ad.j_2;

import app.address3.AddressData;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import route.AnimationStep;

import com.google.android.gms.maps.model.LatLng;

import config.AppConfig;

import app.crew.CrewTypeManager;

import debug.DebugFlags;

import geo.DegreeConverter;

import app.util.ArrayUtils;
import app.util.DisplayUtils;
import app.util.GeoUtils;
import app.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import mapmodel.GeoPoint2;
import mapmodel.MapScreenType;
import mapmodel.MarkerData;
import mapmodel.OrderTrack;

import mapsettings.MapSettings;

import map.overlays.CrewMarkerFactory;

import app.order2.Order;

import app.order.OrderManager;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.c0_2;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.GestureHandler;

import app.service.ServiceState;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Many fields used here are inherited from BaseMapView, among them canAnimate, suppressUpdates,
 * canUpdateMarkers, routeTrackA/B/C, assignedTrack, the disposables and the display types. The
 * fields at the end of this class hold the pinch, touch, track-redraw and filter state.
 */
public class RouteMapView extends BaseMapView {
    /**
     * Each pulse animation runs for 6000 ms. updatePulseFrame grows the pulse by 2 px on every
     * frame, so the final size depends on the frame rate and not on this duration alone.
     */
    private static final long PULSE_ANIMATION_DURATION = 6000;
    /**
     * Zoom level that isCrossingZoomThreshold compares the previous and current zoom against.
     * Crossing it in either direction makes finishZoomStep call updateByMarkersType.
     */
    private static final float ZOOM_LIMIT = 14.0f;
    /**
     * Zoom level when a double tap starts. stepZoomAnimation stops once the zoom reaches 1.125
     * times this value, so a double tap at zoom 14 can climb to 15.75 at most.
     */
    private double previousZoom;
    /**
     * Center of the last track list passed to fitBounds. It is null when GeoUtils.getCenter gives
     * null, and the fit and recenter code then skips centering.
     */
    private LatLng routeCenter;
    /**
     * Receives the touch events that dispatchTouchEvent routes away from the map while two or more
     * fingers are down.
     */
    private GestureHandler pinchHandler;
    protected MapView mapView;
    /**
     * Zoom and scroll listener added in setupMapListener and removed again in releaseMapResources.
     */
    private uc.a_2 mapTouchListener;
    /**
     * Zoom goal shared by two loops: the follow runnable started by moveCameraWithZoom, and the
     * stepped route fit in fitBoundsAnimated and centerAndZoomToRoute. Whichever runs last
     * overwrites it.
     */
    private double targetZoom;
    /**
     * Overlay drawn for routeTrackA. The two are set together in drawRouteTrack and cleared
     * together when the route is dropped.
     */
    private j_2 routeTrackOverlay;
    /**
     * Overlay for routeTrackB, drawn by drawAlternateTrack at overlay index 3.
     */
    private j_2 alternateTrackOverlay;
    /**
     * Overlay for routeTrackC, drawn by drawPlannedTrack for tracks that are not balanced.
     */
    private j_2 plannedTrackOverlay;
    /**
     * Background line under the animated planned track. It is built only once until
     * removeAnimTrack sets it back to null.
     */
    private j_2 animTrackOverlay;
    /**
     * When true, fitBounds and the fitBoundsAnimated loop stop moving or zooming the camera.
     * setUserInteracted sets it.
     */
    private boolean userInteracted2;
    /**
     * Distance in meters measured once by getScreenWidthInMeters, the first time
     * updateCrewPositions runs with a departure point. A result of 0 makes the next call measure
     * again.
     */
    private int screenWidthMeters;
    /**
     * Subscription that drives the double-tap zoom steps. It is disposed by startDoubleTapZoom
     * before a new tap, by cancelAnimations, and by stepZoomAnimation when it finishes.
     */
    private s8.b_2 zoomDisposable;
    /**
     * Handler and runnable of the follow loop from startFollowingPosition. onMapStopped clears
     * both so the loop stops being posted.
     */
    private Handler uiHandler;
    private Runnable followRunnable;
    /**
     * Geographic anchor of the current pinch, taken on its first step. Later steps reuse it so the
     * zoom pivots around one fixed point. resetPinchState clears it.
     */
    private LatLng lastPinPoint;
    /**
     * Running zoom level during a pinch, built by adding each step's delta.
     * isCrossingZoomThreshold also overwrites it with the map's zoom.
     */
    private float currentZoom2;
    /**
     * Pulse overlays whose animations are still running. The copy-on-write list lets
     * restartAnimations iterate over it while animator callbacks remove entries, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PulseOverlay> pulseOverlays = new CopyOnWriteArrayList<>();
    /**
     * Track pieces added one by one by addSecondaryTrackStep for the animated planned track.
     * clearSecondaryTracks removes them from the map.
     */
    private final List<j_2> secondaryTrackOverlays = new ArrayList<>();
    /**
     * Track pieces added by addTrackStep while the route track is drawn step by step.
     * clearAnimatedTracks removes them.
     */
    private final List<j_2> animatedTrackOverlays = new ArrayList<>();
    /**
     * Maps each marker overlay on the map to the MarkerData it was built from. Entries are added
     * in showMarkers and dropped in removeStaleMarkers and removeAllMarkers. The lookup, animation
     * and filter code all read the data from here. The initial capacity comes from AppConfig.
     */
    private final HashMap<d_2, MarkerData> markerMap = new HashMap<>(AppConfig.getInstance().getMarkersCapacity());

    /**
     * Only the tile cache is configured here. The MapView itself is created later, in
     * setupMapView.
     */
    public RouteMapView(Context context) {
        super(context);
        // Runs before the layout is inflated, so the cache settings and directory are in place
        // before the MapView first loads tiles.
        initTileCache();
    }

    /**
     * The order of the calls matters. The four base overlays must exist before any marker or track
     * is inserted, because showMarkers inserts at index 2 and drawAlternateTrack at index 3, and
     * List.add with an index past the size throws. The listener hears onMapInitialized only after
     * everything else is set up.
     */
    private void setupMapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        this.mapView = (MapView) findViewById(R.id.osm_map_view);
        this.mapView.setMultiTouchControls(true);
        this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Adds four ed.a_2 overlays first, which makes overlay indices 0 to 3 valid for later
        // inserts.
        addMapOverlays();
        centerOnPosition();
        // Sets the tile source and tile cache before applyZoomLimits sets the first zoom.
        setDataSource(this.mapView);
        applyZoomLimits();
        setupMapListener();
        initPinchDetector();
        initDoubleTapDetector();
        // onContentReady and the base initMapView run only after the detectors exist, so touch
        // handling is ready by the time the listener is told.
        onContentReady();
        super.initMapView();
        if (this.listener != null) {
            this.listener.onMapInitialized();
        }
    }

    /**
     * Does nothing when no initial position was given or the map is missing. The camera then keeps
     * osmdroid's default center until applyZoomLimits sets the zoom.
     */
    private void centerOnPosition() {
        if (this.mapInitialPosition != null && this.mapView != null) {
            GeoPoint center = new GeoPoint(this.mapInitialPosition.getLatitude(), this.mapInitialPosition.getLongitude());
            this.mapView.getController().setCenter(center);
        }
    }

    /**
     * Sets up the shared tile configuration from tc.a_2.a() with a fixed client string and two
     * values of 500. It then points the cache at the folder from getOsmdroidCacheDir, and leaves
     * the default when that gives null.
     */
    private void initTileCache() {
        tc.a_2.a().o("com.example.mapclient");
        tc.a_2.a().h(500);
        tc.a_2.a().e(500);
        // A null directory leaves whatever location the shared configuration already has.
        File cacheDir = getOsmdroidCacheDir();
        if (cacheDir != null) {
            tc.a_2.a().q(cacheDir);
        }
    }

    /**
     * On API 29 and above, uses an "osmdroid" folder in the app cache directory and creates it
     * when missing. It returns null if mkdir fails. Lower API levels get the directory the shared
     * configuration already reports.
     */
    private File getOsmdroidCacheDir() {
        if (Build.VERSION.SDK_INT >= 29) {
            File osmdroidCacheDir = new File(getContext().getCacheDir(), "osmdroid");
            // Returns an existing folder without calling mkdir, so exists is true either when the
            // folder was there or when it was just created.
            boolean exists = osmdroidCacheDir.exists() ? true : osmdroidCacheDir.mkdir();
            if (exists) {
                return osmdroidCacheDir;
            }
            return null;
        }
        // On older API levels, the location comes from the shared configuration unchanged.
        return tc.a_2.a().x();
    }

    /**
     * Adds the four base overlays as the first entries of the overlay list. Marker and track
     * inserts at fixed indices rely on them being present.
     */
    private void addMapOverlays() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            List<Overlay> mapOverlays = mapView.getOverlays();
            if (mapOverlays != null) {
                // Four separate instances of the same overlay type are added. Their count, not
                // their content, is what the fixed insert indices depend on.
                mapOverlays.add(new ed.a_2(getContext()));
                mapOverlays.add(new ed.a_2(getContext()));
                mapOverlays.add(new ed.a_2(getContext()));
                mapOverlays.add(new ed.a_2(getContext()));
            }
        }
    }

    /**
     * Reports whether adding f to the current zoom stays inside the allowed range. That range
     * comes from MapSettings when zoom is limited, and from the MapView's own bounds otherwise.
     * For example, zoom 17.8 with f = 0.6 and a max of 18 gives 18.4, so the pinch step is
     * refused.
     */
    private boolean canZoomBy(float f) {
        MapView mapView = this.mapView;
        if (mapView == null) {
            return false;
        }
        // Both ends of the range are inclusive, so reaching exactly the min or max zoom is
        // allowed.
        if (MapSettings.getInstance().isZoomLimited()) {
            float minZoom = MapSettings.getInstance().getMinZoom();
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            float currentZoomLevel = ((float) this.mapView.getZoomLevelDouble()) + f;
            return currentZoomLevel >= minZoom && currentZoomLevel <= maxZoom;
        }
        // Unlimited mode uses the bounds that applyZoomLimits set on the MapView, which are 4 and
        // 21 unless the settings changed them.
        float minZoom2 = (float) mapView.getMinZoomLevel();
        float maxZoom2 = (float) this.mapView.getMaxZoomLevel();
        float currentZoomLevel2 = ((float) this.mapView.getZoomLevelDouble()) + f;
        return currentZoomLevel2 >= minZoom2 && currentZoomLevel2 <= maxZoom2;
    }

    /**
     * Pushes the tapped marker's data to crewSubject and returns false. The same MarkerData
     * instance captured at creation is sent, even if markerMap later holds different data for the
     * overlay.
     */
    private boolean onMarkerTap(MarkerData markerData, d_2 markerOverlay, MapView mapView) {
        this.crewSubject.c(markerData);
        return false;
    }

    /**
     * The listener only reacts to zoom events, through b(). The scroll callback a() returns false
     * and does nothing. Nothing is registered if the map is not yet created.
     */
    protected void setupMapListener() {
        this.mapTouchListener = new uc.a_2() {
            // Scroll events are ignored, so panning alone does not publish a pin position from
            // here.
            @Override
            public boolean a(uc.c_2 scrollEvent) {
                return false;
            }

            // On every zoom event, publishes the geographic point under the pin. Publishing
            // happens only in order mode, and only when ServiceState accepts the point as inside
            // the service area. Each published point carries the time of the request in
            // geocodingRequestTime, so later results can be matched to it.
            @Override
            public boolean b(uc.b_2 zoomEvent) {
                if (RouteMapView.this.mapView != null) {
                    GeoPoint2 pos = new GeoPoint2();
                    pos.setLatitude(RouteMapView.this.mapView.getMapCenter().getLatitude());
                    pos.setLongitude(RouteMapView.this.mapView.getMapCenter().getLongitude());
                    // With screenMode true, offsetForPin moves the point north, converting the map
                    // center into the spot under the pin view near the top.
                    if (RouteMapView.this.shouldUseCoordinatesCorrection) {
                        pos = RouteMapView.this.offsetForPin(pos, RouteMapView.this.mapView.getZoomLevelDouble(), true);
                    }
                    // A null result from offsetForPin would skip publishing. The plain center is
                    // never null here.
                    if (RouteMapView.this.isInOrderMode() && pos != null) {
                        LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                        // Points outside the service area are dropped silently, and
                        // geocodingRequestTime keeps its previous value.
                        if (ServiceState.getInstance().isInServiceArea(latLng)) {
                            RouteMapView.this.geocodingRequestTime = System.currentTimeMillis();
                            pos.setTimestamp(RouteMapView.this.geocodingRequestTime);
                            RouteMapView.this.pinPositionSubject.c(pos);
                        }
                    }
                }
                return false;
            }
        };
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.addMapListener(this.mapTouchListener);
        }
    }

    /**
     * Sets min and max zoom first, then the default zoom, so the default is already inside the new
     * bounds when it is applied.
     */
    protected void applyZoomLimits() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            this.mapView.setMaxZoomLevel(getMaxZoomLevel());
            // The default zoom is applied on every call, which resets any zoom the user had.
            this.mapView.getController().setZoom(MapSettings.getInstance().getDefaultZoom());
        }
    }

    /**
     * Lower zoom bound: the MapSettings minimum when zoom is limited, else a fixed 4.
     */
    private double getMinZoomLevel() {
        if (MapSettings.getInstance().isZoomLimited()) {
            return MapSettings.getInstance().getMinZoom();
        }
        return 4.0d;
    }

    /**
     * Upper zoom bound: the MapSettings maximum when zoom is limited, else a fixed 21.
     */
    private double getMaxZoomLevel() {
        if (MapSettings.getInstance().isZoomLimited()) {
            return MapSettings.getInstance().getMaxZoom();
        }
        return 21.0d;
    }

    /**
     * Does nothing while canAnimate is false, which is during a double-tap zoom and for 750 ms
     * after updatePinPosition. It also does nothing for a null or invalid position. Otherwise it
     * either animates or jumps to the position, shifted for the pin view when correction applies.
     */
    @Override
    public void moveCamera(GeoPoint2 position, boolean animateMovement) {
        if (this.canAnimate && this.mapView != null && position != null && position.isValid()) {
            // On the create-order screen, an animation is only allowed while the map is visible. A
            // hidden map jumps instead.
            if (this.displayType == BaseMapView.DisplayType.CREATE_ORDER) {
                animateMovement &= this.mapVisible;
            }
            GeoPoint gp;
            // The ripple animation and departure-with-crews screens center the marker itself, so
            // the pin shift is skipped there.
            if (this.shouldUseCoordinatesCorrection && this.markersDisplayingType != MapScreenType.RIPPLE_ANIMATION && this.markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                GeoPoint2 correctedPos = offsetForPin(position, this.mapView.getZoomLevelDouble(), false);
                gp = new GeoPoint(correctedPos.getLatitude(), correctedPos.getLongitude());
            } else {
                gp = new GeoPoint(position.getLatitude(), position.getLongitude());
            }
            IMapController controller = this.mapView.getController();
            if (animateMovement) {
                controller.animateTo(gp);
            } else {
                controller.setCenter(gp);
            }
        }
    }

    /**
     * Picks the zoom goal: the default zoom when zoom is true, else the current zoom. Above 13, it
     * starts the slow follow loop. At 13 or below, it does a plain animated move. Above 13 while
     * an update is already suppressed, it does nothing.
     */
    @Override
    public void moveCameraWithZoom(GeoPoint2 position, boolean zoom) {
        MapView mapView = this.mapView;
        if (mapView != null) {
            // The current zoom is narrowed to float before being stored in the double, so it may
            // lose precision in the last digits.
            this.targetZoom = zoom ? (double) MapSettings.getInstance().getDefaultZoom() : (float) mapView.getZoomLevelDouble();
            // Example: with default zoom 16 and zoom true, targetZoom is 16, and the follow loop
            // starts 2 s later.
            if (this.targetZoom > 13.0d) {
                if (isNotUpdatingOrder()) {
                    this.suppressUpdates = true;
                    startFollowingPosition(position);
                }
            } else {
                moveCamera(position, true);
            }
        }
    }

    /**
     * Always returns the map center shifted to the pin position, whatever the
     * shouldUseCoordinatesCorrection flag says. Returns null before the map exists.
     */
    @Override
    protected GeoPoint2 getPinPosition() {
        if (this.mapView != null) {
            IGeoPoint cameraCenter = this.mapView.getMapCenter();
            GeoPoint2 position = new GeoPoint2(cameraCenter.getLatitude(), cameraCenter.getLongitude());
            return offsetForPin(position, this.mapView.getZoomLevelDouble(), true);
        }
        return null;
    }

    /**
     * Returns the map center, shifted to the pin position only when coordinate correction is on.
     * Returns null before the map exists.
     */
    @Override
    public GeoPoint2 getCurrentPosition() {
        GeoPoint2 currentPos = new GeoPoint2();
        if (this.mapView != null) {
            boolean offset = this.shouldUseCoordinatesCorrection;
            IGeoPoint mapCenter = this.mapView.getMapCenter();
            if (offset) {
                currentPos.setLatitude(mapCenter.getLatitude());
                currentPos.setLongitude(this.mapView.getMapCenter().getLongitude());
                GeoPoint2 position = offsetForPin(currentPos, this.mapView.getZoomLevelDouble(), true);
                return position;
            }
            currentPos.setLatitude(mapCenter.getLatitude());
            currentPos.setLongitude(this.mapView.getMapCenter().getLongitude());
            return currentPos;
        }
        return null;
    }

    /**
     * Returns -1 before the map exists. Callers must treat negative values as "no zoom".
     */
    @Override
    public float getCurrentZoom() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            return (float) mapView.getZoomLevelDouble();
        }
        return -1.0f;
    }

    /**
     * Converts between the map center and the point under the pin view. The pixel distance is half
     * the view height minus the pin's top margin. That distance times c0_2.c(latitude, zoom) gives
     * meters, which are turned into latitude degrees. Example: height 1600 and margin 200 give 600
     * px; with a factor of 2.0 that is 1200 m, truncated to an int before conversion.
     */
    protected GeoPoint2 offsetForPin(GeoPoint2 pos, double zoom, boolean screenMode) {
        double circ = c0_2.c(pos.getLatitude(), zoom);
        int margin = getPinViewTopMarginPx();
        // A margin larger than half the height makes this negative, which flips the direction of
        // the shift.
        int half = (getHeight() / 2) - margin;
        double ld = half * circ;
        double metersOffset = DegreeConverter.metersToDegrees((int) ld, pos.getLatitude());
        GeoPoint2 correctedPos = new GeoPoint2();
        correctedPos.setLongitude(pos.getLongitude());
        // screenMode true adds the offset (center to pin, moving north). false subtracts it (pin
        // target to the center to set). Longitude is never changed.
        correctedPos.setLatitude(pos.getLatitude() - (screenMode ? -metersOffset : metersOffset));
        return correctedPos;
    }

    // Shifts the point so that the pinch focus stays under the fingers while zooming
    protected GeoPoint2 offsetForTouch(GeoPoint2 pos, float zoom) {
        // Returns pos unchanged when there is no touch middle point. Otherwise it shifts pos by
        // the pixel distance from the view center to the touch point, converted at the given zoom.
        Point touchEventMiddlePoint = getTouchEventMiddlePoint();
        if (touchEventMiddlePoint != null) {
            double groundResolution = c0_2.c(pos.getLatitude(), zoom);
            int y = touchEventMiddlePoint.y;
            int x = touchEventMiddlePoint.x;
            int halfHeight = getHeight() / 2;
            int halfWidth = getWidth() / 2;
            // Example: a 1080×1600 view touched at (740, 500) gives 800 - 500 = 300 px north and
            // 540 - 740 = -200 px east. Latitude then drops by 300 px worth of degrees, and
            // longitude drops by 200 px worth.
            double latitudeOffset = DegreeConverter.metersToDegrees((int) ((halfHeight - y) * groundResolution), pos.getLatitude());
            double longitudeOffset = DegreeConverter.metersToDegrees((int) ((halfWidth - x) * groundResolution), pos.getLatitude());
            GeoPoint2 correctedPos = new GeoPoint2();
            // The longitude shift is converted with the same latitude-based metersToDegrees call
            // as the latitude shift.
            correctedPos.setLongitude(pos.getLongitude() + longitudeOffset);
            correctedPos.setLatitude(pos.getLatitude() - latitudeOffset);
            return correctedPos;
        }
        return pos;
    }

    /**
     * Pixel distance between the view center and the center of the area above bottomPadding. This
     * comes to about bottomPadding / 2. Example: height 1600 and bottomPadding 400 give 800 - 600
     * = 200 px.
     */
    protected int getCorrectedRouteCenter() {
        int height = getHeight();
        int firstPadding = height / 2;
        // Integer division truncates each half separately, so odd sizes can be off by one pixel.
        return firstPadding - ((height - this.bottomPadding) / 2);
    }

    /**
     * Measures the ground distance between two points 380 px apart, on the top row of the map,
     * centered on the screen's middle column. Returns 0 before the map exists.
     */
    private float getScreenWidthInMeters() {
        if (this.mapView != null) {
            // The points are placed by screen width, not view width, so a view narrower than the
            // screen measures across its own projection anyway.
            Point left = new Point((DisplayUtils.getScreenWidth() / 2) - 190, 0);
            Point right = new Point((DisplayUtils.getScreenWidth() / 2) + 190, 0);
            Projection proj = this.mapView.getProjection();
            IGeoPoint geoLeft = proj.fromPixels(left.x, left.y);
            IGeoPoint geoRight = proj.fromPixels(right.x, right.y);
            float[] results = new float[1];
            Location.distanceBetween(geoLeft.getLatitude(), geoLeft.getLongitude(), geoRight.getLatitude(), geoRight.getLongitude(), results);
            return results[0];
        }
        return 0.0f;
    }

    /**
     * Projects the last stored touch event's pixel position to a coordinate. Returns null when
     * there is no touch, no map, or no projection result.
     */
    private LatLng getClickPoint() {
        LatLng clickPoint = null;
        if (this.touchEvent != null) {
            Point clickPixel = new Point();
            clickPixel.x = (int) this.touchEvent.getX();
            clickPixel.y = (int) this.touchEvent.getY();
            MapView mapView = this.mapView;
            if (mapView != null) {
                IGeoPoint clickGeo = mapView.getProjection().fromPixels(clickPixel.x, clickPixel.y);
                if (clickGeo != null) {
                    clickPoint = new LatLng(clickGeo.getLatitude(), clickGeo.getLongitude());
                }
            }
        }
        return clickPoint;
    }

    /**
     * Coordinate under the touch middle point of the current gesture. Returns null when there is
     * no such point or no map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point centerPoint = getTouchEventMiddlePoint();
        MapView mapView = this.mapView;
        if (mapView != null && centerPoint != null) {
            IGeoPoint geoPoint = mapView.getProjection().fromPixels(centerPoint.x, centerPoint.y);
            if (geoPoint != null) {
                return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * Moves pos south by getCorrectedRouteCenter pixels at the current zoom. Centering the camera
     * on the result puts the original point in the middle of the area above bottomPadding. This
     * changes the object passed in.
     */
    @Override
    protected void updateFocusPoint(GeoPoint2 pos) {
        int pixels = getCorrectedRouteCenter();
        double metersOffset = pixelsToMeters(pos, pixels);
        pos.setLatitude(pos.getLatitude() - metersOffset);
    }

    /**
     * Despite its name, returns latitude degrees for the given pixel count at the current zoom,
     * through the same factor and conversion as offsetForPin. Returns 0 for no map, a null pos or
     * zero pixels.
     */
    private double pixelsToMeters(GeoPoint2 pos, int pixels) {
        if (this.mapView != null && pos != null && pixels != 0) {
            double groundResolution = c0_2.c(pos.getLatitude(), this.mapView.getZoomLevelDouble());
            double ld = pixels * groundResolution;
            return DegreeConverter.metersToDegrees((int) ld, pos.getLatitude());
        }
        return 0.0d;
    }

    /**
     * Projects a screen pixel to a coordinate after moving it up by the map_road_event_offset
     * dimension. The y value is clamped to 0 so points near the top stay on screen. Returns null
     * before the map exists.
     */
    @Override
    public GeoPoint2 toGeoPoint(double mapX, double mapY) {
        if (this.mapView != null) {
            int offset = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
            // Example: y = 30 with an offset of 48 gives -18, which is clamped to 0, the top row.
            double mapY2 = mapY - offset;
            if (this.mapView != null) {
                IGeoPoint p = this.mapView.getProjection().fromPixels((int) mapX, (int) Math.max(mapY2, 0.0d));
                return new GeoPoint2(p.getLatitude(), p.getLongitude());
            }
        }
        return null;
    }

    /**
     * Centers on the user position, not on the center of the route box, and then zooms to the
     * box's span. A route far to one side of the user can therefore end up partly off screen.
     */
    @Override
    protected void fitPoints(GeoPoint2 userPosition, List<GeoPoint2> routeMarks) {
        if (this.mapView != null) {
            List<GeoPoint> routePoints = new ArrayList<>();
            for (GeoPoint2 point : routeMarks) {
                routePoints.add(point.toOsmGeoPoint());
            }
            BoundingBox bb = BoundingBox.fromGeoPoints(routePoints);
            // Both calls use the controller directly, so the center is set before zoomToSpan works
            // out the zoom.
            this.mapView.getController().setCenter(userPosition.toOsmGeoPoint());
            this.mapView.getController().zoomToSpan(bb.getLatitudeSpan(), bb.getLongitudeSpan());
        }
    }

    /**
     * Syncs marker overlays with the given list. A null list, or canUpdateMarkers being true,
     * first clears every marker and track. Stale overlays are then removed and tracks refreshed.
     * Entries are sorted by time, and each one either updates an existing overlay or gets a new
     * one. OrderTrack entries that are not markers go to drawTrackOfType. The last part only
     * writes counts and ids to the log.
     */
    @Override
    protected void showMarkers(List<MarkerData> availableMarkers, boolean canUpdateMarkers) {
        ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS", "--------------");
        // With canUpdateMarkers true, everything is rebuilt from scratch, so the stale-marker
        // checks below find nothing left to compare.
        if (availableMarkers == null || canUpdateMarkers) {
            removeAllMarkers();
        }
        if (this.mapView != null && availableMarkers != null) {
            StringBuilder added = new StringBuilder();
            StringBuilder updated = new StringBuilder();
            // Stale removal has to run before the lookup loop, or findMarkerOverlay could match an
            // overlay that is about to be removed.
            removeStaleMarkers(availableMarkers);
            refreshTracks();
            // Sorting by the factory's time comparator fixes the order in which new markers get
            // their staggered start delays below. This sorts the caller's list in place.
            Collections.sort(availableMarkers, CrewMarkerFactory.timeComparator());
            Calendar prevStartTime = null;
            int a = 0;
            int u = 0;
            for (MarkerData markerData : availableMarkers) {
                if (markerData != null && markerData.isMarker()) {
                    // A found overlay is updated. A null result creates a new overlay, which is
                    // inserted at index 2, after the first two base overlays.
                    d_2 currentMarkerOverlay = findMarkerOverlay(markerData);
                    // Only markers with positive ids are rescaled. System and address markers keep
                    // the scale they were created with.
                    if (currentMarkerOverlay != null && markerData.getId().intValue() > 0) {
                        currentMarkerOverlay.K(markerScale(markerData));
                    }
                    if (currentMarkerOverlay == null) {
                        d_2 newMarkerOverlay = createMarkerOverlay(markerData);
                        if (newMarkerOverlay != null) {
                            List<Overlay> overlays = this.mapView.getOverlays();
                            if (overlays != null) {
                                // A fixed index puts markers before the two later base overlays
                                // and every track added at index 3 or beyond, which decides the
                                // drawing order.
                                overlays.add(2, newMarkerOverlay);
                            }
                            this.markerMap.put(newMarkerOverlay, markerData);
                            if (markerData.getId().intValue() > 0) {
                                newMarkerOverlay.K(markerScale(markerData));
                            }
                            // The first new marker with an animation step starts at once. Each
                            // later one waits for the gap between its first step time and the
                            // previous new marker's. The delays are measured from now and are not
                            // summed. Steps at t, t+1500 ms and t+2000 ms give delays of 0, 1500
                            // and 500 ms.
                            if (prevStartTime == null) {
                                scheduleMarkerAnimation(newMarkerOverlay, 0L);
                                AnimationStep animStep = markerData.getAnimationQueue().peek();
                                if (animStep != null) {
                                    prevStartTime = animStep.getTime();
                                }
                            } else {
                                // A new marker with an empty queue gets no scheduled animation,
                                // and prevStartTime stays unchanged for the next one.
                                AnimationStep animStep2 = markerData.getAnimationQueue().peek();
                                if (animStep2 != null) {
                                    Calendar startTime = animStep2.getTime();
                                    // A step earlier than the previous one gives a negative gap,
                                    // which is clamped to 0 so the marker starts at once.
                                    scheduleMarkerAnimation(newMarkerOverlay, Math.max(startTime.getTimeInMillis() - prevStartTime.getTimeInMillis(), 0L));
                                    prevStartTime = startTime;
                                }
                            }
                            added.append(newMarkerOverlay.u());
                            added.append(",");
                            a++;
                        }
                    } else {
                        // An existing overlay keeps its stored MarkerData. Only the animation
                        // queue is taken from the new data before the animation is restarted.
                        updateMarkerData(currentMarkerOverlay, markerData);
                        startMarkerAnimation(currentMarkerOverlay);
                        updated.append(currentMarkerOverlay.u());
                        updated.append(",");
                        u++;
                    }
                } else if (markerData != null && !markerData.isMarker() && (markerData instanceof OrderTrack)) {
                    drawTrackOfType((OrderTrack) markerData);
                }
            }
            ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS", String.format(Locale.US, "Markers added (%1$d): %2$s", Integer.valueOf(a), OverlayIdLogger.trimTrailingComma(added.toString())));
            ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS", String.format(Locale.US, "Markers updated (%1$d): %2$s", Integer.valueOf(u), OverlayIdLogger.trimTrailingComma(updated.toString())));
            if (this.mapView.getOverlays() != null) {
                ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS", String.format(Locale.US, "Overlay list size %1$d elements", Integer.valueOf(this.mapView.getOverlays().size())));
            }
            String overlaysList = OverlayIdLogger.describeOverlays(this.mapView);
            ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS", String.format(Locale.US, "Markers in overlay list (%1$d): %2$s", Integer.valueOf(OverlayIdLogger.validIdCount), overlaysList));
        }
    }

    /**
     * Collects marker overlays that no longer match the list, then removes them from the map and
     * from markerMap. Overlays with an empty id are never touched. A non-numeric id is reported
     * and the overlay is kept. Within the switch, break means remove and continue means keep.
     */
    private void removeStaleMarkers(List<MarkerData> availableMarkers) {
        List<d_2> toRemove = new ArrayList<>();
        StringBuilder removedList = new StringBuilder();
        if (availableMarkers != null) {
            MapView mapView = this.mapView;
            if (mapView != null && mapView.getOverlays() != null) {
                // Iterates a read-only view of the overlay list. Removals are collected first and
                // applied after the loop.
                for (Overlay mapOverlay : Collections.unmodifiableList(this.mapView.getOverlays())) {
                    if (mapOverlay instanceof d_2) {
                        d_2 markerOverlay = (d_2) mapOverlay;
                        // An empty id marks an overlay that was not made from MarkerData, such as
                        // the base overlays, and these are skipped.
                        if (TextUtils.isEmpty(markerOverlay.u())) {
                            continue;
                        }
                        try {
                            int id = Integer.parseInt(markerOverlay.u());
                            // A positive id stays only if the list still holds the same marker, as
                            // decided by isSameMarkerAt, and its filtered state matches
                            // markersFiltered. Otherwise it falls through to removal. Non-positive
                            // ids go on to the checks below.
                            if (id <= 0 || isSameMarkerAt(availableMarkers, id, markerOverlay, this.markerMap.get(markerOverlay))) {
                                if (id > 0) {
                                    boolean isMarkerFiltered = isFilteredMarker(this.markerMap.get(markerOverlay));
                                    if (this.markersFiltered == isMarkerFiltered) {
                                        continue;
                                    }
                                } else {
                                    // Id 0 is kept unconditionally. Only negative ids reach the
                                    // switch.
                                    if (id >= 0) {
                                        continue;
                                    }
                                    // The old data comes from markerMap and the new data from the
                                    // list, matched by id. Either may be null, and the helpers
                                    // below treat null as a mismatch where needed.
                                    MarkerData oldMarkerData = this.markerMap.get(markerOverlay);
                                    MarkerData newMarkerData = findMarkerById(id, availableMarkers);
                                    switch (id) {
                                        // Id -105: a pending promo update flag is cleared and
                                        // forces removal. Otherwise the marker is removed once its
                                        // stored start-to-finish window no longer contains the
                                        // present. In all other cases it is kept.
                                        case -105:
                                            if (DebugFlags.getInstance().isPromoUpdatePending()) {
                                                DebugFlags.getInstance().setPromoUpdatePending(false);
                                                break;
                                            }
                                            // With no stored data, the date check is skipped and
                                            // the -105 marker is kept.
                                            if (oldMarkerData != null && !isWithinDates(oldMarkerData.getStartTime(), oldMarkerData.getFinishTime())) {
                                                break;
                                            }
                                            continue;
                                        // Id -103 is removed on any screen outside the five listed
                                        // types. On those screens it is removed if it moved or if
                                        // its filtered state changed.
                                        case -103: {
                                            MapScreenType displayingType = this.markersDisplayingType;
                                            if (displayingType != MapScreenType.MAIN_SCREEN_CREWS
                                                    && displayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                    && displayingType != MapScreenType.RIPPLE_ANIMATION
                                                    && displayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                    && displayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                break;
                                            }
                                            // A moved marker is queued here. If the filter check
                                            // then also breaks, the same overlay is queued twice.
                                            // The second removal finds nothing, but the logged
                                            // count includes both.
                                            if (!isSamePosition(oldMarkerData, newMarkerData)) {
                                                toRemove.add(markerOverlay);
                                            }
                                            boolean isMarkerFiltered = isFilteredMarker(oldMarkerData);
                                            if (this.markersFiltered != isMarkerFiltered) {
                                                break;
                                            }
                                            continue;
                                        }
                                        // Id -102 is removed when its old data is no longer in the
                                        // list, or when both old and new data exist with different
                                        // positions.
                                        case -102:
                                            if (!containsMarker(availableMarkers, oldMarkerData) || oldMarkerData != null && newMarkerData != null && !GeoUtils.latLngEquals(newMarkerData.getPosition(), oldMarkerData.getPosition())) {
                                                break;
                                            }
                                            continue;
                                        // Id -101 on the main crews screen is removed only when it
                                        // moved. On other screens it is handled like -103 below.
                                        case -101: {
                                            MapScreenType displayingType = this.markersDisplayingType;
                                            if (displayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                                                if (!isSamePosition(oldMarkerData, newMarkerData)) {
                                                    break;
                                                }
                                                continue;
                                            }
                                            // Removed on any screen outside the four listed types.
                                            // PRE_SCREEN_CREWS is not among them, so it is removed
                                            // there as well.
                                            if (displayingType == MapScreenType.PRE_SCREEN_CREWS || displayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                    && displayingType != MapScreenType.RIPPLE_ANIMATION
                                                    && displayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                    && displayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                break;
                                            }
                                            if (!isSamePosition(oldMarkerData, newMarkerData)) {
                                                toRemove.add(markerOverlay);
                                            }
                                            boolean isMarkerFiltered = isFilteredMarker(oldMarkerData);
                                            if (this.markersFiltered != isMarkerFiltered) {
                                                break;
                                            }
                                            continue;
                                        }
                                        // Id -100 is always removed when its kind changed or it
                                        // moved. On the main crews screen it also needs matching
                                        // non-null group tags to stay. On the four listed screens,
                                        // moving or a filter change removes it. On any other
                                        // screen it is kept.
                                        case -100: {
                                            // A kind change queues the overlay but does not stop
                                            // the checks below, so a moved marker can be queued
                                            // twice.
                                            if (newMarkerData != null && oldMarkerData != null && oldMarkerData.getKind() != newMarkerData.getKind()) {
                                                toRemove.add(markerOverlay);
                                            }
                                            if (!isSamePosition(oldMarkerData, newMarkerData)) {
                                                break;
                                            }
                                            // Reached only when the position is unchanged.
                                            MapScreenType displayingType = this.markersDisplayingType;
                                            if (displayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                                                Integer newGroupId = getMarkerTag(newMarkerData);
                                                Integer oldGroupId = getMarkerTag(oldMarkerData);
                                                if (!(newGroupId != null && oldGroupId != null && newGroupId.equals(oldGroupId))) {
                                                    break;
                                                }
                                                continue;
                                            }
                                            // Unlike -103 and -101, a -100 marker on an unlisted
                                            // screen is kept, not removed.
                                            if (displayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                    && displayingType != MapScreenType.RIPPLE_ANIMATION
                                                    && displayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                    && displayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                continue;
                                            }
                                            if (!isSamePosition(oldMarkerData, newMarkerData)) {
                                                toRemove.add(markerOverlay);
                                            }
                                            boolean isMarkerFiltered = isFilteredMarker(oldMarkerData);
                                            if (this.markersFiltered != isMarkerFiltered) {
                                                break;
                                            }
                                            continue;
                                        }
                                        // Negative ids outside these five cases are always kept
                                        // here. Other code, such as removeAllMarkers, removes
                                        // them.
                                        default:
                                            continue;
                                    }
                                }
                            }
                            // Reached for positive ids that failed a keep check, and for every
                            // switch case ending in break.
                            toRemove.add(markerOverlay);
                        } catch (NumberFormatException e) {
                            ErrorReporter.getInstance().report(e);
                        }
                    }
                }
            }
            // Each overlay is removed from both the map and markerMap. A missing overlay list
            // leaves toRemove unapplied.
            Iterator<d_2> it = toRemove.iterator();
            while (it.hasNext()) {
                d_2 markerOverlay2 = it.next();
                if (this.mapView.getOverlays() != null) {
                    this.mapView.getOverlays().remove(markerOverlay2);
                    this.markerMap.remove(markerOverlay2);
                    removedList.append(markerOverlay2.u());
                    removedList.append(",");
                }
            }
            ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS", String.format(Locale.US, "Markers removed (%1$d): %2$s", Integer.valueOf(toRemove.size()), OverlayIdLogger.trimTrailingComma(removedList.toString())));
        }
    }

    /**
     * Reports whether the list still contains the same marker as the overlay. This means the same
     * id, and the same busy state when the new position has positive coordinates. Static markers
     * must also be at the same position, rounded to 5 decimals. It returns false when inputs are
     * missing or no entry has this id.
     */
    private boolean isSameMarkerAt(List<MarkerData> availableMarkers, int markerId, d_2 oldMarker, MarkerData oldData) {
        if (availableMarkers == null || oldMarker == null || oldMarker.F() == null || oldData == null) {
            return false;
        }
        LatLng oldPos = new LatLng(NumberUtils.round(oldMarker.F().getLatitude(), 5), NumberUtils.round(oldMarker.F().getLongitude(), 5));
        for (MarkerData data : availableMarkers) {
            if (data != null && data.getId() != null && data.getId().equals(markerId)) {
                // A new position with a non-positive latitude or longitude skips both the busy and
                // position checks, and the marker counts as the same.
                if (data.getPosition() != null && data.getPosition().latitude > 0.0d && data.getPosition().longitude > 0.0d) {
                    // Any change in busy state counts as a different marker, so its overlay gets
                    // rebuilt.
                    if (data.isBusy() && !oldData.isBusy() || !data.isBusy() && oldData.isBusy()) {
                        return false;
                    }
                    // Example: 55.123456 and 55.123459 both round to 55.12346, so a static marker
                    // that shifted that little counts as unmoved.
                    if (data.isStatic()) {
                        LatLng newPos = new LatLng(NumberUtils.round(data.getPosition().latitude, 5), NumberUtils.round(data.getPosition().longitude, 5));
                        return newPos.equals(oldPos);
                    }
                }
                // Only the first entry with the id is checked. Duplicates later in the list are
                // ignored.
                return true;
            }
        }
        return false;
    }

    /**
     * Filtering applies in two cases. The first is a positive-id marker on the ripple screen while
     * the current order has more than one crew and the integer part of the zoom is below 14: zoom
     * 13.9 is truncated to 13 and filters, while 14.0 does not. The second is ids -100, -103 and
     * -101 on the order-history detail screen.
     */
    protected boolean isFilteredMarker(MarkerData markerData) {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (markerData != null && this.mapView != null) {
            // getCrews on the current order must hold more than one entry. A single-entry or
            // missing array never filters positive ids.
            if (markerData.getId().intValue() > 0 && currentOrder != null && currentOrder.getCrews() != null && currentOrder.getCrews().length > 1) {
                MapScreenType displayingType = this.markersDisplayingType;
                if (displayingType != null && displayingType == MapScreenType.RIPPLE_ANIMATION) {
                    MapView mapView = this.mapView;
                    if (mapView != null) {
                        return ((int) mapView.getZoomLevelDouble()) < 14.0f;
                    }
                }
            }
            // On this screen these system ids are always filtered, whatever the zoom.
            if ((markerData.getId().intValue() == -100 || markerData.getId().intValue() == -103 || markerData.getId().intValue() == -101) && this.markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the overlay for a marker by id for positive overlays. For negative overlays, it
     * matches by id when the new data is a system marker, and otherwise by position against the
     * stored data. It returns the first match in overlay order, or null.
     */
    private d_2 findMarkerOverlay(MarkerData markerData) {
        if (markerData != null && this.mapView != null && this.mapView.getOverlays() != null) {
            for (Overlay mapOverlay : Collections.unmodifiableList(this.mapView.getOverlays())) {
                if (mapOverlay instanceof d_2) {
                    d_2 markerOverlay = (d_2) mapOverlay;
                    if (!TextUtils.isEmpty(markerOverlay.u())) {
                        try {
                            int id = Integer.parseInt(markerOverlay.u());
                            MarkerData oldMarkerData = this.markerMap.get(markerOverlay);
                            // Positive overlays match only by id, so a positive marker that moved
                            // is still found and updated in place.
                            if (id > 0) {
                                if (markerData.getId() != null && markerData.getId().equals(id)) {
                                    return markerOverlay;
                                }
                            } else if (id < 0) {
                                // System markers must match by id, because several of them can
                                // share a position.
                                if (isSystemMarker(markerData)) {
                                    if (markerData.getId() != null && markerData.getId().equals(id)) {
                                        return markerOverlay;
                                    }
                                } else if (id == -102) {
                                    if (oldMarkerData != null && GeoUtils.latLngEquals(markerData.getPosition(), oldMarkerData.getPosition())) {
                                        return markerOverlay;
                                    }
                                } else {
                                    LatLng newPos = markerData.getPosition();
                                    if (oldMarkerData != null && GeoUtils.latLngEquals(newPos, oldMarkerData.getPosition())) {
                                        return markerOverlay;
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            ErrorReporter.getInstance().report(e);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the overlay to newPos and redraws the map. Nothing happens when the overlay or
     * position is null.
     */
    private void invalidateMarkerPosition(d_2 markerOverlay, LatLng newPos) {
        if (markerOverlay != null && newPos != null && moveMarker(markerOverlay, new GeoPoint(newPos.latitude, newPos.longitude))) {
            ViewGroup group = this.mapView;
            if (group != null) {
                group.invalidate();
            }
        }
    }

    /**
     * Passes the point to the overlay's R method and returns true. It returns false without
     * calling R when any input or the map is missing. Callers invalidate the map only on true.
     */
    private boolean moveMarker(d_2 mo, GeoPoint newPos) {
        if (mo != null && newPos != null && this.mapView != null) {
            mo.R(newPos);
            return true;
        }
        return false;
    }

    /**
     * Drops track overlays that no longer fit the current order or draft route, so the following
     * showMarkers loop can draw new ones. The route (A), alternate (B) and planned (C) tracks are
     * each checked against their own source array. The animated planned track is handled at the
     * end, depending on whether the client is in the car.
     */
    private void refreshTracks() {
        if (this.mapView != null) {
            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();
            GeoPoint2[] trackImages;
            if (order != null) {
                trackImages = order.getCrews();
            } else {
                trackImages = orderManager.getDraftRoute();
            }
            // An auto-accept order always drops the route track, so it is rebuilt on every
            // refresh.
            boolean isForecastRoute = order != null && order.isAutoAccept();
            // The route track is dropped in several cases. The first is when it exists and its
            // source route is empty or changed, the order is auto-accept, or crew locations are
            // usable. The remaining cases drop it regardless of whether it exists: any
            // route-hiding flag is set, the order has busy crews, or the screen is pre-screen
            // crews or order edit. Dropping also stops its step animation and clears the animated
            // pieces.
            if ((this.routeTrackOverlay != null && this.routeTrackA != null
                    && (trackImages == null || trackImages.length == 0 || orderManager.isRouteChanged(this.routeTrackA.getPoints(), trackImages) || isForecastRoute || canUseCrewsLocation()))
                    || (CrewTypeManager.getInstance().isRouteHidden() || CrewTypeManager.getInstance().isRoutePreviewHidden() || CrewTypeManager.getInstance().isRouteTrackHidden()
                    || order != null && order.getBusyCrews() != null && order.getBusyCrews().length > 0)
                    || this.markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS || this.markersDisplayingType == MapScreenType.ORDER_EDIT) {
                cancelSecondaryAnimation();
                clearAnimatedTracks();
                this.mapView.getOverlays().remove(this.routeTrackOverlay);
                this.routeTrackA = null;
                this.routeTrackOverlay = null;
            }
            GeoPoint2[] forecastTrack;
            if (order != null) {
                forecastTrack = order.getFreeCrews(false);
            } else {
                forecastTrack = null;
            }
            boolean forecastHidden = order != null && order.isNeedsConfirm();
            // The alternate track is dropped when the order's free-crews array is empty, changed,
            // or missing, or when the order needs confirmation.
            if (this.routeTrackB != null && this.alternateTrackOverlay != null && (forecastTrack == null || forecastTrack.length == 0 || forecastHidden || orderManager.isRouteChanged(this.routeTrackB.getPoints(), forecastTrack))) {
                this.mapView.getOverlays().remove(this.alternateTrackOverlay);
                this.routeTrackB = null;
                this.alternateTrackOverlay = null;
            }
            GeoPoint2[] tripTrack = order != null ? order.getBusyCrews() : null;
            // The planned track is dropped when the busy-crews array is empty or changed, and
            // always on the order-edit and chat screens.
            if (this.routeTrackC != null && this.plannedTrackOverlay != null && (tripTrack == null || tripTrack.length == 0 || orderManager.isRouteChanged(this.routeTrackC.getPoints(), tripTrack) || this.markersDisplayingType == MapScreenType.ORDER_EDIT || this.markersDisplayingType == MapScreenType.CHAT)) {
                this.mapView.getOverlays().remove(this.plannedTrackOverlay);
                this.routeTrackC = null;
                this.plannedTrackOverlay = null;
            }
            // While the client is in the car, with no order or an order that has busy crews, the
            // animated planned track is kept unless its points differ from the combined track. In
            // every other state, it is always cleared.
            if (OrderManager.getInstance().isClientInCar() && (order == null || order.getBusyCrews() != null && order.getBusyCrews().length != 0)) {
                OrderTrack orderTrack = this.assignedTrack;
                if (orderTrack != null && orderManager.isRouteChanged(orderTrack.getPoints(), getCombinedTrack(order))) {
                    removeAnimTrack();
                    clearSecondaryTracks();
                    cancelMarkerAnimation();
                    this.assignedTrack = null;
                }
            } else {
                clearSecondaryTracks();
                cancelMarkerAnimation();
                removeAnimTrack();
            }
        }
    }

    /**
     * Removes every marker overlay in markerMap and the three track overlays, and forgets their
     * tracks. It clears the planned track pieces and stops their animation, which sets
     * waitingForUpdate. Pulse overlays, the animated route pieces and the background line are left
     * in place.
     */
    public void removeAllMarkers() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            List<Overlay> mapOverlays = mapView.getOverlays();
            for (d_2 markerOverlay : this.markerMap.keySet()) {
                if (mapOverlays != null && markerOverlay != null) {
                    mapOverlays.remove(markerOverlay);
                }
            }
            this.markerMap.clear();
            // The track overlays are only nulled when the overlay list exists. routeTrackA/B/C are
            // nulled in every case, so they can be redrawn.
            if (mapOverlays != null) {
                if (this.routeTrackOverlay != null) {
                    mapOverlays.remove(this.routeTrackOverlay);
                    this.routeTrackOverlay = null;
                }
                if (this.alternateTrackOverlay != null) {
                    mapOverlays.remove(this.alternateTrackOverlay);
                    this.alternateTrackOverlay = null;
                }
                if (this.plannedTrackOverlay != null) {
                    mapOverlays.remove(this.plannedTrackOverlay);
                    this.plannedTrackOverlay = null;
                }
            }
            // Without a track object, the draw methods no longer see the track as present, so the
            // next matching OrderTrack is drawn again.
            this.routeTrackA = null;
            this.routeTrackB = null;
            this.routeTrackC = null;
            clearSecondaryTracks();
            cancelMarkerAnimation();
            this.mapView.invalidate();
            ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS", "All markers removed");
        }
    }

    /**
     * A balanced track is redrawn only while waitingForUpdate is true, which cancelMarkerAnimation
     * sets. Starting the animation sets it back to false. Other tracks are drawn as a static
     * planned line, once per routeTrackC.
     */
    private void drawTrackByState(OrderTrack orderTrack) {
        if (orderTrack.isBalanced()) {
            if (this.waitingForUpdate) {
                clearSecondaryTracks();
                cancelMarkerAnimation();
                setBalancedTrack(orderTrack);
                drawAnimTrackBackground(orderTrack);
                drawPlannedTrackAnimated(orderTrack);
            }
        } else {
            drawPlannedTrack(orderTrack);
        }
    }

    /**
     * Fits the camera to the track's bounding points unless the user has interacted. It measures
     * whether the box needs a zoom in (-1), a zoom out (1) or no change (0). A nonzero result
     * starts the stepped fit. With 0, the camera jumps to the route center, shifted for the bottom
     * padding.
     */
    @Override
    protected void fitBounds(GeoPoint2 currentPos, GeoPoint2[] trackMarkers) {
        // The route center is stored even when the camera is not moved, so later recentering uses
        // the newest track.
        this.routeCenter = GeoUtils.getCenter(trackMarkers);
        // A null current position also skips the fit, although it is not used for the math.
        if (this.mapView != null && currentPos != null && !this.userInteracted2) {
            LatLng northernMost = GeoUtils.findExtremePoint(trackMarkers, GeoUtils.CardinalDirection.NORTH);
            LatLng southernMost = GeoUtils.findExtremePoint(trackMarkers, GeoUtils.CardinalDirection.SOUTH);
            LatLng easternMost = GeoUtils.findExtremePoint(trackMarkers, GeoUtils.CardinalDirection.EAST);
            LatLng westernMost = GeoUtils.findExtremePoint(trackMarkers, GeoUtils.CardinalDirection.WEST);
            if (northernMost != null && southernMost != null && easternMost != null && westernMost != null) {
                // The direction is stored in both zoomDirection and lastRouteSegmentCount. The
                // stepped fit checks isSameRouteSegment before each step.
                int direction = calculateZoomForBounds(northernMost, southernMost, easternMost, westernMost);
                this.zoomDirection = direction;
                this.lastRouteSegmentCount = direction;
                // Nonzero means the box is too large or too small for the visible area, so the
                // zoom has to change step by step.
                if (direction != 0) {
                    fitBoundsAnimated(northernMost, southernMost, easternMost, westernMost);
                } else {
                    // When getCenter gave no center, no move happens but "zoom ok" is still
                    // logged.
                    if (this.routeCenter != null) {
                        GeoPoint2 routeCenterPoint = new GeoPoint2(this.routeCenter.latitude, this.routeCenter.longitude);
                        updateFocusPoint(routeCenterPoint);
                        GeoPoint geoPoint = new GeoPoint(routeCenterPoint.getLatitude(), routeCenterPoint.getLongitude());
                        this.mapView.getController().setCenter(geoPoint);
                    }
                    ErrorReporter.getInstance().log(RouteMapView.class, "MAP_ZOOM", "zoom ok");
                }
            }
        }
    }

    /**
     * No camera move the map started itself is under way.
     */
    private boolean isNotUpdatingOrder() {
        // suppressUpdates is set by moveCameraWithZoom and fitBoundsAnimated. It is cleared by
        // finishZoomStep, the follow loop's last pass and refreshMapState.
        return !this.suppressUpdates;
    }

    /**
     * minZoom holds the previous pinch span here. Setting it to -1 makes the next onScale take its
     * span as a fresh baseline instead of comparing with a stale one.
     */
    private void resetPinchState() {
        this.minZoom = -1.0f;
        this.lastPinPoint = null;
    }

    /**
     * Ends one run of the stepped fit. It drops any pending posts of the runnable and lets camera
     * updates through again. It recenters order-history routes when asked, and checks whether the
     * zoom crossed ZOOM_LIMIT so markers can be rebuilt for the new level.
     */
    private void finishZoomStep(Handler uiHandler, Runnable pinchZoomAnimation, boolean recentered) {
        uiHandler.removeCallbacksAndMessages(pinchZoomAnimation);
        this.suppressUpdates = false;
        // Only the order-history screen gets this extra recentering after a fit that stopped at a
        // zoom bound.
        if (recentered && this.routeCenter != null && this.markersDisplayingType == MapScreenType.ORDERS_HISTORY) {
            recenterIfMoved();
        }
        ErrorReporter.getInstance().log(RouteMapView.class, "MAP_ZOOM", "zoom ok");
        // Updates currentZoom2 as a side effect before deciding.
        if (isCrossingZoomThreshold()) {
            this.zoomThresholdCrossed = true;
            updateByMarkersType();
        }
    }

    /**
     * Moves the camera to the exact route center when it is anywhere else. routeCenter must be
     * non-null. moveCamera still does nothing while canAnimate is false.
     */
    private void recenterIfMoved() {
        if (this.mapView != null) {
            GeoPoint2 currentGeo = new GeoPoint2();
            GeoPoint2 centeredGeo = new GeoPoint2(this.routeCenter.latitude, this.routeCenter.longitude);
            currentGeo.setLatitude(this.mapView.getMapCenter().getLatitude());
            currentGeo.setLongitude(this.mapView.getMapCenter().getLongitude());
            if (!currentGeo.isSame(centeredGeo)) {
                // Coordinate correction is switched off for one call, so the route center itself
                // lands in the middle instead of under the pin. The old value is then restored.
                boolean shouldUseCoordinatesCorrection = this.shouldUseCoordinatesCorrection;
                this.shouldUseCoordinatesCorrection = false;
                moveCamera(centeredGeo, true);
                this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
            }
        }
    }

    /**
     * Animates to the route center shifted by updateFocusPoint. routeCenter must be non-null.
     */
    private void moveCameraToRouteCenter() {
        if (this.mapView != null) {
            GeoPoint2 routeCenterPoint = new GeoPoint2(this.routeCenter.latitude, this.routeCenter.longitude);
            updateFocusPoint(routeCenterPoint);
            GeoPoint center = new GeoPoint(routeCenterPoint.getLatitude(), routeCenterPoint.getLongitude());
            this.mapView.getController().animateTo(center);
        }
    }

    /**
     * Jumps, without animation, to the shifted route center and targetZoom. It runs on every 2 ms
     * step of the fit loop, so the camera follows each small zoom change directly.
     */
    private void centerAndZoomToRoute() {
        if (this.mapView != null) {
            GeoPoint2 routeCenterPoint = new GeoPoint2(this.routeCenter.latitude, this.routeCenter.longitude);
            updateFocusPoint(routeCenterPoint);
            GeoPoint center = new GeoPoint(routeCenterPoint.getLatitude(), routeCenterPoint.getLongitude());
            this.mapView.getController().setCenter(center);
            this.mapView.getController().setZoom(this.targetZoom);
            ErrorReporter.getInstance().log(RouteMapView.class, "MAP_ZOOM", describeZoom(this.targetZoom));
        }
    }

    /**
     * Log text for the current fit direction, with zoom and center at two and six decimals.
     * routeCenter must be non-null for directions -1 and 1.
     */
    private String describeZoom(double zoom) {
        int direction = this.zoomDirection;
        if (direction == -1) {
            return String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    Double.valueOf(zoom), Double.valueOf(this.routeCenter.latitude), Double.valueOf(this.routeCenter.longitude));
        }
        if (direction == 1) {
            return String.format(Locale.ENGLISH, "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    Double.valueOf(zoom), Double.valueOf(this.routeCenter.latitude), Double.valueOf(this.routeCenter.longitude));
        }
        return "zoom ok";
    }

    /**
     * True when lastBearing and the current zoom lie on opposite sides of 14. For example, 13.5
     * then 14.2 crosses. A value of exactly 14 on either side never counts as a crossing.
     */
    private boolean isCrossingZoomThreshold() {
        this.currentZoom2 = (float) this.mapView.getZoomLevelDouble();
        // The comparison uses the inherited lastBearing as the earlier level. Nothing in this
        // class updates it.
        return (this.lastBearing < ZOOM_LIMIT && this.currentZoom2 > ZOOM_LIMIT) || (this.lastBearing > ZOOM_LIMIT && this.currentZoom2 < ZOOM_LIMIT);
    }

    /**
     * Runs a loop on the main thread that nudges the zoom by about 0.05 in the measured direction,
     * then recenters and measures again, reposting itself every 2 ms. Going from zoom 15 to 13
     * takes 40 steps, at least 80 ms. While the direction is 0, the zoom stays and the loop keeps
     * reposting until one of the exits applies.
     */
    public void fitBoundsAnimated(LatLng northernMost, LatLng southernMost, LatLng easternMost, LatLng westernMost) {
        // Blocks moveCameraWithZoom's follow loop until finishZoomStep clears the flag.
        this.suppressUpdates = true;
        final Handler uiHandler = new Handler();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop ends as soon as the route segment changes or the user interacts. The
                // fallback at the bottom then finishes and animates to the route center.
                if (RouteMapView.this.isSameRouteSegment() && !RouteMapView.this.userInteracted2) {
                    MapView mapView = RouteMapView.this.mapView;
                    if (mapView != null) {
                        RouteMapView.this.targetZoom = mapView.getZoomLevelDouble();
                        double maxZoom = RouteMapView.this.getMaxZoomLevel();
                        double minZoom = RouteMapView.this.getMinZoomLevel();
                        // The step only moves toward a bound that has not been reached, so the
                        // zoom never steps past min or max.
                        if (RouteMapView.this.zoomDirection == -1 && RouteMapView.this.targetZoom < maxZoom) {
                            RouteMapView.this.targetZoom += 0.04999999701976776d;
                        } else if (RouteMapView.this.zoomDirection == 1 && RouteMapView.this.targetZoom > minZoom) {
                            RouteMapView.this.targetZoom -= 0.04999999701976776d;
                        }
                        if (RouteMapView.this.routeCenter != null) {
                            RouteMapView.this.centerAndZoomToRoute();
                            // The loop stops once targetZoom reaches either bound. finishZoomStep
                            // then recenters order-history routes.
                            if (!(RouteMapView.this.targetZoom >= maxZoom) && !(RouteMapView.this.targetZoom <= minZoom)) {
                                RouteMapView.this.zoomDirection = RouteMapView.this.calculateZoomForBounds(northernMost, southernMost, easternMost, westernMost);
                                uiHandler.postDelayed(this, 2L);
                                return;
                            }
                            // Reached at a zoom bound: the camera recenters (history screen only)
                            // and the threshold check runs.
                            RouteMapView.this.finishZoomStep(uiHandler, this, true);
                            return;
                        }
                        RouteMapView.this.finishZoomStep(uiHandler, this, false);
                        return;
                    }
                }
                // Exit for a changed segment or user interaction. This needs routeCenter to be
                // non-null for moveCameraToRouteCenter.
                if (RouteMapView.this.mapView != null) {
                    RouteMapView.this.finishZoomStep(uiHandler, this, true);
                    RouteMapView.this.moveCameraToRouteCenter();
                }
            }
        });
    }

    /**
     * Projects the four extreme points to pixels and passes their vertical and horizontal spans to
     * compareRegion. compareRegion also gets two limits per axis: an inner one, and an outer one
     * with double padding. It returns 0 when any point or the map is missing.
     */
    private int calculateZoomForBounds(LatLng northernMost, LatLng southernMost, LatLng easternMost, LatLng westernMost) {
        if (northernMost != null && southernMost != null && easternMost != null && westernMost != null && this.mapView != null) {
            GeoPoint geoPointNorthern = new GeoPoint(northernMost.latitude, northernMost.longitude);
            GeoPoint geoPointSouthern = new GeoPoint(southernMost.latitude, southernMost.longitude);
            GeoPoint geoPointEastern = new GeoPoint(easternMost.latitude, easternMost.longitude);
            GeoPoint geoPointWestern = new GeoPoint(westernMost.latitude, westernMost.longitude);
            Point northernMostPoint = new Point();
            Point southernMostPoint = new Point();
            Point westernMostPoint = new Point();
            Point easternMostPoint = new Point();
            Projection proj = this.mapView.getProjection();
            proj.toPixels(geoPointNorthern, northernMostPoint);
            proj.toPixels(geoPointSouthern, southernMostPoint);
            proj.toPixels(geoPointWestern, westernMostPoint);
            proj.toPixels(geoPointEastern, easternMostPoint);
            // If LONG_PADDING_PX were 50, with height 1600 and bottomPadding 400, the outer
            // vertical limit would be 1600 - 500 = 1100 and the inner one 1600 - 550 = 1050.
            int height = getHeight();
            double windowDiffVerticalMax = Math.max(height - (this.bottomPadding + BaseMapView.LONG_PADDING_PX * 2), 0.0d);
            int width = getWidth();
            double windowDiffHorizontalMax = Math.max(width - BaseMapView.STANDARD_PADDING_PX * 2, 0.0d);
            // Spans and limits are clamped at 0. A point order that gives negative pixel spans,
            // such as south above north, therefore counts as zero size.
            return compareRegion(Math.max(getHeight() - (this.bottomPadding + BaseMapView.LONG_PADDING_PX + 100), 0.0d), windowDiffVerticalMax,
                    Math.max(getWidth() - BaseMapView.STANDARD_PADDING_PX, 0), windowDiffHorizontalMax,
                    Math.max(southernMostPoint.y - northernMostPoint.y, 0.0d), Math.max(easternMostPoint.x - westernMostPoint.x, 0.0d));
        }
        // Returning 0 makes fitBounds jump to the center instead of zooming.
        return 0;
    }

    /**
     * Starts the stepped double-tap zoom toward targetZoom around focusPoint. Any running one is
     * disposed first, and the start zoom is recorded as the stop reference. A null focus returns
     * before subscribing.
     */
    private void startDoubleTapZoom(LatLng focusPoint, float targetZoom, boolean useTouchPoint) {
        s8.b_2 disposable = this.zoomDisposable;
        // Disposing only when not already disposed means a finished or cancelled subscription is
        // not disposed twice.
        if (disposable != null && !disposable.k()) {
            this.zoomDisposable.e();
        }
        MapView mapView = this.mapView;
        if (mapView != null) {
            this.previousZoom = mapView.getZoomLevelDouble();
        }
        // The caller has already set canAnimate to false. This early return leaves it false.
        if (focusPoint == null) {
            return;
        }
        // The stream from p8.f_2.R(100, 5, ms) is observed on the Android main thread.
        // stepZoomAnimation gets each item with the same arguments.
        this.zoomDisposable = p8.f_2.R(100L, 5L, TimeUnit.MILLISECONDS).b0().X(AndroidSchedulers.mainThread())
                .l0(tick -> stepZoomAnimation(targetZoom, focusPoint, useTouchPoint, tick));
    }

    /**
     * Adds 0.02 zoom per item and recenters so the focus point stays under the pin or the touch
     * point. It stops when the zoom reaches 1.125 times the start or the next step would reach the
     * target. Example: a start of 14 stops by 15.75 even with a target of 18.
     */
    private void stepZoomAnimation(float targetZoom, LatLng userLatLng, boolean useTouchPoint, Long tick) throws Exception {
        MapView mapView = this.mapView;
        // The growth cap is relative to the starting zoom, so a tap at zoom 16 can climb by 2
        // levels and a tap at 8 by only 1.
        if (mapView != null && mapView.getZoomLevelDouble() < this.previousZoom * 1.125d) {
            // The check uses a full step of 0.02, so the last step that would reach the target
            // exactly is not taken.
            double nextZoom = this.mapView.getZoomLevelDouble() + 0.019999999552965164d;
            double target = targetZoom;
            if (nextZoom < target) {
                // The center is computed for a zoom of +0.01 minus a small 0.0027 correction. That
                // is between the current zoom and the next step, so the focus drifts less during
                // the jump.
                double zoomLocked = (float) this.mapView.getZoomLevelDouble() + 0.01f;
                GeoPoint2 userPoint = new GeoPoint2();
                userPoint.setLatitude(userLatLng.latitude);
                userPoint.setLongitude(userLatLng.longitude);
                GeoPoint2 targetPoint;
                // useTouchPoint is true when the caller fell back to the click point. That point
                // is kept under the touch middle instead of under the pin.
                if (useTouchPoint) {
                    targetPoint = offsetForTouch(userPoint, (float) zoomLocked - 0.0027f);
                } else {
                    targetPoint = offsetForPin(userPoint, zoomLocked - 0.0027000000700354576d, false);
                }
                GeoPoint stepPoint = new GeoPoint(targetPoint.getLatitude(), targetPoint.getLongitude());
                double zoomLimit = this.mapView.getZoomLevelDouble() + 0.019999999552965164d;
                this.mapView.getController().setCenter(stepPoint);
                this.mapView.getController().setZoom((float) Math.min(zoomLimit, target));
                return;
            }
        }
        // On stop, the subscription is disposed and canAnimate restored, letting moveCamera work
        // again.
        if (this.mapView != null) {
            this.zoomDisposable.e();
            this.canAnimate = true;
        }
    }

    /**
     * Animates so the given point sits under the pin, after stopping any running camera animation.
     * moveCamera is blocked for 750 ms so other callers cannot undo the move meanwhile. It needs
     * mapView to exist.
     */
    @Override
    public void updatePinPosition(GeoPoint2 pos) {
        if (pos != null) {
            // canAnimate stays false until enableAutoFollow runs on the posted callback.
            this.canAnimate = false;
            this.mapView.getController().stopAnimation(false);
            GeoPoint2 offsetPos = offsetForPin(pos, this.mapView.getZoomLevelDouble(), false);
            GeoPoint centerGeoPoint = new GeoPoint(offsetPos.getLatitude(), offsetPos.getLongitude());
            this.mapView.getController().animateTo(centerGeoPoint);
            // Uses a fresh Handler on the calling thread's looper, which must be the main thread
            // for a view.
            new Handler().postDelayed(() -> enableAutoFollow(), 750L);
        }
    }

    /**
     * Lets moveCamera move the camera again after a pin update's 750 ms block.
     */
    private void enableAutoFollow() {
        this.canAnimate = true;
    }

    /**
     * Runs when a scheduled marker start fires.
     */
    private void onMarkerAnimationDue(d_2 markerOverlay) throws Exception {
        startMarkerAnimation(markerOverlay);
    }

    /**
     * Starts the marker's animation after startDelay ms. The delay is set up through p8.b_2.E on
     * the io scheduler, and the callback runs on the main thread. Errors go to ErrorReporter.
     */
    private void scheduleMarkerAnimation(d_2 markerOverlay, long startDelay) {
        s8.b_2 animationDisposable = p8.b_2.E(startDelay, TimeUnit.MILLISECONDS).D(Schedulers.io()).u(AndroidSchedulers.mainThread())
                .B(() -> onMarkerAnimationDue(markerOverlay), ErrorReporter.getInstance()::report);
        // Added to animationDisposables so inherited cleanup can cancel pending starts.
        this.animationDisposables.a(animationDisposable);
    }

    /**
     * Tracks one step's timing and chains the next step. On end, if less wall-clock time passed
     * than the duration, it stores the remainder so a later start resumes the step. For example,
     * ending at 1200 ms of a 3000 ms step leaves 1800 ms. Otherwise it moves on to the next queued
     * step.
     */
    private Animator.AnimatorListener createMarkerAnimationListener(d_2 markerOverlay, AnimationStep currentStep, AnimationStep nextStep, long duration, ValueAnimator valueAnimator, MarkerData markerData, Queue<AnimationStep> markerAnimationQueue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Logging for id 82 only. It has no effect on the animation.
                if (markerData.getId().intValue() == 82) {
                    ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS_ANIM", "animation start");
                }
                currentStep.setStartTime(System.currentTimeMillis());
                currentStep.setRemainingTime(0L);
            }

            // Cancellation is not handled separately. An early end, from whatever cause, is
            // detected here by elapsed time.
            @Override
            public void onAnimationEnd(Animator animation) {
                long elapsedTime = System.currentTimeMillis() - currentStep.getStartTime();
                // A finish that arrives a few milliseconds early because of timer resolution is
                // also treated as cut short, and leaves a small remainder.
                if (elapsedTime < duration) {
                    if (markerData.getId().intValue() == 82) {
                        ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    // Keeping the step as current makes nextAnimationStep return it again instead
                    // of polling the queue.
                    currentStep.setRemainingTime(Math.max(duration - elapsedTime, 0L));
                    markerData.setCurrentStep(currentStep);
                } else {
                    if (markerData.getId().intValue() == 82) {
                        ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // A non-empty queue means more targets. The current step is cleared, so the
                    // next start polls a new one.
                    if (!markerAnimationQueue.isEmpty()) {
                        markerData.setCurrentStep(null);
                        RouteMapView.this.startMarkerAnimation(markerOverlay);
                    } else {
                        // With nothing left to animate to, the reached step is remembered as
                        // current.
                        markerData.setCurrentStep(nextStep);
                    }
                }
                // The finished animator is dropped from the inherited animators list in every
                // branch.
                RouteMapView.this.animators.remove(valueAnimator);
            }
        };
    }

    /**
     * Wraps onMarkerAnimationUpdate with this step's overlay and data.
     */
    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(d_2 markerOverlay, AnimationStep currentStep, MarkerData markerData) {
        return animator -> onMarkerAnimationUpdate(currentStep, markerData, markerOverlay, animator);
    }

    /**
     * On each frame, writes the interpolated position into the step and into the marker's data. An
     * interrupted step can then resume from where it stopped, and stale checks see the marker
     * where it is drawn. It also reports the position through setAddressCoordinates and moves the
     * overlay.
     */
    private void onMarkerAnimationUpdate(AnimationStep currentStep, MarkerData markerData, d_2 markerOverlay, ValueAnimator animator) {
        if (animator.getAnimatedValue() instanceof LatLng) {
            LatLng animatedValue = (LatLng) animator.getAnimatedValue();
            if (animatedValue != null) {
                // The step's position moves along with the animation, so a resumed step starts
                // from its last drawn point.
                if (currentStep != null) {
                    currentStep.setPosition(animatedValue);
                }
                if (markerData != null) {
                    markerData.setCurrentStep(currentStep);
                    if (currentStep != null && currentStep.getPosition() != null) {
                        markerData.setPosition(currentStep.getPosition());
                    }
                }
                // Called for every marker's animation frames, not only address markers.
                setAddressCoordinates(animatedValue.latitude, animatedValue.longitude);
                if (moveMarker(markerOverlay, new GeoPoint(animatedValue.latitude, animatedValue.longitude))) {
                    this.mapView.invalidate();
                }
            }
        }
    }

    /**
     * Picks the step to animate from. It returns the still-valid current step so a cut-short one
     * resumes, otherwise it polls the queue head. It returns null, after snapping the overlay to
     * its stored position, when the queue holds one step or none.
     */
    private AnimationStep nextAnimationStep(d_2 markerOverlay) {
        if (markerOverlay == null) {
            return null;
        }
        MarkerData markerData = this.markerMap.get(markerOverlay);
        if (markerData == null) {
            return null;
        }
        if (markerData.getId() == null) {
            return null;
        }
        // Negative-id markers are snapped to their data position on every call before any
        // animation.
        if (markerData.getId().intValue() < 0) {
            invalidateMarkerPosition(markerOverlay, markerData.getPosition());
        }
        Queue<AnimationStep> stepsQueue = markerData.getAnimationQueue();
        // One step has no target to move to, so positive markers are placed directly at their
        // position instead.
        if (stepsQueue.size() <= 1) {
            if (markerData.getId().intValue() > 0) {
                invalidateMarkerPosition(markerOverlay, markerData.getPosition());
                if (markerData.getId().intValue() == 82) {
                    ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS_ANIM", String.format("static0 %s", markerData.getPosition().toString()));
                }
            }
            return null;
        }
        // Resuming keeps the queue unchanged, and the peeked next step stays the target.
        AnimationStep currentStep = markerData.getCurrentStep();
        if (currentStep != null && currentStep.isValid()) {
            return currentStep;
        }
        // Polling removes the step, so the new queue head becomes the animation target.
        return stepsQueue.poll();
    }

    /**
     * Keeps the MarkerData object stored for the overlay and only copies the new animation queue
     * into it. The stored position, flags and current step stay as they were.
     */
    private void updateMarkerData(d_2 markerOverlay, MarkerData markerData) {
        MarkerData oldMarkerData = this.markerMap.get(markerOverlay);
        if (oldMarkerData != null && oldMarkerData != markerData) {
            // When both are the same object, the queue is already current and nothing is copied.
            oldMarkerData.setAnimationQueue(markerData.getAnimationQueue());
        }
    }

    /**
     * Animates the overlay from the current step to the queue head. Each step sets a marker icon
     * rotated to the step's bearing. Two steps at the same spot are collapsed as the comment below
     * describes. Otherwise a ValueAnimator moves the marker linearly over the step's duration, or
     * its remainder. The chain stops when the queue is empty or the next step is invalid.
     */
    private void startMarkerAnimation(d_2 markerOverlay) {
        AnimationStep currentStep = nextAnimationStep(markerOverlay);
        if (currentStep == null) {
            return;
        }
        MarkerData markerData = this.markerMap.get(markerOverlay);
        if (markerData == null) {
            return;
        }
        Queue<AnimationStep> markerAnimationQueue = markerData.getAnimationQueue();
        if (markerAnimationQueue.isEmpty()) {
            return;
        }
        // The target step is only peeked. It stays queued until a later nextAnimationStep polls
        // it.
        AnimationStep nextStep = markerAnimationQueue.peek();
        if (nextStep != null && nextStep.isValid()) {
            float stepBearing = currentStep.getBearingTo(nextStep);
            // -1 from getBearingTo means the step carries no bearing, so one is computed from the
            // two positions.
            float bearing = stepBearing == -1.0f ? new GeoUtils().bearingBetween(currentStep.getPosition(), nextStep.getPosition()) : stepBearing;
            // The icon is rebuilt and replaced at the start of every step. This swaps the
            // filtered-look drawable from createMarkerDrawable for the crew bitmap.
            Bitmap bitmap = createMarkerBitmap(CrewMarkerFactory.getDefaultCrewType(), bearing, markerData);
            markerOverlay.O(new BitmapDrawable(getResources(), bitmap));
            // Two steps at the same spot give no animation. The marker is snapped, the next step
            // is dropped, and the following step is scheduled after this step's time.
            if (currentStep.isSamePosition(nextStep)) {
                // The marker is snapped to its data position, which is its last animated point.
                invalidateMarkerPosition(markerOverlay, markerData.getPosition());
                markerAnimationQueue.poll();
                scheduleMarkerAnimation(markerOverlay, currentStep.getRemainingTime() != 0L ? currentStep.getRemainingTime() : currentStep.getDuration());
                return;
            }
            long duration;
            // A remainder left by a cut-short step shortens this run, so the marker reaches the
            // target at the original time.
            if (currentStep.getRemainingTime() != 0L) {
                duration = currentStep.getRemainingTime();
            } else {
                duration = currentStep.getDuration();
            }
            // The evaluator interpolates between the two LatLng positions. The linear interpolator
            // set below keeps the speed constant.
            ValueAnimator valueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), currentStep.getPosition(), nextStep.getPosition());
            if (currentStep.isSamePosition(nextStep)) {
                invalidateMarkerPosition(markerOverlay, currentStep.getPosition());
                if (markerData.getId().intValue() == 82) {
                    ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "static1 %1$s in %2$d ms", currentStep.getPosition().toString(), Long.valueOf(duration)));
                }
                markerAnimationQueue.poll();
                scheduleMarkerAnimation(markerOverlay, duration);
                return;
            }
            // Logging for id 82 only. It shows positions, duration and queue size.
            if (markerData.getId().intValue() == 82) {
                ErrorReporter.getInstance().log(RouteMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                                currentStep.getPosition().toString(), nextStep.getPosition().toString(), Long.valueOf(duration), Integer.valueOf(markerAnimationQueue.size())));
            }
            // The duration is either the full step duration or the stored remainder.
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(BaseMapView.LINEAR_INTERPOLATOR);
            valueAnimator.addUpdateListener(createMarkerUpdateListener(markerOverlay, currentStep, markerData));
            valueAnimator.addListener(createMarkerAnimationListener(markerOverlay, currentStep, nextStep, duration, valueAnimator, markerData, markerAnimationQueue));
            // Tracked in the inherited animators list so inherited cleanup can reach running
            // animators.
            this.animators.add(valueAnimator);
            valueAnimator.start();
        }
    }

    /**
     * Applies the zoom only if it lies within the MapSettings min and max, even when zoom is not
     * limited. Values outside that range are ignored without notice.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoom = MapSettings.getInstance().getMinZoom();
        float maxZoom = MapSettings.getInstance().getMaxZoom();
        MapView mapView = this.mapView;
        // Both bounds are inclusive.
        if (mapView != null && zoom <= maxZoom && zoom >= minZoom) {
            mapView.getController().setZoom(zoom);
        }
    }

    /**
     * Setting true stops both fitBounds and a running fit loop from moving the camera.
     */
    @Override
    public void setUserInteracted(boolean interacted) {
        this.userInteracted2 = interacted;
    }

    /**
     * Draws a track according to its id. -107 goes by balance state, -106 is the alternate track,
     * and -104 is the route track. The route track is static on the special-transport history
     * screen and animated elsewhere. All other ids, and null, are ignored.
     */
    public void drawTrackOfType(OrderTrack track) {
        if (track == null) {
            return;
        }
        int trackType = track.getId();
        switch (trackType) {
            // Track ids are compared directly and only these three are drawn.
            case -107:
                drawTrackByState(track);
                return;
            case -106:
                drawAlternateTrack(track);
                return;
            case -104:
                // The history screen shows the finished route at once, without the step animation.
                if (this.markersDisplayingType == MapScreenType.SPECIAL_TRANSPORT_HISTORY) {
                    drawRouteTrack(track);
                } else {
                    drawRouteTrackAnimated(track);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the route track once as a single line. It does nothing while routeTrackA is set or
     * when shouldShowRoute says no. Null points are skipped. The map is redrawn even when the
     * track had no points.
     */
    private void drawRouteTrack(OrderTrack nextTrack) {
        // routeTrackA acts as the "already drawn" flag, so repeated calls with the same track add
        // nothing.
        if (this.mapView != null && this.routeTrackA == null && shouldShowRoute()) {
            GeoPoint2[] trackImages = nextTrack.getPoints();
            if (trackImages != null && trackImages.length > 0 && this.mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackImages.length);
                for (GeoPoint2 geoPoint2 : trackImages) {
                    if (geoPoint2 != null) {
                        geoPoints.add(new GeoPoint(geoPoint2.getLatitude(), geoPoint2.getLongitude()));
                    }
                }
                this.routeTrackOverlay = new j_2();
                this.routeTrackOverlay.R(geoPoints);
                this.routeTrackOverlay.J().setStrokeWidth(nextTrack.getLineWidth());
                this.routeTrackOverlay.J().setColor(nextTrack.getLineColor());
                this.routeTrackOverlay.P(null);
                // Index 0 puts the track first in the overlay list, so it is drawn under
                // everything else.
                this.mapView.getOverlays().add(0, this.routeTrackOverlay);
                this.routeTrackA = nextTrack;
            }
            if (this.mapView != null && this.mapView.getOverlays() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Splits the route into up to about 100 overlapping pieces and adds them one per stream item,
     * from the end of the route back toward the start. After that it waits 1000 ms, clears the
     * pieces and starts over through finishPlannedStep. The cycle repeats until
     * cancelMarkerAnimation disposes crewsDisposable.
     */
    private void drawPlannedTrackAnimated(OrderTrack nextTrack) {
        GeoPoint2[] trackImages = getRouteTrack(nextTrack);
        if (trackImages != null && trackImages.length > 0 && this.mapView != null) {
            this.waitingForUpdate = false;
            int imagesLength = trackImages.length;
            // Above 100 points, each piece covers len/100 points. 250 points give an offset of 2,
            // so pieces start at 0, 2, …, 248. Up to 100 points, every point starts its own piece.
            int offset = imagesLength > 100 ? Math.max(1, imagesLength / 100) : 1;
            // The array is len × offset long, but only indices that are multiples of offset are
            // filled. The rest stay null and are skipped when added.
            int imageTracksSize = imagesLength * offset;
            TrackPolylineArray:
            {
            }
            j_2[] routeImages = new j_2[imageTracksSize];
            for (int k = 0; k < imagesLength; k += offset) {
                // Each piece runs from k to k + offset inclusive, sharing its last point with the
                // next piece so the line has no gaps. Near the end, copyOfRange pads past the
                // array with nulls, and the null check below skips them.
                GeoPoint2[] subTracks = Arrays.copyOfRange(trackImages, k, offset + k + 1);
                if (subTracks.length > 0) {
                    List<GeoPoint> subPoints = new ArrayList<>(subTracks.length);
                    for (GeoPoint2 subTrack : subTracks) {
                        if (subTrack != null && subTrack.isValid()) {
                            subPoints.add(new GeoPoint(subTrack.getLatitude(), subTrack.getLongitude()));
                        }
                    }
                    j_2 subTrackPolyline = new j_2();
                    subTrackPolyline.R(subPoints);
                    subTrackPolyline.J().setStrokeWidth(nextTrack.getLineWidth());
                    subTrackPolyline.J().setColor(nextTrack.getLineColor());
                    subTrackPolyline.P(null);
                    // Pieces are stored at their start index k.
                    routeImages[k] = subTrackPolyline;
                }
            }
            // Always true once the point array is non-empty.
            if (imageTracksSize > 0) {
                final int imagesLen = imagesLength;
                // The initial delay passed to p8.f_2.T comes from calculateZoomLevel for this
                // point count.
                final long zoomLevel = calculateZoomLevel(trackImages.length, false);
                this.crewsDisposable = p8.f_2.T(zoomLevel, TimeUnit.MILLISECONDS).t0(imagesLen).V(step -> step + 1L).b0().X(AndroidSchedulers.mainThread())
                        .w(step -> addSecondaryTrackStep(imagesLen, routeImages, step)).C(step -> step >= imagesLen)
                        .q(1000L, TimeUnit.MILLISECONDS).X(AndroidSchedulers.mainThread()).w(step -> finishPlannedStep(nextTrack, step))
                        .m0(step -> { }, ErrorReporter.getInstance()::report);
            }
        }
    }

    /**
     * Removes every planned-track piece from the map and redraws, then empties the list. The list
     * is emptied even when the map is missing.
     */
    private void clearSecondaryTracks() {
        if (!this.secondaryTrackOverlays.isEmpty() && this.mapView != null) {
            List<Overlay> mapOverlays = this.mapView.getOverlays();
            if (mapOverlays != null) {
                Iterator<j_2> it = this.secondaryTrackOverlays.iterator();
                while (it.hasNext()) {
                    j_2 polyInfo = it.next();
                    if (polyInfo != null) {
                        mapOverlays.remove(polyInfo);
                    }
                }
            }
            this.mapView.invalidate();
        }
        // Clearing outside the guard keeps the list from holding pieces of a map that is gone.
        this.secondaryTrackOverlays.clear();
    }

    /**
     * Draws the full route once in the background color, under the animated pieces. It does
     * nothing while animTrackOverlay already exists.
     */
    private void drawAnimTrackBackground(OrderTrack nextTrack) {
        // An existing background line is kept even if the track changed. Only removeAnimTrack
        // allows a new one.
        if (this.animTrackOverlay == null && nextTrack != null && this.mapView != null) {
            GeoPoint2[] trackImages = getRouteTrack(nextTrack);
            if (trackImages != null && trackImages.length > 0) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackImages.length);
                for (GeoPoint2 p : trackImages) {
                    if (p != null) {
                        geoPoints.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
                    }
                }
                this.animTrackOverlay = new j_2();
                this.animTrackOverlay.R(geoPoints);
                this.animTrackOverlay.J().setStrokeWidth(nextTrack.getLineWidth());
                // The background uses its own color so the animated pieces drawn in the track
                // color stand out against it.
                this.animTrackOverlay.J().setColor(getAnimTrackBackgroundColor());
                this.animTrackOverlay.P(null);
                this.mapView.getOverlays().add(0, this.animTrackOverlay);
            }
            if (this.mapView.getOverlays() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Adds the piece at index len - step. Step 1 gives the last filled index and step len gives
     * index 0, so the line grows backward from the route's end. Null slots between filled indices
     * add nothing.
     */
    private void addSecondaryTrackStep(int imagesLength, j_2[] routeImages, Long step) throws Exception {
        // With offset 2 and 250 points, step 1 reads index 249, which is null and skipped, and
        // step 2 reads 248.
        j_2 subTrackPolyline = routeImages[imagesLength - step.intValue()];
        if (subTrackPolyline != null && this.mapView.getOverlays() != null) {
            // Each new piece goes to index 0, under the ones already added and under the
            // background line.
            this.mapView.getOverlays().add(0, subTrackPolyline);
            this.mapView.invalidate();
            this.secondaryTrackOverlays.add(subTrackPolyline);
        }
    }

    /**
     * Ends one drawing cycle. It remembers the track as assigned and clears the pieces. It marks
     * the track balanced when getRouteTrack yields nothing, then starts the next cycle.
     */
    private void finishPlannedStep(OrderTrack nextTrack, Long step) throws Exception {
        this.assignedTrack = nextTrack;
        clearSecondaryTracks();
        GeoPoint2[] trackImages = getRouteTrack(nextTrack);
        if (trackImages == null || trackImages.length == 0) {
            setBalancedTrack(nextTrack);
        }
        // With an empty route, drawPlannedTrackAnimated does nothing, and the repeating cycle ends
        // here.
        drawPlannedTrackAnimated(nextTrack);
    }

    /**
     * Draws a non-balanced planned track once as a single line at index 0. It does nothing while
     * routeTrackC is set.
     */
    private void drawPlannedTrack(OrderTrack nextTrack) {
        if (this.mapView != null && this.routeTrackC == null) {
            GeoPoint2[] trackImages = nextTrack.getPoints();
            if (trackImages != null && trackImages.length > 0 && this.mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackImages.length);
                for (GeoPoint2 geoPoint2 : trackImages) {
                    if (geoPoint2 != null) {
                        geoPoints.add(new GeoPoint(geoPoint2.getLatitude(), geoPoint2.getLongitude()));
                    }
                }
                this.plannedTrackOverlay = new j_2();
                this.plannedTrackOverlay.R(geoPoints);
                this.plannedTrackOverlay.J().setStrokeWidth(nextTrack.getLineWidth());
                this.plannedTrackOverlay.J().setColor(nextTrack.getLineColor());
                this.plannedTrackOverlay.P(null);
                // Like the route track, it is drawn under all other overlays.
                this.mapView.getOverlays().add(0, this.plannedTrackOverlay);
                this.routeTrackC = nextTrack;
            }
            if (this.mapView != null && this.mapView.getOverlays() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Removes every animated route piece and forgets assignedTrack. drawRouteTrackAnimated needs
     * assignedTrack to be null before it can run again.
     */
    private void clearAnimatedTracks() {
        if (!this.animatedTrackOverlays.isEmpty() && this.mapView != null) {
            List<Overlay> mapOverlays = this.mapView.getOverlays();
            if (mapOverlays != null) {
                Iterator<j_2> it = this.animatedTrackOverlays.iterator();
                while (it.hasNext()) {
                    j_2 polyInfo = it.next();
                    if (polyInfo != null) {
                        mapOverlays.remove(polyInfo);
                    }
                }
            }
            this.mapView.invalidate();
        }
        this.animatedTrackOverlays.clear();
        // Clearing assignedTrack here also affects the client-in-car check in refreshTracks.
        this.assignedTrack = null;
    }

    /**
     * Removes the background line under the animated planned track, so drawAnimTrackBackground can
     * draw a new one.
     */
    private void removeAnimTrack() {
        if (this.mapView != null && this.animTrackOverlay != null) {
            List<Overlay> overlays = this.mapView.getOverlays();
            if (overlays != null) {
                overlays.remove(this.animTrackOverlay);
                this.animTrackOverlay = null;
            }
        }
    }

    /**
     * Hides the route when the track is empty or a hiding flag is set. Otherwise it animates the
     * route piece by piece, like the planned track, but only once. After the last piece and a 1000
     * ms pause, the track is marked assigned and finishTrackStep draws it as one static line.
     */
    private void drawRouteTrackAnimated(OrderTrack nextTrack) {
        if (nextTrack == null || nextTrack.getPoints() == null || nextTrack.getPoints().length == 0
                || CrewTypeManager.getInstance().isRouteHidden() || CrewTypeManager.getInstance().isRoutePreviewHidden() || CrewTypeManager.getInstance().isRouteTrackHidden()) {
            // Hiding also stops a running step animation and re-enables canUpdateMarkers.
            cancelSecondaryAnimation();
            clearAnimatedTracks();
            this.mapView.getOverlays().remove(this.routeTrackOverlay);
            this.routeTrackA = null;
            this.routeTrackOverlay = null;
            return;
        }
        // canUpdateMarkers is false while an animation runs, so a second call cannot start
        // another. No assignedTrack means this route has not been shown yet.
        if (this.canUpdateMarkers && this.mapView != null && this.assignedTrack == null) {
            GeoPoint2[] trackImages = getTrackPoints(nextTrack);
            // When isRouteEndsValid says so, the points are reversed in place before splitting.
            // The backward drawing order then runs over the other direction.
            if (isRouteEndsValid(trackImages)) {
                ArrayUtils.reverse(trackImages);
            }
            // At least two points are needed to draw a line.
            if (trackImages != null && trackImages.length > 1) {
                int imagesLength = trackImages.length;
                int offset = imagesLength > 100 ? Math.max(1, imagesLength / 100) : 1;
                int imageTracksSize = imagesLength * offset;
                j_2[] routeImages = new j_2[imageTracksSize];
                for (int k = 0; k < imagesLength; k += offset) {
                    GeoPoint2[] subTracks = Arrays.copyOfRange(trackImages, k, offset + k + 1);
                    if (subTracks.length > 0) {
                        List<GeoPoint> subPoints = new ArrayList<>(subTracks.length);
                        for (GeoPoint2 p : subTracks) {
                            if (p != null && p.isValid()) {
                                subPoints.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
                            }
                        }
                        j_2 subTrackPolyline = new j_2();
                        subTrackPolyline.R(subPoints);
                        subTrackPolyline.J().setStrokeWidth(nextTrack.getLineWidth());
                        subTrackPolyline.J().setColor(nextTrack.getLineColor());
                        subTrackPolyline.P(null);
                        routeImages[k] = subTrackPolyline;
                    }
                }
                if (imageTracksSize > 0) {
                    final int imagesLen = imagesLength;
                    // Stays false until finishTrackStep or cancelSecondaryAnimation. While false,
                    // showMarkers also skips its full clear.
                    this.canUpdateMarkers = false;
                    final long zoomLevel = calculateZoomLevel(trackImages.length, true);
                    // The stream uses the same lambdas as the planned track. Its terminal
                    // callback, finishTrackStep, replaces the pieces' job with a single static
                    // route line. The initial delay comes from calculateZoomLevel with its flag
                    // set to true.
                    this.geocodeListener = p8.f_2.T(zoomLevel, TimeUnit.MILLISECONDS).t0(imagesLen).V(step -> step + 1L).b0().X(AndroidSchedulers.mainThread())
                            .w(step -> addTrackStep(imagesLen, routeImages, step)).C(step -> step >= imagesLen)
                            .q(1000L, TimeUnit.MILLISECONDS).X(AndroidSchedulers.mainThread()).w(step -> onRouteTrackShown(nextTrack, step))
                            .m0(step -> finishTrackStep(nextTrack, step), ErrorReporter.getInstance()::report);
                }
            }
        }
    }

    /**
     * Same index math as addSecondaryTrackStep. The pieces are kept in animatedTrackOverlays so
     * clearAnimatedTracks can remove them.
     */
    private void addTrackStep(int imagesLength, j_2[] routeImages, Long step) throws Exception {
        j_2 subTrackPolyline = routeImages[imagesLength - step.intValue()];
        if (subTrackPolyline != null && this.mapView.getOverlays() != null) {
            this.mapView.getOverlays().add(0, subTrackPolyline);
            this.mapView.invalidate();
            this.animatedTrackOverlays.add(subTrackPolyline);
        }
    }

    /**
     * Marks the route as shown, which blocks a new animation until clearAnimatedTracks. It marks
     * the track balanced when getRouteTrack yields nothing.
     */
    private void onRouteTrackShown(OrderTrack nextTrack, Long step) throws Exception {
        this.assignedTrack = nextTrack;
        GeoPoint2[] trackImages = getRouteTrack(nextTrack);
        if (trackImages == null || trackImages.length == 0) {
            setBalancedTrack(nextTrack);
        }
    }

    /**
     * Allows the next animation and draws the full route as one line. drawRouteTrack does nothing
     * if routeTrackA is already set.
     */
    private void finishTrackStep(OrderTrack nextTrack, Long step) throws Exception {
        this.canUpdateMarkers = true;
        drawRouteTrack(nextTrack);
    }

    /**
     * Draws the alternate track once as a single line. It does nothing while routeTrackB is set.
     */
    private void drawAlternateTrack(OrderTrack nextTrack) {
        if (this.mapView != null && this.routeTrackB == null) {
            GeoPoint2[] trackImages = nextTrack.getPoints();
            if (trackImages != null && trackImages.length > 0 && this.mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackImages.length);
                for (GeoPoint2 geoPoint2 : trackImages) {
                    if (geoPoint2 != null) {
                        geoPoints.add(new GeoPoint(geoPoint2.getLatitude(), geoPoint2.getLongitude()));
                    }
                }
                this.alternateTrackOverlay = new j_2();
                this.alternateTrackOverlay.R(geoPoints);
                this.alternateTrackOverlay.J().setStrokeWidth(nextTrack.getLineWidth());
                this.alternateTrackOverlay.J().setColor(nextTrack.getLineColor());
                this.alternateTrackOverlay.P(null);
                // Index 3 is valid only because setupMapView added four base overlays first. This
                // puts the line just before the last base overlay.
                this.mapView.getOverlays().add(3, this.alternateTrackOverlay);
                this.routeTrackB = nextTrack;
            }
            if (this.mapView != null && this.mapView.getOverlays() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Starts one pulse at the order's first route point and remembers that point as the departure
     * position. It does nothing without an order or without coordinates. Each call adds another
     * pulse, even while earlier ones still run.
     */
    @Override
    protected void updateCrewPositions() {
        if (this.mapView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                AddressData start = order.getFirstRoutePoint();
                if (start != null && start.hasCoordinates()) {
                    this.lastDeparturePosition = new GeoPoint2(start.getLatitude(), start.getLongitude());
                    GeoPoint point = new GeoPoint(start.getLatitude(), start.getLongitude());
                    // The measurement runs only while the stored value is 0, so later zoom changes
                    // do not refresh it.
                    if (this.screenWidthMeters == 0) {
                        this.screenWidthMeters = (int) getScreenWidthInMeters();
                    }
                    // The pulse starts as a 10 px bitmap in the translucent accent color.
                    PulseOverlay pulseOverlay = createPulseOverlay(createPulseDrawable(this.accentTranslucentColor, 10), point);
                    this.pulseOverlays.add(pulseOverlay);
                    if (this.mapView.getOverlays() != null) {
                        // Index 1 places the pulse among the base overlays, before markers
                        // inserted at index 2.
                        this.mapView.getOverlays().add(1, pulseOverlay);
                    }
                    this.mapView.invalidate();
                    if (pulseOverlay != null) {
                        animatePulse(pulseOverlay);
                    }
                }
            }
        }
    }

    /**
     * Builds a square bitmap of size × size px from the round_marker drawable, tinted with the
     * color. It returns null when the resource or tinting fails, and animatePulse then skips the
     * overlay.
     */
    private Drawable createPulseDrawable(int pulseColor, int size) {
        Drawable pulse = ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        if (pulse != null) {
            Drawable tintedPulse = BitmapUtils.tint(pulse, pulseColor);
            if (tintedPulse != null) {
                // Rebuilding the bitmap at the new size on every frame is how the pulse grows.
                Bitmap pulseBitmap = BitmapUtils.toBitmap(tintedPulse, size, size);
                return new BitmapDrawable(getResources(), pulseBitmap);
            }
        }
        return null;
    }

    /**
     * Sets up a PulseOverlay the same way createMarkerOverlay sets up markers, using an L value of
     * 0.5 on both axes. It returns null before the map exists.
     */
    private PulseOverlay createPulseOverlay(Drawable icon, GeoPoint osmGeo) {
        if (this.mapView != null) {
            PulseOverlay pulseOverlay = new PulseOverlay(this.mapView);
            pulseOverlay.P(null);
            pulseOverlay.N(true);
            pulseOverlay.O(icon);
            pulseOverlay.R(osmGeo);
            // The same L values that non-system markers use.
            pulseOverlay.L(0.5f, 0.5f);
            return pulseOverlay;
        }
        return null;
    }

    /**
     * Animates the pulse color from the translucent to the light accent over 6 s with an
     * accelerating curve, growing the circle on each frame. On end or cancel, the pulse leaves
     * both the list and the map. Without an icon, nothing animates and the overlay stays on the
     * map.
     */
    public void animatePulse(final PulseOverlay pulseOverlay) {
        Drawable icon = pulseOverlay.D();
        pulseOverlay.setPulseSize(10);
        // A null icon, from a failed createPulseDrawable, leaves the pulse as added, unanimated.
        if (icon != null) {
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            // The colors are interpolated through the inherited argbEvaluator, which
            // updatePulseFrame reads as an Integer.
            valueAnimator.setIntValues(this.accentTranslucentColor, this.accentLightColor);
            valueAnimator.setEvaluator(this.argbEvaluator);
            // Each frame grows the size by 2 px from 10. At 60 frames per second, 6 s is about 360
            // frames, or roughly 730 px by the end.
            valueAnimator.addUpdateListener(valueAnimator2 -> updatePulseFrame(pulseOverlay, valueAnimator2));
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                // A cancel is followed by onAnimationEnd, so removal runs twice. The second
                // removal finds nothing.
                @Override
                public void onAnimationCancel(Animator animation) {
                    RouteMapView.this.pulseOverlays.remove(pulseOverlay);
                    if (RouteMapView.this.mapView != null && RouteMapView.this.mapView.getOverlays() != null) {
                        RouteMapView.this.mapView.getOverlays().remove(pulseOverlay);
                    }
                    RouteMapView.this.invalidate();
                    super.onAnimationCancel(animation);
                }

                // Normal completion removes the pulse, so only running pulses stay in
                // pulseOverlays.
                @Override
                public void onAnimationEnd(Animator animation) {
                    RouteMapView.this.pulseOverlays.remove(pulseOverlay);
                    if (RouteMapView.this.mapView != null && RouteMapView.this.mapView.getOverlays() != null) {
                        RouteMapView.this.mapView.getOverlays().remove(pulseOverlay);
                    }
                    RouteMapView.this.invalidate();
                    super.onAnimationEnd(animation);
                }
            });
            // The duration is fixed. The growth comes from frame count, not from this value.
            valueAnimator.setDuration(PULSE_ANIMATION_DURATION);
            valueAnimator.start();
        }
    }

    /**
     * Grows the pulse by 2 px and redraws it with the frame's color.
     */
    private void updatePulseFrame(PulseOverlay pulseOverlay, ValueAnimator animator) {
        int color = (Integer) animator.getAnimatedValue();
        // Growth is per frame, so a slower device ends with a smaller circle.
        pulseOverlay.setPulseSize(pulseOverlay.getPulseSize() + 2);
        pulseOverlay.O(createPulseDrawable(color, pulseOverlay.getPulseSize()));
        pulseOverlay.K(0.75f);
        ViewGroup group = this.mapView;
        if (group != null) {
            group.invalidate();
        }
    }

    /**
     * Builds the overlay for one marker. It sets the marker id as text through A, a tap handler, a
     * drawable rendered from the crew marker view, and L values. System markers get 0.5, 0.75 and
     * all others 0.5, 0.5. It returns null without data or map.
     */
    private d_2 createMarkerOverlay(MarkerData markerData) {
        if (markerData == null || this.mapView == null) {
            return null;
        }
        d_2 markerOverlay = new d_2(this.mapView);
        markerOverlay.P(null);
        markerOverlay.N(true);
        if (markerData.getId() != null) {
            // The removal and lookup code parse u() back into this id. A marker with a null id
            // gets no id text, so that code skips it.
            markerOverlay.A(markerData.getId().toString());
            markerOverlay.Q((markerOverlay2, mapView) -> onMarkerTap(markerData, markerOverlay2, mapView));
        }
        markerOverlay.O(createMarkerDrawable(markerData));
        // System markers use a different second L value than other markers.
        if (!isSystemMarker(markerData)) {
            markerOverlay.L(0.5f, 0.5f);
        } else {
            markerOverlay.L(0.5f, 0.75f);
        }
        return markerOverlay;
    }

    /**
     * Renders the crew marker view, styled by the marker's filtered state, into a bitmap drawable.
     */
    private Drawable createMarkerDrawable(MarkerData markerData) {
        Bitmap bitmap = BitmapUtils.createBitmapFromView(createCrewMarkerView(markerData, isFilteredMarker(markerData)));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Returns the scale for positive-id markers. When isNotMatchingCrewGroup is false, every
     * marker is scaled 1. The scale is also 1 for order addresses, selected markers, and order
     * crews while they are not reduced. Other markers get 0.5 on the GOOGLE map type and 0.65
     * otherwise.
     */
    protected float markerScale(MarkerData markerData) {
        // This check runs first and takes precedence over every other rule.
        if (!isNotMatchingCrewGroup()) {
            return 1.0f;
        }
        // Order crews keep full size unless OrderManager reports reduced crew markers.
        if (isOrderedCrewState() && isOrderCrew(markerData.getId())) {
            if (OrderManager.getInstance().isCrewMarkersReduced()) {
                return this.mapType != MapSettings.MapType.GOOGLE ? 0.65f : 0.5f;
            }
            return 1.0f;
        } else if (isOrderAddressId(markerData.getId().intValue()) || markerData.isSelected()) {
            return 1.0f;
        } else {
            return this.mapType == MapSettings.MapType.GOOGLE ? 0.5f : 0.65f;
        }
    }

    /**
     * Stops the route-track step animation and lets it be started again. canUpdateMarkers is
     * restored even if nothing was running.
     */
    private void cancelSecondaryAnimation() {
        s8.b_2 disposable = this.geocodeListener;
        if (disposable != null) {
            disposable.e();
            this.geocodeListener = null;
        }
        // Without this, a hidden or dropped route would leave canUpdateMarkers false, blocking
        // both new route animations and showMarkers' full clear.
        this.canUpdateMarkers = true;
    }

    /**
     * Stops the repeating planned-track cycle and sets waitingForUpdate, so the next balanced
     * track is drawn again by drawTrackByState.
     */
    private void cancelMarkerAnimation() {
        s8.b_2 disposable = this.crewsDisposable;
        if (disposable != null) {
            disposable.e();
            this.crewsDisposable = null;
        }
        // Set even when nothing was running. Any later balanced track then restarts the animation.
        this.waitingForUpdate = true;
    }

    /**
     * Every 2 s, animates the camera to the position at targetZoom over 250 ms. On the ripple
     * screen with a single address, it lowers targetZoom by 0.01 per pass while above 13, a slow
     * zoom out: going from 16 to 13 takes 300 passes, about 10 minutes. Any other case ends the
     * loop and lets updates through again.
     */
    private void startFollowingPosition(final GeoPoint2 position) {
        this.uiHandler = new Handler();
        this.followRunnable = new Runnable() {
            @Override
            public void run() {
                // With no map, the pass does nothing and does not repost, so suppressUpdates is
                // not cleared here.
                if (RouteMapView.this.mapView != null) {
                    GeoPoint geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
                    RouteMapView.this.mapView.getController().animateTo(geoPoint, RouteMapView.this.targetZoom, 250L);
                    // The zoom only decreases on the single-address ripple screen. Elsewhere, the
                    // first pass also ends the loop.
                    if (RouteMapView.this.targetZoom > 13.0d && RouteMapView.this.isRippleSingleAddress()) {
                        RouteMapView.this.targetZoom -= 0.009999999776482582d;
                        if (RouteMapView.this.uiHandler != null) {
                            RouteMapView.this.uiHandler.postDelayed(this, 2000L);
                        }
                    } else if (RouteMapView.this.uiHandler != null) {
                        RouteMapView.this.uiHandler.removeCallbacks(this);
                        RouteMapView.this.suppressUpdates = false;
                    }
                }
            }
        };
        // The first pass waits 2 s as well, so the camera does not move at once.
        this.uiHandler.postDelayed(this.followRunnable, 2000L);
    }

    /**
     * Stops the follow loop so it does not post again after the map stops. Both the handler and
     * the runnable must be set.
     */
    @Override
    public void onMapStopped() {
        Handler handler = this.uiHandler;
        if (handler != null) {
            Runnable runnable = this.followRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.uiHandler = null;
                this.followRunnable = null;
            }
        }
    }

    /**
     * Also stops a running double-tap zoom before the inherited cancellation. canAnimate is not
     * restored here.
     */
    @Override
    public void cancelAnimations() {
        s8.b_2 disposable = this.zoomDisposable;
        if (disposable != null && !disposable.k()) {
            this.zoomDisposable.e();
        }
        super.cancelAnimations();
    }

    @Override
    public void onMapPaused() {
    }

    /**
     * setupMapView runs 500 ms later. Until then, mapView is null and isMapLoaded reports false.
     */
    @Override
    public void initMapView() {
        // The delay uses a Handler on the calling thread, so that thread must have a looper.
        new Handler().postDelayed(() -> setupMapView(), 500L);
    }

    @Override
    public void onMapResumed() {
    }

    /**
     * Removes every pulse overlay from the map and empties the list. Their animators keep running,
     * and their end callbacks later find nothing to remove.
     */
    @Override
    protected void restartAnimations() {
        if (this.mapView != null && !this.pulseOverlays.isEmpty()) {
            for (PulseOverlay pulseOverlay : this.pulseOverlays) {
                if (pulseOverlay != null && this.mapView.getOverlays() != null) {
                    this.mapView.getOverlays().remove(pulseOverlay);
                }
            }
        }
        this.pulseOverlays.clear();
    }

    /**
     * Removes markers and tracks, stops both track animations, then releases the map listener and
     * tile cache. clearAnimatedTracks also forgets assignedTrack.
     */
    @Override
    public void clearMapObjects() {
        removeAllMarkers();
        clearSecondaryTracks();
        cancelMarkerAnimation();
        cancelSecondaryAnimation();
        clearAnimatedTracks();
        releaseMapResources();
    }

    /**
     * The map counts as loaded as soon as setupMapView has found the MapView, whether or not tiles
     * have loaded.
     */
    @Override
    protected boolean isMapLoaded() {
        return this.mapView != null;
    }

    /**
     * Removes the zoom listener and clears the tile cache. The route track overlay is removed from
     * the map, but routeTrackOverlay keeps its reference.
     */
    private void releaseMapResources() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.removeMapListener(this.mapTouchListener);
            // Clearing the cache frees tile memory. Tiles load again if the map is shown later.
            this.mapView.getTileProvider().clearTileCache();
            if (this.routeTrackOverlay != null && this.mapView.getOverlays() != null) {
                this.mapView.getOverlays().remove(this.routeTrackOverlay);
            }
        }
    }

    /**
     * Redraws by setting the zoom to the MapSettings maximum, whatever the current zoom.
     */
    @Override
    public void redrawMarkers() {
        if (this.mapView != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            this.mapView.getController().setZoom(maxZoom);
        }
    }

    /**
     * Sets the tile source xc.f_2.a and then tunes the tile cache. Called from setupMapView with
     * the newly found MapView.
     */
    protected void setDataSource(MapView mapView) {
        mapView.setTileSource(xc.f_2.a);
        configureTileProvider();
    }

    /**
     * Turns off DPI scaling of tiles, clears protected tile entries and cached tiles, and stops
     * automatic cache growth. It marks memory as stressed in the tile cache.
     */
    protected void configureTileProvider() {
        if (this.mapView != null) {
            this.mapView.setTilesScaledToDpi(false);
            // Clearing the protected entries lets every cached tile be evicted.
            this.mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();
            this.mapView.getTileProvider().clearTileCache();
            this.mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            this.mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * Stops any camera animation and clears suppressUpdates, so a stuck fit or follow state no
     * longer blocks moveCameraWithZoom.
     */
    @Override
    public void refreshMapState() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            this.suppressUpdates = false;
        }
    }

    // Converts the change of the pinch span into a zoom level delta
    private float scaleToZoomDelta(float span, float previousSpan) {
        // Logarithm of the span ratio to base π. Example: 200 to 300 px gives ln 1.5 / ln π ≈
        // 0.405 / 1.145 ≈ 0.35 zoom levels. Shrinking the span gives negative values.
        return (float) (Math.log(span / previousSpan) / Math.log(3.141592653589793));
    }

    /**
     * Handles pinch zoom itself. Steps are taken at most every 20 ms. Each step converts the
     * change in span since the last step into a zoom delta and adds it to currentZoom2. It then
     * recenters on the anchor captured at the first step, so the zoom pivots around the pin point,
     * or the touch point when there is no pin.
     */
    private void initPinchDetector() {
        this.pinchHandler = new GestureHandler(new GestureHandler.Listener() {
            @Override
            public void onGestureEnd() {
                RouteMapView.this.resetPinchState();
                RouteMapView.this.scheduleTouchUnlock();
            }

            @Override
            public void onScale(GestureHandler.Event event) {
                if (RouteMapView.this.mapView != null) {
                    // The timestamps come from the gesture events. Steps less than 20 ms after the
                    // last one are skipped, and their span change is folded into the next step.
                    if (event.getTimestamp() - RouteMapView.this.lastPinchTime >= 20L) {
                        // -1 marks a fresh pinch. Its first span becomes the baseline, and the
                        // zoom is read from the map.
                        if (RouteMapView.this.minZoom == -1.0f) {
                            RouteMapView.this.minZoom = event.getSpan();
                            RouteMapView.this.currentZoom2 = (float) RouteMapView.this.mapView.getZoomLevelDouble();
                        }
                        RouteMapView.this.lastPinchTime = event.getTimestamp();
                        // getCenterPoint(true) decides between pin and touch anchoring. Its null
                        // result selects the touch branch.
                        LatLng focusPoint = RouteMapView.this.getCenterPoint(true);
                        LatLng mapCurrentPoint = RouteMapView.this.getMapCurrentPoint();
                        // currentZoom2 grows by every delta, even ones the checks below do not
                        // apply. A refused step still moves the zoom of the next applied one.
                        float zoomDelta = RouteMapView.this.scaleToZoomDelta(event.getSpan(), RouteMapView.this.minZoom);
                        RouteMapView.this.currentZoom2 += zoomDelta;
                        GeoPoint center;
                        // The anchor stays fixed for the whole pinch. Only the first step's focus
                        // point is used.
                        if (focusPoint != null) {
                            if (RouteMapView.this.lastPinPoint == null) {
                                RouteMapView.this.lastPinPoint = focusPoint;
                            }
                            GeoPoint2 pinPoint = new GeoPoint2();
                            pinPoint.setLatitude(RouteMapView.this.lastPinPoint.latitude);
                            pinPoint.setLongitude(RouteMapView.this.lastPinPoint.longitude);
                            GeoPoint2 targetPoint = RouteMapView.this.offsetForPin(pinPoint, RouteMapView.this.currentZoom2 - 0.0027f, false);
                            center = new GeoPoint(targetPoint.getLatitude(), targetPoint.getLongitude());
                            // Deltas within ±0.01 are not applied, which keeps the camera still
                            // for tiny changes. canZoomBy refuses steps that would leave the zoom
                            // range.
                            if (RouteMapView.this.mapView != null && RouteMapView.this.canZoomBy(zoomDelta) && (zoomDelta > 0.01f || zoomDelta < -0.01f)) {
                                RouteMapView.this.mapView.getController().setCenter(center);
                                RouteMapView.this.mapView.getController().setZoom(RouteMapView.this.currentZoom2);
                            }
                        } else if (RouteMapView.this.mapView != null) {
                            // Touch anchoring keeps the point that was under the fingers at the
                            // start.
                            if (RouteMapView.this.lastPinPoint == null) {
                                RouteMapView.this.lastPinPoint = mapCurrentPoint;
                            }
                            GeoPoint2 pinPoint = new GeoPoint2();
                            pinPoint.setLatitude(RouteMapView.this.lastPinPoint.latitude);
                            pinPoint.setLongitude(RouteMapView.this.lastPinPoint.longitude);
                            GeoPoint2 targetPoint = RouteMapView.this.offsetForTouch(pinPoint, RouteMapView.this.currentZoom2 - 0.0027f);
                            center = new GeoPoint(targetPoint.getLatitude(), targetPoint.getLongitude());
                            if (RouteMapView.this.canZoomBy(zoomDelta) && (zoomDelta > 0.01f || zoomDelta < -0.01f)) {
                                RouteMapView.this.mapView.getController().setCenter(center);
                                RouteMapView.this.mapView.getController().setZoom(RouteMapView.this.currentZoom2);
                            }
                        }
                        // Any pinch step, applied or not, stops the gesture from counting as a map
                        // tap.
                        RouteMapView.this.mapClickAllowed = false;
                        // The baseline moves to this step's span, so each delta measures only the
                        // change since the last step.
                        RouteMapView.this.minZoom = event.getSpan();
                    }
                }
            }
        });
    }

    /**
     * Double tap zooms toward the MapSettings maximum, pivoting on the pin point when there is
     * one. Otherwise it uses the tapped point kept under the touch.
     */
    private void initDoubleTapDetector() {
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                LatLng focusPoint = RouteMapView.this.getCenterPoint(false);
                LatLng clickPoint = RouteMapView.this.getClickPoint();
                // The target is the settings maximum even when zoom is not limited, and
                // stepZoomAnimation's 1.125× cap may stop earlier.
                int maxZoom = MapSettings.getInstance().getMaxZoom();
                RouteMapView.this.canAnimate = false;
                // canAnimate is false during the zoom, so moveCamera calls cannot fight it.
                // stepZoomAnimation restores it when done.
                RouteMapView.this.startDoubleTapZoom(focusPoint != null ? focusPoint : clickPoint, maxZoom, focusPoint == null);
                RouteMapView.this.mapClickAllowed = false;
                return true;
            }
        });
    }

    /**
     * Routes touches between the map and the pinch handler. The first finger goes to the map. A
     * second finger sends everything to pinchHandler and keeps it away from the map until all
     * fingers lift, and lifting resets the state. The double-tap detector sees every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        this.touchEvent = event;
        int actionMasked = event.getActionMasked();
        // A new gesture starts with pinch off, so single-finger drags go straight to the map.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.pointerCount = 1;
            this.passTouchToMap = true;
            this.pinchAllowed = false;
        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            this.pointerCount = 0;
            this.passTouchToMap = true;
            this.pinchAllowed = true;
            resetPinchState();
            scheduleTouchUnlock();
        } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger takes the map off the touch stream for the rest of the gesture.
            this.pointerCount++;
            this.passTouchToMap = false;
            this.pinchAllowed = true;
        } else if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one finger leaves passTouchToMap false. With one finger left, events go
            // neither to the map nor to the pinch handler, and are consumed.
            this.pointerCount--;
        }
        GestureDetector gestureDetector = this.gestureDetector;
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // Only multi-finger events reach the pinch handler, and they are consumed there.
        if (this.pinchAllowed && this.pointerCount > 1) {
            GestureHandler handler = this.pinchHandler;
            if (handler != null) {
                handler.onTouchEvent(event);
                return true;
            }
        }
        // The map gets single-finger events only while passTouchToMap is still true.
        if (this.passTouchToMap && this.pointerCount == 1) {
            try {
                return super.dispatchTouchEvent(event);
            } catch (NullPointerException e) {
                // A NullPointerException from the map's touch handling is reported, and the event
                // is returned as not handled.
                ErrorReporter.getInstance().report(e);
                return false;
            }
        }
        // Events the map does not get are still reported as handled, so parent views do not take
        // them.
        return true;
    }

    /**
     * Builds log text listing the marker ids on the map.
     */
    private static class OverlayIdLogger {
        /**
         * Set by describeOverlays to the number of marker overlays with an id. It must be read
         * right after that call, as showMarkers does.
         */
        private static int validIdCount;

        /**
         * Returns the ids of all marker overlays in list order, comma-separated, with "NO ID" for
         * empty ones. It resets the valid-id count first, and returns an empty string when there
         * is no map or overlay list.
         */
        private static String describeOverlays(MapView mapView) {
            validIdCount = 0;
            if (mapView == null) {
                return "";
            }
            StringBuilder idsList = new StringBuilder();
            if (mapView.getOverlays() != null) {
                for (Overlay mapOverlay : Collections.unmodifiableList(mapView.getOverlays())) {
                    if (mapOverlay instanceof d_2) {
                        d_2 markerOverlay = (d_2) mapOverlay;
                        String id;
                        if (TextUtils.isEmpty(markerOverlay.u())) {
                            id = "NO ID";
                        } else {
                            validIdCount++;
                            id = markerOverlay.u();
                        }
                        idsList.append(id);
                        idsList.append(",");
                    }
                }
                return trimTrailingComma(idsList.toString());
            }
            return "";
        }

        /**
         * Drops the last character, which is always the trailing comma when the builders add ","
         * after each id. Empty or null text gives an empty string.
         */
        private static String trimTrailingComma(String text) {
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            return text.substring(0, text.length() - 1);
        }
    }

    /** A balanced track may be redrawn (see drawTrackByState). */
    private boolean waitingForUpdate = true;
    /** The route-fit zoom's direction: -1 in, 1 out, 0 none. */
    private int zoomDirection;
    /**
     * Set to true by finishZoomStep when the zoom crosses ZOOM_LIMIT. Nothing in this class resets
     * it.
     */
    private boolean zoomThresholdCrossed;
    /** The time of the last pinch step applied. */
    private long lastPinchTime;
    /** Whether the crew markers were last drawn filtered. */
    private boolean markersFiltered;
    /** Fingers down, and whether the map gets the touch or the pinch handler does. */
    private int pointerCount;
    /**
     * Cleared when a second finger lands, and set again on the next down, up or cancel.
     */
    private boolean passTouchToMap = true;
    /**
     * Off at the first finger down. On after any finger is added, or when the gesture ends.
     */
    private boolean pinchAllowed;
    /** A tap on the map selects; a pinch or double tap in the same gesture does not. */
    private boolean mapClickAllowed = true;
}
