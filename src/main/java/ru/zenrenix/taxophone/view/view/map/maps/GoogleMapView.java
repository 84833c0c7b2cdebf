/*
 * Shows crew markers, system markers, route lines and ripple circles on a Google map inside a
 * SupportMapFragment, and turns camera moves and touches into the pin position and events the base
 * view publishes. showMarkers is the main entry: it drops stale markers, refreshes routes, then
 * adds or updates markers and plays each marker's AnimationStep queue one leg at a time through
 * ValueAnimators. Route tracks are drawn either whole or chunk by chunk from timed subscriptions,
 * and each Polyline field is paired with the OrderTrack it shows. Pinch zoom is computed from
 * gesture spans in dispatchTouchEvent, because the map's own zoom gestures are turned off. Map
 * work is skipped while googleMap is null, which holds before onMapReady sets it and after
 * clearMap clears it.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.address3.AddressData;
import config.AppConfig;
import app.crew.CrewTypeManager;
import debug.DebugFlags;
import app.util.ArrayUtils;
import app.util.DisplayUtils;
import app.util.GeoUtils;
import app.util.NumberUtils;
import mapmodel.GeoPoint2;
import mapmodel.MapScreenType;
import mapmodel.MarkerData;
import mapmodel.OrderTrack;
import mapsettings.MapSettings;
import route.AnimationStep;
import map.overlays.CrewMarkerFactory;
import fl.CustomMarkerView;
import app.order2.Order;
import app.order.OrderManager;
import promo.PromoManager;
import logging.ErrorReporter;
import app.service.ServiceState;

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

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.GestureHandler;
import ru.zenrenix.taxophone.view.view.base.TouchListener;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

@SuppressWarnings("ConstantConditions")
public class GoogleMapView extends BaseMapView {

    /**
     * Camera zoom when a double-tap follow starts; followCamera stops stepping the zoom once it
     * reaches 1.125 times this value.
     */
    private float zoomAtStart;

    static {
        // Loads the native library behind getWatermark and getCopyrights; it must load before
        // hideWatermarkViews calls them, or the native calls fail with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Set in onMapReady and set back to null in clearMap; almost every method checks it first, so
     * calls made before the map is ready or after clearSubscriptions do nothing.
     */
    protected GoogleMap googleMap;
    private GestureHandler gestureHandler;

    /**
     * Whole route line drawn by drawTrack; routeTrackA holds the OrderTrack it shows, and the two
     * are set and cleared together so drawTrack draws only while both are null.
     */
    private Polyline trackPolyline;
    /**
     * Line for OrderTrack id -106, paired with routeTrackB; refreshRoutes removes it when the
     * order's free-crew points change or run out.
     */
    private Polyline alternatePolyline;
    /**
     * Static line for a non-animated -107 track, paired with routeTrackC; removed when the order's
     * busy-crew points change, or on the ORDER_EDIT and CHAT screens.
     */
    private Polyline secondaryPolyline;
    /**
     * Background copy of the animated -107 route, drawn at z-index 3 by drawAnimTrack, so the
     * chunked segments at z-index 2 draw beneath it.
     */
    private Polyline animTrackPolyline;
    /**
     * Chunk segments added one tick at a time by drawBackgroundRoute's subscription;
     * startTrackAnim clears them before each new pass.
     */
    private final List<Polyline> animPolylines = new ArrayList<>();
    /**
     * Chunk segments of the -104 track drawn by drawRouteAnim; drawRouteAnim starts a new pass
     * only while this list is empty.
     */
    private final List<Polyline> routePolylines = new ArrayList<>();

    /**
     * Maps each Marker on the map to the MarkerData it shows, which holds its id, animation queue
     * and current step; markers are added to the map and to this map together, and removed from
     * both together.
     */
    private final HashMap<Marker, MarkerData> markerItems = new HashMap<>(AppConfig.getInstance().getMarkersCapacity());

    /**
     * Copy-on-write lets restartAnimations iterate while fade listeners remove circles, without
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Circle> circles = new CopyOnWriteArrayList<>();
    /**
     * The number of fingers on the map during the current touch.
     */
    private int lastZoomLevel;
    /**
     * Set by a scale gesture, so the touch that ends it does not start the tap animation.
     */
    private boolean skipNextAnimation;

    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Builds the listener that ends one animated leg. A cancelled leg stores how much of its time
     * is left so the next animateMarker call resumes the leg; a finished leg either starts the
     * next leg or parks the marker on the end step.
     */
    private Animator.AnimatorListener createMarkerAnimationListener(
            final Marker marker,
            final AnimationStep startPoint,
            final AnimationStep endPoint,
            final long delay,
            final ValueAnimator valueAnimator,
            final MarkerData marketData,
            final Queue<AnimationStep> queue) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                marketData.setAnimationCanceled(false);
                // Only the marker whose id is 82 is traced to ErrorReporter; the same check guards
                // every MARKERS_ANIM log in this class.
                if (marketData.getId() == 82) {
                    ErrorReporter.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                // The start time is what onAnimationEnd subtracts from to find how much of a
                // cancelled leg is left.
                startPoint.setStartTime(System.currentTimeMillis());
                startPoint.setRemainingTime(0L);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                marketData.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (marketData.isAnimationCanceled()) {
                    long animTime = System.currentTimeMillis() - startPoint.getStartTime();

                    if (marketData.getId() == 82) {
                        ErrorReporter.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    // Example: a 3000 ms leg cancelled after 1200 ms leaves 1800, which
                    // animateMarker then uses as the duration. If the elapsed time is past the
                    // duration, 0 is stored, and animateMarker reads 0 as no remaining time and
                    // uses the full duration.
                    startPoint.setRemainingTime(Math.max(delay - animTime, 0));

                    // startPoint's position was moved to the last interpolated point by
                    // onMarkerAnimUpdate, so takeNextTrackPoint hands this step back and the leg
                    // resumes from where the marker stopped.
                    marketData.setCurrentStep(startPoint);
                } else {
                    if (marketData.getId() == 82) {
                        ErrorReporter.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // The leg's target is still at the head of the queue, so clearing the current
                    // step makes takeNextTrackPoint poll it as the start of the next leg.
                    if (!queue.isEmpty()) {

                        marketData.setCurrentStep(null);
                        GoogleMapView.this.animateMarker(marker);
                    } else {
                        marketData.setCurrentStep(endPoint);
                    }
                }
                // Drops the finished or cancelled animator from the shared animators list, so that
                // list holds only legs that are still running.
                animators.remove(valueAnimator);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Each frame of a leg goes to onMarkerAnimUpdate, which moves both the marker and the leg's
     * start step.
     */
    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker marker, final AnimationStep from, final MarkerData markerData) {
        return (ValueAnimator animation) -> onMarkerAnimUpdate(from, markerData, marker, animation);
    }

    /**
     * Plays the next leg of a marker's queued path. takeNextTrackPoint gives the start step, the
     * queue head gives the target; a target at the same place turns into a timed pause, otherwise
     * a linear LatLng animation runs and its listener chains the following leg.
     */
    private void animateMarker(Marker marker) {
        AnimationStep animationStep = takeNextTrackPoint(marker);
        Object obj = markerItems.get(marker);
        // No start step means fewer than two queued steps or an unknown marker. On the two crew
        // screens the marker at rest is redrawn with its stored bearing, or the default angle when
        // that bearing is 0.
        if (animationStep == null) {
            MarkerData markerData = (MarkerData) obj;
            if (markerData != null && markerData.getId() > 0) {
                MapScreenType mapScreenType = this.markersDisplayingType;
                if (mapScreenType == MapScreenType.MAIN_SCREEN_CREWS || mapScreenType == MapScreenType.PRE_SCREEN_CREWS) {
                    refreshMarkerIcon(marker, markerData.getBearing() != 0 ? markerData.getBearing() : BitmapUtils.getDefaultAngle());
                }
            }
            return;
        }
        MarkerData md = (MarkerData) obj;
        if (md == null) return;
        Queue<AnimationStep> queue = md.getAnimationQueue();
        if (queue.isEmpty()) return;

        // The target is only peeked here; it stays at the head of the queue until the next leg
        // polls it, except in the same-position case below.
        AnimationStep next = queue.peek();
        if (next != null && next.isValid()) {
            float bearing = animationStep.getBearingTo(next);
            // getBearingTo returns -1 when it has no bearing, and the bearing is then computed
            // from the two positions.
            if (bearing == -1) {
                bearing = new GeoUtils().bearingBetween(animationStep.getPosition(), next.getPosition());
            }
            if (md.getId() > 0) {
                refreshMarkerIcon(marker, bearing);
            }
            long duration;
            // A non-zero remaining time comes from a cancelled leg and replaces the step's full
            // duration.
            if (animationStep.getRemainingTime() != 0) {
                duration = animationStep.getRemainingTime();
            } else {
                duration = animationStep.getDuration();
            }
            ValueAnimator valueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), animationStep.getPosition(), next.getPosition());

            // When the marker does not move, the target is taken off the queue at once and made
            // the current step, and the next leg is scheduled after the same duration, so the
            // marker stays still for that time.
            if (animationStep.isSamePosition(next)) {
                queue.poll();
                md.setCurrentStep(next);

                scheduleMarkerAnim(marker, duration);
                if (md.getId() == 82) {
                    ErrorReporter.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", animationStep.getPosition().toString(), duration));
                }
                return;
            }

            if (md.getId() == 82) {
                ErrorReporter.getInstance().log(GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                                animationStep.getPosition().toString(),
                                next.getPosition().toString(),
                                bearing,
                                duration,
                                queue.size()
                        ));
            }

            valueAnimator.setDuration(duration);
            // Linear interpolation keeps the marker at a constant speed over each leg.
            valueAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            valueAnimator.addUpdateListener(createMarkerUpdateListener(marker, animationStep, md));
            valueAnimator.addListener(createMarkerAnimationListener(marker, animationStep, next, duration, valueAnimator, md, queue));
            animators.add(valueAnimator);

            valueAnimator.start();
        }
    }

    /**
     * Returns the start step of the next leg, or null when the marker is null or unknown, has a
     * null or negative id, or has fewer than two queued steps. Example: queue [A, B, C] with no
     * current step polls A and leaves [B, C], and animateMarker then animates A to B.
     */
    private AnimationStep takeNextTrackPoint(Marker marker) {

        if (marker == null) {
            return null;
        } else {
            MarkerData markerData = markerItems.get(marker);
            if (markerData == null) {
                return null;
            } else {
                if (markerData.getId() == null || markerData.getId() < 0) {
                    return null;
                } else {
                    Queue<AnimationStep> stepQueue = markerData.getAnimationQueue();
                    if (stepQueue.size() <= 1) {
                        return null;
                    } else {
                        AnimationStep activePoint = markerData.getCurrentStep();
                        // A valid current step, such as one left by a cancelled or paused leg,
                        // wins over the queue, so the resumed leg starts at the marker's real
                        // position.
                        return activePoint != null && activePoint.isValid() ? activePoint : stepQueue.poll();
                    }
                }
            }
        }
    }

    /**
     * Grows the circle's radius from initialRadius to desiredRadius over 7 seconds;
     * startCircleFade fades and removes the circle after 5.5 seconds.
     */
    public void animateCircleRadius(final Circle circle, double desiredRadius, double initialRadius) {
        ValueAnimator animator = ValueAnimator.ofFloat((float) initialRadius, (float) desiredRadius);
        animator.addUpdateListener((ValueAnimator animation) -> updateCircleRadius(circle, animation));
        animator.setDuration(7000);
        animator.start();
    }

    /**
     * Starts a repeating tick that zooms the camera towards point by small steps through
     * followCamera. Any earlier follow subscription in routeDisposable is disposed first, so two
     * follows never run at once.
     */
    private void startCameraFollow(final LatLng point, final int maxZoom) {
        if (routeDisposable != null && !routeDisposable.k()) {
            routeDisposable.e();
        }

        if (googleMap != null) {
            zoomAtStart = googleMap.getCameraPosition().zoom;
            // Scrolling stays off during the follow and is turned back on by followCamera, through
            // postEnableGestures, once the zoom stops.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        routeDisposable = p8.f_2.R(0, 5, TimeUnit.MILLISECONDS)
                .b0()
                .X(AndroidSchedulers.mainThread())
                .l0(tick -> followCamera(point, maxZoom, tick));
    }

    /**
     * Animates the camera over 250 ms and refreshes the markers once the move crosses zoom 14 in
     * either direction. Both callbacks clear suppressUpdates, which fitBounds set before posting
     * this call.
     */
    private void animateCameraWithCallback(CameraUpdate update) {
        if (googleMap != null) {
            // lastBearing holds the zoom before the move and currentZoom the zoom after it;
            // crossesZoomThreshold compares the two.
            lastBearing = googleMap.getCameraPosition().zoom;
            if (googleMap != null) {
                googleMap.animateCamera(update, 250, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        suppressUpdates = false;
                        if (crossesZoomThreshold()) {
                            pendingFit = true;
                            updateByMarkersType();
                        }
                    }

                    @Override
                    public void onFinish() {
                        suppressUpdates = false;
                        if (googleMap != null) {
                            currentZoom = googleMap.getCameraPosition().zoom;
                        }
                        if (crossesZoomThreshold()) {
                            pendingFit = true;
                            updateByMarkersType();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs when the camera settles. In order mode, and only inside the service area, it publishes
     * the point under the pin to pinPositionSubject, stamped with the same time stored in
     * geocodingRequestTime.
     */
    private void onCameraIdle2() {
        GeoPoint2 onCameraIdle = new GeoPoint2();
        if (googleMap != null) {
            onCameraIdle.setLatitude(googleMap.getCameraPosition().target.latitude);
            onCameraIdle.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        // Cleared on every idle, whichever branch runs below.
        readyForUpdate = false;

        // With coordinate correction, the published point is the pin's map point; the service-area
        // test still uses the uncorrected camera target.
        if (shouldUseCoordinatesCorrection) {
            GeoPoint2 adjustedPoint = null;

            if (googleMap != null) {
                adjustedPoint = adjustForPin(onCameraIdle, googleMap.getCameraPosition().zoom, true);
            }

            if (isInOrderMode()) {
                LatLng latLng = new LatLng(onCameraIdle.getLatitude(), onCameraIdle.getLongitude());

                // Outside the service area nothing is published and geocodingRequestTime is
                // unchanged.
                if (ServiceState.getInstance().isInServiceArea(latLng)) {
                    geocodingRequestTime = System.currentTimeMillis();
                    if (adjustedPoint != null) {
                        adjustedPoint.setTimestamp(geocodingRequestTime);
                        pinPositionSubject.c(adjustedPoint);
                    }
                }
            }
        } else {
            if (isInOrderMode()) {
                LatLng latLng = new LatLng(onCameraIdle.getLatitude(), onCameraIdle.getLongitude());

                if (ServiceState.getInstance().isInServiceArea(latLng)) {
                    geocodingRequestTime = System.currentTimeMillis();
                    onCameraIdle.setTimestamp(geocodingRequestTime);
                    pinPositionSubject.c(onCameraIdle);
                }
            }
        }
    }

    /**
     * Moves a point north or south by the latitude gap between the camera target and the screen
     * point at the horizontal centre, at the pin's top margin. The inverse flag sets the
     * direction: true turns a camera target into the pin's point, false turns a wanted pin point
     * into a camera target.
     */
    protected GeoPoint2 adjustForPin(GeoPoint2 geoPoint2, double zoom, boolean inverse) {
        if (googleMap == null) {
            return geoPoint2;
        }

        int pinViewHeightWithMargin = getPinViewTopMarginPx();
        int screenWidth = getWidth();
        int xWithOffset = screenWidth / 2;

        Point point = new Point(xWithOffset, pinViewHeightWithMargin);

        Projection projection = googleMap.getProjection();

        LatLng pinPositionLatLng = projection.fromScreenLocation(point);
        LatLng cameraPositionLatLng = googleMap.getCameraPosition().target;

        // The gap is measured in latitude only and at the current projection, so it holds for the
        // present zoom and for a camera with no rotation or tilt, which onMapReady turns off.
        double pinWithOffset = Math.abs(pinPositionLatLng.latitude - cameraPositionLatLng.latitude);

        GeoPoint2 latLng = new GeoPoint2();
        latLng.setLongitude(geoPoint2.getLongitude());
        // Example: with a gap of 0.002 degrees, latitude 55.750 becomes 55.752 when inverse is
        // true and 55.748 when it is false.
        latLng.setLatitude(geoPoint2.getLatitude() - (inverse ? -pinWithOffset : pinWithOffset));
        return latLng;
    }

    /**
     * Converts the ratio of two gesture spans into zoom levels, with a span ratio of 1.55 counting
     * as one level. Example: a span of 155 after 100 gives +1, and 100 after 155 gives -1.
     */
    private float zoomDelta(float properZoom, float zoom) {
        return (float) (Math.log(properZoom / zoom) / Math.log(1.55f));
    }

    /**
     * Crew markers are fully opaque unless the view is showing a non-matching crew group. In that
     * case the ordered crew dims only when there are several orders, and any other marker dims
     * unless it is an order address or selected. Dimmed markers use 0.5 on the GOOGLE map type and
     * 0.65 otherwise.
     */
    protected float markerAlpha(MarkerData data) {
        if (!isNotMatchingCrewGroup()) {
            return 1.0f;
        } else {
            if (isOrderedCrewState() && isOrderCrew(data.getId())) {
                if (OrderManager.getInstance().hasMultipleOrders()) {
                    return this.mapType != MapSettings.MapType.GOOGLE ? 0.65f : 0.5f;
                } else {
                    return 1.0f;
                }
            } else {

                if (!isOrderAddressId(data.getId()) && !data.isSelected()) {
                    return mapType == MapSettings.MapType.GOOGLE ? 0.5f : 0.65f;
                }
                return 1.0f;
            }
        }
    }

    /**
     * Markers are matched by their map id string. The first match with a non-null data id is
     * published to crewSubject, and returning true consumes the click, so the map does not run its
     * default click handling of moving the camera and opening an info window.
     */
    private boolean onMarkerClick(Marker marker) {
        for (Marker m : markerItems.keySet()) {
            if (m.getId().equals(marker.getId())) {
                MarkerData markerData = markerItems.get(m);
                if (markerData != null && markerData.getId() != null) {
                    crewSubject.c(markerData);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * On the ripple screen, refreshes markers when the whole-number zoom drops from above 14 to 14
     * or less. lastMarkersCount holds the previous whole-number zoom here. Example: moving from
     * 15.2 to 14.9 gives 15 then 14 and triggers the refresh.
     */
    private void onCameraMove() {
        if (googleMap != null && markersDisplayingType == MapScreenType.RIPPLE_ANIMATION) {
            int currZoom = (int) googleMap.getCameraPosition().zoom;
            if (currZoom <= 14.0f && lastMarkersCount > 14.0f) {
                updateByMarkersType();
            }
            lastMarkersCount = currZoom;
        }
    }

    @Override
    public void cancelDelayedUpdate() {
        // Disposes the pending route request before the base class cancels its own delayed update.
        disposeRouteRequest();
        super.cancelDelayedUpdate();
    }

    @Override
    public void initMapView() {
        // The map fragment is added only when the context is an AppCompatActivity; with any other
        // context onMapReady never runs and googleMap stays null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);
        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            final SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.google_map_container, mapFragment).commit();

            // The map arrives asynchronously, and all further setup happens in onMapReady.
            mapFragment.getMapAsync(GoogleMapView.this::onMapReady);
        }
    }

    /**
     * True for a crew marker when the current order has more than one crew, the screen is the
     * ripple animation and the whole-number zoom is below 14. Also true for system markers -100,
     * -101 and -103 on the history detail screen. removeStaleMarkers compares this with
     * isMapAnimating to decide when an icon needs rebuilding.
     */
    protected boolean isMarkerHighlighted(final MarkerData markerData) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (markerData != null
                && markerData.getId() > 0 && order != null && order.getCrews() != null && order.getCrews().length > 1) {
            if (markersDisplayingType != null && markersDisplayingType == MapScreenType.RIPPLE_ANIMATION
                    && googleMap != null) {
                int mapZoom = (int) googleMap.getCameraPosition().zoom;
                return mapZoom < 14.0f;
            }
        } else if (markerData != null && (markerData.getId() == -100 || markerData.getId() == -103 || markerData.getId() == -101)
                && markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first list entry whose id equals item's id, or null for a null item or a null or
     * empty list.
     */
    private MarkerData findMatchingItem(MarkerData item, List<MarkerData> list) {
        if (list == null || list.isEmpty() || item == null) {
            return null;
        }

        for (MarkerData value : list) {
            if (value.getId().equals(item.getId())) {
                return value;
            }
        }

        return null;
    }

    /**
     * Removes every ripple circle from the map. The copy-on-write list lets this loop run while
     * fade listeners remove the same circles.
     */
    @Override
    protected void restartAnimations() {
        if (!circles.isEmpty()) {
            for (Circle circle : circles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        circles.clear();
    }

    /**
     * Hands the new data's animation queue to the stored MarkerData, so a running marker keeps its
     * current step and other fields but plays the new path. Nothing changes when both are the same
     * object.
     */
    private void updateMarkerTrack(Marker item, MarkerData marker) {
        MarkerData md = markerItems.get(item);
        if (md != null && md != marker) {
            md.setAnimationQueue(marker.getAnimationQueue());
        }
    }

    private void setMarkerPosition(final Marker item, LatLng pos) {
        if (item != null && pos != null) {
            item.setPosition(pos);
        }
    }

    /**
     * Finds the map marker that already shows markerData. Non-negative ids match by id alone.
     * Negative ids match by id when markerData is a system marker; otherwise they match by
     * position, using the stored data's position for id -102 and the marker's current map position
     * for other ids. Returns null when there is no match.
     */
    private Marker findMarkerFor(final MarkerData markerData) {
        Marker itemMatch = null;
        if (markerData != null) {
            final Iterator<Marker> iterator = markerItems.keySet().iterator();
            while (iterator.hasNext()) {
                Marker m = iterator.next();
                MarkerData item = markerItems.get(m);
                if (item == null || item.getId() == null)
                    continue;

                int id = item.getId();
                if (id >= 0) {
                    if (markerData.getId() != null && markerData.getId().equals(id)) {
                        itemMatch = m;
                        break;
                    }
                } else if (id < 0) {
                    if (isSystemMarker(markerData)) {
                        if (markerData.getId() != null && markerData.getId().equals(id)) {
                            itemMatch = m;
                            break;
                        }
                    } else {
                        if (id == -102) {
                            if (GeoUtils.latLngEquals(markerData.getPosition(), item.getPosition())) {
                                itemMatch = m;
                                break;
                            }
                        } else {
                            if (GeoUtils.latLngEquals(markerData.getPosition(), m.getPosition())) {
                                itemMatch = m;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return itemMatch;
    }

    /**
     * Renders the crew marker view, highlighted when isMarkerHighlighted says so, into a bitmap
     * used as the icon.
     */
    private MarkerOptions buildMarkerOptions(final MarkerData markerData) {
        LatLng item = markerData.getPosition();
        MarkerOptions options = new MarkerOptions();
        options.position(item);
        CustomMarkerView markerView = createCrewMarkerView(markerData, isMarkerHighlighted(markerData));
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(markerView)));
        return options;
    }

    /**
     * Caps a padding value at the view's height, so bottom padding cannot exceed the map's height.
     */
    private int clampToHeight(int value) {
        return Math.min(getHeight(), value);
    }

    /**
     * Brings the map in line with outputMarkers. Stale markers are removed and routes refreshed
     * first, then each entry is drawn as a route track, added as a new marker or updated in place.
     * New markers start their paths staggered by the times of their first queued steps.
     */
    @Override
    protected void showMarkers(List<MarkerData> outputMarkers, boolean redraw) {
        // A null list or a forced redraw removes every marker first, so every marker in the list
        // is added fresh.
        if (outputMarkers == null || redraw) {
            clearMarkers();
        }

        if (googleMap != null && outputMarkers != null) {

            // Stale markers go before matching, so findMarkerFor cannot reuse a marker whose icon
            // or position is due to be rebuilt.
            removeStaleMarkers(outputMarkers);

            refreshRoutes();

            // Sorting by time puts the first queued steps in order, which keeps the start delays
            // below from going negative.
            Collections.sort(outputMarkers, CrewMarkerFactory.timeComparator());

            Calendar previousTime = null, currentTime;
            Marker itemMatch;
            MarkerOptions options;

            for (final MarkerData markerData : outputMarkers) {

                // Entries that are not markers draw route tracks only when they are OrderTrack
                // instances, and are skipped otherwise.
                if (markerData == null || !markerData.isMarker()) {
                    if (markerData != null && !markerData.isMarker() && markerData instanceof OrderTrack) {
                        drawOrderItem((OrderTrack) markerData);
                    }
                    continue;
                }

                itemMatch = findMarkerFor(markerData);

                // Only crew markers, with positive ids, take the dimming from markerAlpha; system
                // markers stay opaque.
                if (itemMatch != null && markerData.getId() > 0) {
                    itemMatch.setAlpha(markerAlpha(markerData));
                }

                if (itemMatch == null) {
                    options = buildMarkerOptions(markerData);
                    itemMatch = googleMap.addMarker(options);
                    if (itemMatch != null) {
                        if (markerData.getId() > 0) {
                            itemMatch.setAlpha(markerAlpha(markerData));
                        }
                        // Negative-id system markers are raised to z-index 5 so they draw above
                        // crew markers.
                        if (markerData.getId() < 0) {
                            itemMatch.setZIndex(5.0f);
                        }
                        markerItems.put(itemMatch, markerData);

                        // Crew icons centre on their position; system icons anchor three quarters
                        // of the way down so their lower part marks the spot.
                        if (!isSystemMarker(markerData)) {
                            itemMatch.setAnchor(0.5f, 0.5f);
                        } else {
                            itemMatch.setAnchor(0.5f, 0.75f);
                        }

                        // The first new marker starts at once, and each later new marker waits for
                        // the gap between its first step time and that of the previous new marker.
                        // Example: first steps at 0 s, 1 s and 3 s give delays of 0, 1000 and 2000
                        // ms, all counted from now.
                        if (previousTime == null) {
                            scheduleMarkerAnim(itemMatch, 0);
                            AnimationStep at = markerData.getAnimationQueue().peek();
                            if (at != null)
                                previousTime = at.getTime();
                        } else {
                            AnimationStep at = markerData.getAnimationQueue().peek();
                            if (at != null) {
                                currentTime = at.getTime();

                                long dt = Math.max(currentTime.getTimeInMillis() - previousTime.getTimeInMillis(), 0);
                                scheduleMarkerAnim(itemMatch, dt);

                                previousTime = currentTime;
                            }
                        }
                    }
                } else {
                    // With bonuses enabled an existing marker's icon is rendered again on every
                    // update.
                    if (OrderManager.getInstance().isBonusesEnabled()) {
                        MarkerData localMarkerData = markerItems.get(itemMatch);
                        if (localMarkerData != null) {
                            CustomMarkerView markerView = createCrewMarkerView(markerData, isMarkerHighlighted(markerData));
                            if (markerView != null) {
                                itemMatch.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(markerView)));
                            }
                        }
                    }

                    // Markers with a non-zero id take the new path and continue animating; id 0
                    // jumps straight to its new position.
                    if (markerData.getId() != 0) {
                        updateMarkerTrack(itemMatch, markerData);

                        animateMarker(itemMatch);
                    } else {
                        setMarkerPosition(itemMatch, markerData.getPosition());
                    }
                }
            }
        }
    }

    /**
     * Collects the markers to take off the map. A marker is kept only when it is still in
     * outputMarkers and either is a system marker or isMarkerSynced agrees; crew markers must also
     * have an unchanged highlight state, and system markers follow the per-id rules in the switch.
     * Removal happens after the loop because removing from markerItems while iterating its key set
     * would throw ConcurrentModificationException.
     */
    private void removeStaleMarkers(List<MarkerData> outputMarkers) {
        MarkerData markerData = null;
        final List<Marker> toRemove = new ArrayList<>();
        for (final Marker m : markerItems.keySet()) {
            if (m == null) continue;
            markerData = markerItems.get(m);
            if (markerData == null || markerData.getId() == null) continue;

            // The second containsMarker call repeats the first one, so this reads: present, and
            // either negative id or synced.
            if (containsMarker(outputMarkers, markerData)
                    && (markerData.getId() < 0 || containsMarker(outputMarkers, markerData)
                    && isMarkerSynced(m, findMatchingItem(markerData, outputMarkers), markerData))) {
                // A crew marker is kept only while its highlight state equals isMapAnimating.
                // A change forces removal so showMarkers recreates it with the new icon.
                if (markerData.getId() > 0) {
                    boolean isMarkerNeedsAnimation = isMarkerHighlighted(markerData);
                    if (isMapAnimating == isMarkerNeedsAnimation) {
                        continue;
                    }
                } else {
                    if (markerData.getId() >= 0) {
                        continue;
                    }
                    //system marker
                    MarkerData outItem = findMarkerById(markerData.getId(), outputMarkers);

                    // "continue" keeps the marker, "break" removes it
                    switch (markerData.getId()) {
                        // The promo marker stays while no promo update is pending and the current
                        // time is within its start and finish times; otherwise the pending flag is
                        // cleared and the marker is removed.
                        case -105:
                            if (!DebugFlags.getInstance().isPromoUpdatePending()
                                    && isWithinDates(markerData.getStartTime(), markerData.getFinishTime())) {
                                continue;
                            }
                            DebugFlags.getInstance().setPromoUpdatePending(false);
                            break;
                        // Off the listed screens the departure marker is removed. On them a moved
                        // marker is added to toRemove directly, and it is also removed when its
                        // highlight state differs from isMapAnimating.
                        case -103: {
                            if (markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    && markersDisplayingType != MapScreenType.MAIN_SCREEN_CREWS
                                    && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION
                                    && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                break;
                            }
                            if (!isSamePosition(markerData, outItem)) {
                                toRemove.add(m);
                            }
                            boolean isMarkerNeedsAnimation = isMarkerHighlighted(markerData);
                            if (isMapAnimating != isMarkerNeedsAnimation) {
                                break;
                            }
                            continue;
                        }
                        // Id -102 stays while it is still listed and the listed entry has not
                        // moved.
                        case -102:
                            if (!containsMarker(outputMarkers, markerData)
                                    || outItem != null && !GeoUtils.latLngEquals(outItem.getPosition(), markerData.getPosition())) {
                                break;
                            }
                            continue;
                        // On the main crews screen -101 stays until it moves. Otherwise it is
                        // removed on the pre-screen and on any screen outside the four listed, and
                        // on those four it follows the same rules as -103.
                        case -101: {
                            if (markersDisplayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                                if (!isSamePosition(markerData, outItem)) {
                                    break;
                                }
                                continue;
                            }
                            if (markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS
                                    || markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION
                                    && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                break;
                            }
                            if (!isSamePosition(markerData, outItem)) {
                                toRemove.add(m);
                            }
                            boolean isMarkerNeedsAnimation = isMarkerHighlighted(markerData);
                            if (isMapAnimating != isMarkerNeedsAnimation) {
                                break;
                            }
                            continue;
                        }
                        // Id -100 is removed when the listed entry has a different kind or a
                        // different position. On the main crews screen it must also carry the same
                        // marker tag, and both tags must be non-null.
                        case -100: {
                            if (outItem != null && markerData.getKind() != outItem.getKind()
                                    || !isSamePosition(markerData, outItem)) {
                                break;
                            }

                            if (markersDisplayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                                Integer outMarkerData = getMarkerTag(outItem);
                                Integer newMarkerData = getMarkerTag(markerData);

                                boolean update = true;
                                if (outMarkerData == null || newMarkerData == null || !outMarkerData.equals(newMarkerData)) {
                                    update = false;
                                }

                                if (!update) {
                                    break;
                                }
                                continue;
                            }
                            if (markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION
                                    && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                break;
                            }
                            if (!isSamePosition(markerData, outItem)) {
                                toRemove.add(m);
                            }
                            boolean isMarkerNeedsAnimation = isMarkerHighlighted(markerData);
                            if (isMapAnimating != isMarkerNeedsAnimation) {
                                break;
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                }
            }
            // Reached by every marker not kept by a continue, including those the switch breaks
            // out of; those may already be in toRemove from the cases above.
            toRemove.add(m);
        }

        for (Marker marker : toRemove) {
            markerItems.remove(marker);
            marker.remove();
        }
    }

    /**
     * Removes route lines that no longer match the current order. The first test covers the -104
     * track and its segments, the next two the -106 and static -107 lines, and the last the
     * animated -107 route. Lines removed here are redrawn by drawOrderItem when showMarkers later
     * meets their OrderTrack entries.
     */
    private void refreshRoutes() {
        if (googleMap != null) {
            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();
            GeoPoint2[] routePoints;
            if (order != null) {
                routePoints = order.getCrews();
            } else {
                routePoints = orderManager.getOrderRoute();
            }
            boolean routeOutdated = order != null && order.isAutoAccept();
            // Besides a changed or missing route, the -104 track is also removed for bus, delivery
            // and partner crews, when the order has busy crews, and on the pre-screen and order
            // edit screens, whether or not routeTrackA is set.
            if (routeTrackA != null && (routePoints == null || routePoints.length == 0
                    || orderManager.isRouteChanged(routeTrackA.getPoints(), routePoints) || routeOutdated || canUseCrewsLocation())
                    || CrewTypeManager.getInstance().isBusCrew()
                    || CrewTypeManager.getInstance().isDeliveryCrew()
                    || CrewTypeManager.getInstance().isPartnerCrew()
                    || order != null && order.getBusyCrews() != null && order.getBusyCrews().length > 0
                    || markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS
                    || markersDisplayingType == MapScreenType.ORDER_EDIT) {
                cancelTrackAnim();
                clearRoutePolylines();
                clearTrackPolyline();
                routeTrackA = null;
            }

            GeoPoint2[] crewRoute;
            if (order != null) {
                crewRoute = order.getFreeCrews(false);
            } else {
                crewRoute = null;
            }
            // A free-crew route is also removed once the order needs confirmation.
            boolean crewRouteOutdated = order != null && order.isNeedsConfirm();
            if (routeTrackB != null && alternatePolyline != null && (crewRoute == null || crewRoute.length == 0
                    || crewRouteOutdated || orderManager.isRouteChanged(routeTrackB.getPoints(), crewRoute))) {
                alternatePolyline.remove();
                routeTrackB = null;
                alternatePolyline = null;
            }

            GeoPoint2[] driverRoute;
            if (order != null) {
                driverRoute = order.getBusyCrews();
            } else {
                driverRoute = null;
            }
            if (routeTrackC != null && secondaryPolyline != null && (driverRoute == null || driverRoute.length == 0
                    || orderManager.isRouteChanged(routeTrackC.getPoints(), driverRoute)
                    || markersDisplayingType == MapScreenType.ORDER_EDIT
                    || markersDisplayingType == MapScreenType.CHAT)) {
                secondaryPolyline.remove();
                routeTrackC = null;
                secondaryPolyline = null;
            }

            // With animated routes enabled and busy crews present, or no order, the animated route
            // is removed only when the combined track changes; otherwise its segments, background
            // line and subscription are all removed.
            if (OrderManager.getInstance().isAnimatedRouteEnabled()
                    && (order == null || order.getBusyCrews() != null && order.getBusyCrews().length != 0)) {
                if (assignedTrack != null && orderManager.isRouteChanged(assignedTrack.getPoints(), getCombinedTrack(order))) {
                    if (animTrackPolyline != null) {
                        animTrackPolyline.remove();
                        animTrackPolyline = null;
                    }
                    clearAnimPolylines();
                    cancelBackgroundAnim();
                    assignedTrack = null;
                }
            } else {
                clearAnimPolylines();
                cancelBackgroundAnim();
                if (animTrackPolyline != null) {
                    animTrackPolyline.remove();
                    animTrackPolyline = null;
                }
            }
        }
    }

    /**
     * Screen height less the status bar, which is only counted above API 23, less twice the pin's
     * top margin. Example: 1920 - 72 - 2 × 300 = 1248 px.
     */
    private int calcMapHeight() {
        return DisplayUtils.getScreenHeight()
                - (Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? DisplayUtils.getStatusBarHeight() : 0)
                - getPinViewTopMarginPx() * 2;
    }

    private static Long nextLong(Long l) throws Exception {
        return l + 1;
    }

    /**
     * Draws the chunk at options[steps - index], so as index grows the drawn chunks move towards
     * the start of the array. Null entries, left at indexes that are not multiples of the
     * interval, are skipped by addRoutePolyline.
     */
    private void drawAnimPolyline(int steps, PolylineOptions[] polyline, Long index) throws Exception {
        addRoutePolyline(polyline[steps - index.intValue()]);
    }

    /**
     * True once the tick count has reached the number of route points.
     */
    private static boolean reachedCount(int steps, Long index) throws Exception {
        return index >= steps;
    }

    /**
     * Marks the item as drawn, so drawRouteAnim does not start another pass while assignedTrack is
     * set.
     */
    private void setTrackOnTick(OrderTrack item, Long value) throws Exception {
        assignedTrack = item;
    }

    /**
     * Ends the chunked pass by letting drawRouteAnim run again and drawing the whole track as one
     * line.
     */
    private void finishTrackAnim(OrderTrack item, Long value) throws Exception {
        canUpdateMarkers = true;

        drawTrack(item);
    }

    private static Long nextLongAlt(Long l) throws Exception {
        return l + 1;
    }

    private void drawBackgroundPolyline(int steps, PolylineOptions[] polyline, Long index) throws Exception {
        addAnimPolyline(polyline[steps - index.intValue()]);
    }

    private static boolean reachedCountAlt(int steps, Long index) throws Exception {
        return index >= steps;
    }

    /**
     * Runs after each background pass: it clears the chunk segments, recomputes the balanced track
     * when the route track has no points, and starts drawBackgroundRoute again, so the pass
     * repeats until cancelBackgroundAnim disposes it.
     */
    private void startTrackAnim(OrderTrack item, Long value) throws Exception {
        assignedTrack = item;

        clearAnimPolylines();

        GeoPoint2[] points = getRouteTrack(item);
        if (points == null || points.length == 0) {
            setBalancedTrack(item);
        }
        drawBackgroundRoute(item);
    }

    private static void noopTick(Long v) throws Exception {
    }

    /**
     * Draws the -104 track chunk by chunk and then as one line. Missing points, and bus, delivery
     * or partner crews, remove the track instead. A pass starts only when no segments are drawn,
     * no track is assigned, a route should be shown, the map exists and no earlier pass is still
     * running.
     */
    private void drawRouteAnim(OrderTrack item) {
        if (item == null || item.getPoints() == null || (item.getPoints() != null && item.getPoints().length == 0)
                || CrewTypeManager.getInstance().isBusCrew()
                || CrewTypeManager.getInstance().isDeliveryCrew()
                || CrewTypeManager.getInstance().isPartnerCrew()
                ) {
            cancelTrackAnim();
            clearRoutePolylines();
            clearTrackPolyline();
            routeTrackA = null;
            return;
        }
        if (routePolylines.isEmpty() && assignedTrack == null && shouldShowRoute() && googleMap != null) {
            GeoPoint2[] points = getTrackPoints(item);

            // When isRouteEndsValid holds, the point array is reversed in place before chunking.
            if (isRouteEndsValid(points)) {
                ArrayUtils.reverse(points);
            }

            // canUpdateMarkers stays false until finishTrackAnim or cancelTrackAnim sets it back,
            // so only one pass runs at a time.
            if (canUpdateMarkers && points != null && points.length > 1) {
                canUpdateMarkers = false;
                int steps = points.length;
                int interval = 1;
                // Routes over 100 points are grouped so the pass has about 100 chunks. Example:
                // 250 points gives interval 2, chunks start at 0, 2 up to 248, and each covers
                // three points so it meets the next chunk.
                if (steps > 100) {
                    interval = Math.max(1, steps / 100);
                }
                int count = steps * interval;
                PolylineOptions[] options = new PolylineOptions[count];
                PolylineOptions option;
                for (int i = 0; i < steps; i += interval) {
                    // The last range runs past the array end; copyOfRange pads it with nulls,
                    // which the null check below skips.
                    GeoPoint2[] range = Arrays.copyOfRange(points, i, i + interval + 1);
                    if (range.length > 0) {
                        option = new PolylineOptions().width(item.getLineWidth()).color(item.getLineColor()).geodesic(true);
                        for (GeoPoint2 g : range) {
                            if (g != null && g.isValid()) {
                                option.add(new LatLng(g.getLatitude(), g.getLongitude()));
                            }
                        }

                        options[i] = option;
                    }
                }

                // The whole track is removed first, so only the growing chunks show during the
                // pass.
                if (count > 0) {
                    clearTrackPolyline();

                    long estimatedTime = calculateZoomLevel(points.length, true);
                    final int stepsFinal = steps;
                    // The subscription is kept in geocodeListener so cancelTrackAnim can dispose
                    // it. Each tick draws one chunk through drawAnimPolyline, reachedCount marks
                    // the last tick, and setTrackOnTick and finishTrackAnim then finish the pass;
                    // errors go to ErrorReporter.
                    geocodeListener = p8.f_2.T(estimatedTime, TimeUnit.MILLISECONDS)
                            .t0(stepsFinal)
                            .V(GoogleMapView::nextLong)
                            .b0()
                            .X(AndroidSchedulers.mainThread())
                            .w(index -> GoogleMapView.this.drawAnimPolyline(stepsFinal, options, index))
                            .C(index -> reachedCount(stepsFinal, index))
                            .q(1000, TimeUnit.MILLISECONDS)
                            .X(AndroidSchedulers.mainThread())
                            .w(index -> GoogleMapView.this.setTrackOnTick(item, index))
                            .m0(index -> GoogleMapView.this.finishTrackAnim(item, index), ErrorReporter.getInstance()::report);
                }
            }
        }
    }

    /**
     * lastBearing holds the zoom before the camera move and currentZoom the zoom after it. Both
     * comparisons are strict, so a zoom of exactly 14.0 on either side never counts as a crossing.
     */
    private boolean crossesZoomThreshold() {
        // If we are near 14.0 zoom line - refresh map in order to display/hide icons
        return (lastBearing < 14.0f && currentZoom > 14.0f) ||
                (lastBearing > 14.0f && currentZoom < 14.0f);
    }

    /**
     * Segments sit at z-index 2, beneath the background line at 3.
     */
    private void addRoutePolyline(PolylineOptions option) {
        if (googleMap != null && option != null) {
            Polyline polyline = googleMap.addPolyline(option);
            polyline.setZIndex(2.0f);
            routePolylines.add(polyline);
        }
    }

    /**
     * Also clears assignedTrack, which lets drawRouteAnim start a new pass.
     */
    private void clearRoutePolylines() {
        if (googleMap != null) {
            if (!routePolylines.isEmpty()) {
                for (Polyline polyline : routePolylines) {
                    if (polyline != null) {
                        polyline.remove();
                    }
                }
            }
        }

        routePolylines.clear();
        assignedTrack = null;
    }

    /**
     * Draws the background line of the animated route once; it stays until refreshRoutes or
     * clearAnimTrackPolyline removes it.
     */
    private void drawAnimTrack(OrderTrack item) {
        if (animTrackPolyline == null && item != null) {

            if (googleMap != null) {
                GeoPoint2[] points = getRouteTrack(item);

                if (points != null && points.length > 0) {
                    PolylineOptions options = new PolylineOptions().width(item.getLineWidth()).color(this.getAnimTrackBackgroundColor()).geodesic(true);

                    for (GeoPoint2 g : points) {
                        options.add(new LatLng(g.getLatitude(), g.getLongitude()));
                    }

                    animTrackPolyline = googleMap.addPolyline(options);
                    animTrackPolyline.setZIndex(3.0f);
                }
            }
        }
    }

    /**
     * Segments are taken off the map only while the map exists, but the list is emptied in every
     * case.
     */
    private void clearAnimPolylines() {
        if (!animPolylines.isEmpty()) {
            if (googleMap != null) {
                for (Polyline polyline : animPolylines) {
                    if (polyline != null) {
                        polyline.remove();
                    }
                }
            }
        }

        animPolylines.clear();
    }

    /**
     * Draws the animated route chunk by chunk with the same chunking as drawRouteAnim, storing the
     * subscription in crewsDisposable. When the pass ends, startTrackAnim clears the segments and
     * calls this method again.
     */
    private void drawBackgroundRoute(OrderTrack item) {
        GeoPoint2[] points = getRouteTrack(item);

        if (points != null && points.length > 0) {
            if (googleMap != null) {
                // handleOrderUpdate restarts the route only while this flag is true, and only
                // cancelBackgroundAnim sets it back.
                canUpdateRoute = false;
                int steps = points.length;
                int interval = 1;
                if (steps > 100) {
                    interval = Math.max(1, steps / 100);
                }
                int count = steps * interval;
                PolylineOptions[] options = new PolylineOptions[count];
                PolylineOptions option;
                for (int i = 0; i < steps; i += interval) {
                    GeoPoint2[] range = Arrays.copyOfRange(points, i, i + interval + 1);
                    if (range.length > 0) {
                        option = new PolylineOptions().width(item.getLineWidth()).color(item.getLineColor()).geodesic(true);
                        for (GeoPoint2 g : range) {
                            if (g != null && g.isValid()) {
                                option.add(new LatLng(g.getLatitude(), g.getLongitude()));
                            }
                        }
                        options[i] = option;
                    }
                }

                if (count > 0) {
                    long estimatedTime = calculateZoomLevel(points.length, false);
                    final int stepsFinal = steps;
                    // Ticks draw chunks through drawBackgroundPolyline, reachedCountAlt marks the
                    // last one, and startTrackAnim then begins the next pass; errors go to
                    // ErrorReporter.
                    crewsDisposable = p8.f_2.T(estimatedTime, TimeUnit.MILLISECONDS)
                            .t0(stepsFinal)
                            .V(GoogleMapView::nextLongAlt)
                            .b0()
                            .X(AndroidSchedulers.mainThread())
                            .w(index -> GoogleMapView.this.drawBackgroundPolyline(stepsFinal, options, index))
                            .C(index -> reachedCountAlt(stepsFinal, index))
                            .q(1000, TimeUnit.MILLISECONDS)
                            .X(AndroidSchedulers.mainThread())
                            .w(index -> GoogleMapView.this.startTrackAnim(item, index))
                            .m0(GoogleMapView::noopTick, ErrorReporter.getInstance()::report);
                }
            }
        }
    }

    /**
     * Removes every marker from the map and forgets its data, so the next showMarkers adds all
     * markers again.
     */
    private void clearMarkers() {
        for (Marker marker : markerItems.keySet()) {
            marker.remove();
        }

        markerItems.clear();
    }

    /**
     * Chunks sit at z-index 2, beneath animTrackPolyline at 3.
     */
    private void addAnimPolyline(PolylineOptions option) {
        if (googleMap != null && option != null) {
            Polyline polyline = googleMap.addPolyline(option);
            polyline.setZIndex(2.0f);
            animPolylines.add(polyline);
        }
    }

    /**
     * routeTrackA is reset only when a line was drawn; drawRouteAnim sets it to null itself when
     * it clears the track.
     */
    private void clearTrackPolyline() {
        if (trackPolyline != null) {
            trackPolyline.remove();
            trackPolyline = null;
            routeTrackA = null;
        }
    }

    /**
     * Draws the whole track once for any crew type other than bus, delivery or partner, while no
     * track is drawn and a route should be shown.
     */
    private void drawTrack(OrderTrack item) {
        if (!CrewTypeManager.getInstance().isBusCrew() && !CrewTypeManager.getInstance().isDeliveryCrew() && !CrewTypeManager.getInstance().isPartnerCrew()) {
            if (trackPolyline == null && routeTrackA == null && shouldShowRoute()) {
                GeoPoint2[] points = item.getPoints();

                if (points != null && points.length > 0) {

                    if (googleMap != null) {
                        PolylineOptions options = new PolylineOptions().width(item.getLineWidth()).color(item.getLineColor()).geodesic(true);

                        for (GeoPoint2 g : points) {
                            options.add(new LatLng(g.getLatitude(), g.getLongitude()));
                        }

                        trackPolyline = googleMap.addPolyline(options);
                        trackPolyline.setZIndex(2.0f);
                        routeTrackA = item;
                    }
                }
            }
        }
    }

    private void clearAlternatePolyline() {
        if (alternatePolyline != null) {
            alternatePolyline.remove();
            alternatePolyline = null;
            routeTrackB = null;
        }
    }

    /**
     * Draws the -106 line once; refreshRoutes or clearAlternatePolyline must clear it before a new
     * one can be drawn.
     */
    private void drawAlternateRoute(OrderTrack item) {
        if (alternatePolyline == null && routeTrackB == null) {
            GeoPoint2[] points = item.getPoints();

            if (points != null && points.length > 0) {

                if (googleMap != null) {
                    PolylineOptions options = new PolylineOptions().width(item.getLineWidth()).color(item.getLineColor()).geodesic(true);

                    for (GeoPoint2 g : points) {
                        options.add(new LatLng(g.getLatitude(), g.getLongitude()));
                    }

                    alternatePolyline = googleMap.addPolyline(options);
                    alternatePolyline.setZIndex(3.0f);
                    routeTrackB = item;
                }
            }
        }
    }

    private void clearSecondaryPolyline() {
        if (secondaryPolyline != null) {
            secondaryPolyline.remove();
            secondaryPolyline = null;
            routeTrackC = null;
        }
    }

    private void clearAnimTrackPolyline() {
        if (animTrackPolyline != null) {
            animTrackPolyline.remove();
            animTrackPolyline = null;
        }
    }

    /**
     * An animated -107 track restarts its route only when no background pass is running: old
     * segments and subscription are cleared, the track is balanced, then the background line and a
     * new pass are drawn. A non-animated track is drawn as a static line.
     */
    private void handleOrderUpdate(OrderTrack track) {
        if (track.isAnimated()) {
            if (canUpdateRoute) {
                clearAnimPolylines();
                cancelBackgroundAnim();
                setBalancedTrack(track);
                drawAnimTrack(track);
                drawBackgroundRoute(track);
            }
        } else {
            drawSecondaryRoute(track);
        }
    }

    /**
     * Redraws the icon rotated to the given angle. A crew marker with a positive id that is the
     * assigned crew gets the selection bitmap laid over it. Unknown markers are left as they are.
     */
    private void refreshMarkerIcon(final Marker marker, float rotation) {
        MarkerData markerData = markerItems.get(marker);
        if (markerData != null) {
            Bitmap b1 = createMarkerBitmap(CrewMarkerFactory.getDefaultCrewType(), rotation, markerData);

            //case for selected marker
            if (this.isCrewMarkerAssigned(markerData) && markerData.getId() > 0) {
                Bitmap selectionMarkerBitmap = getSelectionBitmap();

                if (selectionMarkerBitmap != null) {
                    b1 = BitmapUtils.overlay(b1, selectionMarkerBitmap);
                }
            }

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(b1));
        }
    }

    /**
     * Draws the static -107 line once, at z-index 2, and records its track in routeTrackC.
     */
    private void drawSecondaryRoute(OrderTrack item) {
        if (secondaryPolyline == null && routeTrackC == null) {
            GeoPoint2[] points = item.getPoints();

            if (points != null && points.length > 0) {

                if (googleMap != null) {
                    PolylineOptions options = new PolylineOptions().width(item.getLineWidth()).color(item.getLineColor()).geodesic(true);

                    for (GeoPoint2 g : points) {
                        options.add(new LatLng(g.getLatitude(), g.getLongitude()));
                    }

                    secondaryPolyline = googleMap.addPolyline(options);
                    secondaryPolyline.setZIndex(2.0f);
                    routeTrackC = item;
                }
            }
        }
    }

    /**
     * Sets map padding for the current screen, which moves the area that camera fits and centring
     * use. Bottom values built from bottomPadding pass through clampToHeight so they never exceed
     * the view's height.
     */
    private void updateMapPadding() {
        if (googleMap != null) {
            if (markersDisplayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(STANDARD_PADDING_PX, STANDARD_PADDING_PX, STANDARD_PADDING_PX,
                        clampToHeight(this.bottomPadding + STANDARD_PADDING_PX));

            } else if (markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS) {
                googleMap.setPadding(STANDARD_PADDING_PX, STANDARD_PADDING_PX, STANDARD_PADDING_PX, STANDARD_PADDING_PX);

            } else if (markersDisplayingType == MapScreenType.RIPPLE_ANIMATION) {
                // A draft route of two or more points halves the side padding on the ripple
                // screen.
                GeoPoint2[] route = OrderManager.getInstance().getDraftRoute();
                if (route != null && route.length > 1) {
                    googleMap.setPadding(STANDARD_PADDING_PX / 2, STANDARD_PADDING_PX, STANDARD_PADDING_PX / 2,
                            clampToHeight(this.bottomPadding + (int) (STANDARD_PADDING_PX * 0.75)));
                } else {
                    googleMap.setPadding(STANDARD_PADDING_PX, STANDARD_PADDING_PX, STANDARD_PADDING_PX,
                            clampToHeight(this.bottomPadding + (int) (STANDARD_PADDING_PX * 0.75)));
                }

            } else if (markersDisplayingType == MapScreenType.CHAT || markersDisplayingType == MapScreenType.DRIVER_LOCATION) {
                googleMap.setPadding(0, STANDARD_PADDING_PX, 0, STANDARD_PADDING_PX);

            } else if (markersDisplayingType == MapScreenType.ORDERS_HISTORY) {
                googleMap.setPadding(0, clampToHeight((int) (STANDARD_PADDING_PX * 2.25)), 0,
                        clampToHeight((int) (STANDARD_PADDING_PX * 2.5)));

            } else if (markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL) {
                googleMap.setPadding(0, 0, 0, 0);

            } else if (markersDisplayingType == MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                    || markersDisplayingType == MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                googleMap.setPadding(STANDARD_PADDING_PX / 2, STANDARD_PADDING_PX, STANDARD_PADDING_PX / 2, this.bottomPadding);

            } else {
                googleMap.setPadding(0, STANDARD_PADDING_PX, 0, this.bottomPadding);
            }
        }
    }

    /**
     * After this, isMapLoaded is false and map calls are skipped until a new map arrives.
     */
    private void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    @Override
    protected void updateFocusPoint(GeoPoint2 geoPoint2) {
    }

    /**
     * Runs when the map is ready. It sets the map type and zoom limits, turns off rotate, tilt and
     * zoom gestures, wires listeners, moves to the initial position, hides the watermark views,
     * installs the gesture handlers and finally tells the listener.
     */
    private void onMapReady(GoogleMap map) {
        googleMap = map;

        // Only the GOOGLE_SATELLITE provider changes the map type; every other provider keeps the
        // default.
        if (MapSettings.MapType.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapProvider())) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapConfigured(map);
        applyZoomLimits();

        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);

        // Built-in pinch zoom is off; zooming is done by gestureHandler and the infoPanel
        // callbacks from the events in dispatchTouchEvent.
        googleMap.getUiSettings().setZoomGesturesEnabled(false);


        // With promo enabled, onContentReady is not called here.
        if (!PromoManager.getInstance().isEnabled()) {
            onContentReady();
        }

        setMapListeners();
        moveCamera(mapInitialPosition, false);
        hideWatermarkViews();

        initTouchZoom();
        super.initMapView();
        initMapGestures();

        if (listener != null) listener.onMapInitialized();
    }

    protected void onMapConfigured(GoogleMap map) {
        // for successors
    }

    /**
     * Connects camera idle, marker click and camera move to the handlers above; does nothing
     * without a map.
     */
    protected void setMapListeners() {
        if (googleMap == null) {
            return;
        }

        googleMap.setOnCameraIdleListener(this::onCameraIdle2);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnCameraMoveListener(this::onCameraMove);
    }

    /**
     * Zoom preferences are set only when the settings limit zoom, but the camera is moved to the
     * default zoom in every case.
     */
    protected void applyZoomLimits() {
        if (MapSettings.getInstance().isZoomLimited()) {
            int minZoom = MapSettings.getInstance().getMinZoom();
            int maxZoom = MapSettings.getInstance().getMaxZoom();
            if (googleMap != null) {
                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }
        CameraUpdate cUpdate = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getDefaultZoom());
        if (googleMap != null) {
            googleMap.moveCamera(cUpdate);
        }
    }

    @Override
    protected boolean isMapLoaded() {
        return googleMap != null;
    }

    /**
     * Jumps the camera to the configured maximum zoom without animation.
     */
    @Override
    public void redrawMarkers() {
        if (googleMap != null) {
            float zoom = MapSettings.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    @Override
    public void onMapResumed() {
    }

    @Override
    public void onMapStopped() {
        // google uses onMapReady(GoogleMap)
    }

    /**
     * Returns the map distance between two points 190 px left and right of centre along the
     * screen's top edge, or 0 without a map. updateCrewPositions uses it as the ripple circle's
     * final radius.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            int screenWidth = DisplayUtils.getScreenWidth();
            Point A = new Point(screenWidth / 2 - 190, 0);
            Point B = new Point(screenWidth / 2 + 190, 0);
            LatLng a = googleMap.getProjection().fromScreenLocation(A);
            LatLng b = googleMap.getProjection().fromScreenLocation(B);
            float[] result = new float[1];
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
            return result[0];
        }
        return 0;
    }

    /**
     * Hides the views whose tags match the strings from the native methods below; views that are
     * not found are ignored.
     */
    private void hideWatermarkViews() {
        View watermarkView = findViewWithTag(getWatermark());
        if (watermarkView != null) {
            watermarkView.setVisibility(GONE);
        }
        View mapLinkView = findViewWithTag(getCopyrights());
        if (mapLinkView != null) {
            mapLinkView.setVisibility(GONE);
        }
    }

    private native String getWatermark();

    private native String getCopyrights();

    /**
     * Handles multi-finger zoom from dispatchTouchEvent. minZoom here holds the previous gesture
     * span, with -1 marking the first event of a gesture. Each step zooms by zoomDelta between the
     * new span and that value, around the centre point or the middle of the touches.
     */
    private void initTouchZoom() {
        gestureHandler = new GestureHandler(new GestureHandler.Listener() {

            @Override
            public void onGestureEnd() {
                // Resets the span so the next gesture starts without a jump, then notifies the
                // pre-screen crews.
                minZoom = -1;
                notifyPreScreenCrews();
            }

            @Override
            public void onScale(GestureHandler.Event gestureEvent) {
                if (minZoom != -1) {
                    // Steps closer than 40 ms are dropped, and the span is not stored, so the next
                    // step measures from the last applied span.
                    if (gestureEvent.getTimestamp() - lastUpdateTimestamp < 40) {
                        return;
                    }

                    lastUpdateTimestamp = gestureEvent.getTimestamp();

                    LatLng p = null;

                    if (getCenterPoint(true) != null) {
                        p = getCenterPoint(true);
                    } else {
                        p = getMapCurrentPoint();
                    }

                    CameraUpdate camera;
                    if (p != null && googleMap != null) {
                        Point point = googleMap.getProjection().toScreenLocation(p);

                        // Example: a span of 200 after 180 gives ln(1.111)/ln(1.55), about 0.24
                        // zoom levels.
                        float r = zoomDelta(gestureEvent.getSpan(), minZoom);

                        if (isZoomAllowed(r)) {
                            if (r > 0.01f || r < -0.01f) {
                                camera = CameraUpdateFactory.zoomBy(r, point);
                                googleMap.moveCamera(camera);
                            }
                        }
                    } else if (googleMap != null) {
                        float r = zoomDelta(gestureEvent.getSpan(), minZoom);
                        if (isZoomAllowed(r) && (r > 0.01f || r < -0.01f)) {
                            camera = CameraUpdateFactory.zoomBy(r);
                            googleMap.moveCamera(camera);
                        }
                    }
                    readyForUpdate = false;
                }
                // On the first event of a gesture this only records the span, so the first step
                // gives no zoom.
                minZoom = gestureEvent.getSpan();
            }
        });
    }

    /**
     * True when the current zoom plus r stays within the configured limits, or within the map's
     * own limits when zoom is not limited. A step that would pass a limit is dropped, not clamped:
     * at 17.8 with a maximum of 18, r = 0.4 is rejected.
     */
    private boolean isZoomAllowed(float r) {

        if (googleMap != null) {
            boolean isZoomAllowed = false;
            if (MapSettings.getInstance().isZoomLimited()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();

                float zoom = googleMap.getCameraPosition().zoom + r;
                isZoomAllowed = zoom >= minZoom && zoom <= maxZoom;
            } else {
                float minZoom = googleMap.getMinZoomLevel();
                float maxZoom = googleMap.getMaxZoomLevel();

                float zoom = googleMap.getCameraPosition().zoom + r;
                isZoomAllowed = zoom >= minZoom && zoom <= maxZoom;
            }
            return isZoomAllowed;
        }
        return false;
    }

    /**
     * Handles zoom and double tap from infoPanel. maxZoom holds the previous span here, and steps
     * are animated over 50 ms.
     */
    private void initMapGestures() {
        infoPanel.setCallback(new TouchListener.Callback() {

            @Override
            public void onGestureEnd() {
                maxZoom = -1;
            }

            @Override
            public void onScale(GestureHandler.Event gestureEvent) {
                // Stops gestureDetector from receiving events until the next ACTION_DOWN.
                skipNextAnimation = true;
                disposeRouteRequest();

                cancelTouchUnlock();

                if (maxZoom != -1) {
                    // This handler throttles at 75 ms, measured from the same lastUpdateTimestamp
                    // the 40 ms handler uses.
                    if (gestureEvent.getTimestamp() - lastUpdateTimestamp < 75) {
                        return;
                    }

                    lastUpdateTimestamp = gestureEvent.getTimestamp();

                    LatLng p = null;

                    if (getCenterPoint(false) != null) {
                        p = getCenterPoint(false);
                    } else {
                        p = getMapCurrentPoint();
                    }

                    CameraUpdate camera;
                    if (p != null && googleMap != null) {
                        Point point = googleMap.getProjection().toScreenLocation(p);

                        float r = zoomDelta(gestureEvent.getSpan(), maxZoom);
                        if (isZoomAllowed(r)) {
                            if (r > 0.01f || r < -0.01f) {
                                // canAnimate stays false until enableAnimationDelayed runs from
                                // the camera callback, which blocks moveCamera and double tap
                                // meanwhile.
                                canAnimate = false;

                                camera = CameraUpdateFactory.zoomBy(r, point);

                                if (googleMap != null) {
                                    googleMap.animateCamera(camera, 50, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            enableAnimationDelayed();
                                            scheduleTouchUnlock();
                                        }

                                        @Override
                                        public void onFinish() {
                                            enableAnimationDelayed();
                                            scheduleTouchUnlock();
                                        }
                                    });
                                }
                            }
                        }
                    } else if (googleMap != null) {
                        float r = zoomDelta(gestureEvent.getSpan(), maxZoom);
                        if (isZoomAllowed(r)) {
                            if (r > 0.01f || r < -0.01f) {
                                canAnimate = false;

                                camera = CameraUpdateFactory.zoomBy(r);

                                if (googleMap != null) {
                                    googleMap.animateCamera(camera, 50, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            enableAnimationDelayed();
                                            scheduleTouchUnlock();
                                        }

                                        @Override
                                        public void onFinish() {
                                            enableAnimationDelayed();
                                            scheduleTouchUnlock();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                maxZoom = gestureEvent.getSpan();
            }

            // Zooms towards the centre point, or the touched point when there is none, up to the
            // maximum zoom. Gestures are turned off and the bottom padding set for the follow;
            // followCamera restores them when it ends.
            @Override
            public void onDoubleTap() {
                if (googleMap == null || !canAnimate)
                    return;

                MapSettings mapSettings = MapSettings.getInstance();
                float z = mapSettings.isZoomLimited() ? mapSettings.getMaxZoom() : googleMap.getMaxZoomLevel();

                boolean isClick = false;

                LatLng p = getCenterPoint(false);

                if (p == null) {
                    p = getClickPoint();
                    isClick = true;
                }

                if (p == null) {
                    return;
                }

                canAnimate = false;
                disableGestures();
                // A touched point keeps the normal bottom padding; a centre point uses the taller
                // calcMapHeight value, capped at the view height.
                googleMap.setPadding(0, 0, 0, clampToHeight(isClick ? bottomPadding : calcMapHeight()));
                startCameraFollow(p, (int) z);
                readyForUpdate = false;
            }
        }
        );
    }

    /**
     * Converts the last touch event's coordinates to a map point; null without a touch or a map.
     */
    private LatLng getClickPoint() {
        Point p;
        LatLng point = null;

        if (touchEvent != null) {
            p = new Point();
            p.x = (int) touchEvent.getX();
            p.y = (int) touchEvent.getY();

            if (googleMap != null) {
                point = googleMap.getProjection().fromScreenLocation(p);
            }
        }
        return point;
    }

    /**
     * One step of the double-tap follow: while the zoom is below 1.125 times the start zoom and
     * more than 0.02 below maxZoom, it adds 0.02 zoom and re-centres so the pin stays over point.
     * Example: from zoom 14 it stops near 15.75, after about 88 steps. Once a limit is hit the
     * subscription is disposed, padding restored and gestures re-enabled.
     */
    private void followCamera(final LatLng point, final int maxZoom, Long timeSinceLastLoop) throws Exception {
        if (point != null && googleMap != null
                && googleMap.getCameraPosition().zoom < zoomAtStart * 1.125f
                && googleMap.getCameraPosition().zoom + 0.02f < maxZoom ) {
            // inverse = false turns the wanted pin point into the camera target at the zoom about
            // to be set.
            GeoPoint2 geoPoint2 = adjustForPin(new GeoPoint2(point.latitude, point.longitude), googleMap.getCameraPosition().zoom + 0.02f, false);
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(geoPoint2.getLatitude(), geoPoint2.getLongitude()), (float) Math.min(googleMap.getCameraPosition().zoom + 0.02f, maxZoom));
            googleMap.moveCamera(update);
        } else {
            if (googleMap != null) {
                routeDisposable.e();
                googleMap.setPadding(0, 0, 0, clampToHeight(this.bottomPadding));
                postEnableGestures();
                canAnimate = true;
            }
        }
    }

    /**
     * Replaces any earlier handler and runnable, so only the newest pending enable is kept for
     * disableGestures to cancel.
     */
    private void postEnableGestures() {
        handler = new Handler();
        runnable = () -> enableGesturesDelayed();
        handler.postDelayed(runnable, 100);
    }

    /**
     * Turns scrolling back on after 100 ms, while built-in zoom stays off.
     */
    private void enableGesturesDelayed() {
        needsRefresh = true;
        mapReady = false;
        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Cancels a pending enable, turns scrolling off and sets needsRefresh to false, which
     * dispatchTouchEvent reads to count extra fingers and to stop feeding gestureDetector.
     */
    private void disableGestures() {
        needsRefresh = false;
        mapReady = true;

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Runs animateMarker after the delay. The subscription is held in animationDisposables.
     */
    private void scheduleMarkerAnim(Marker marker, long estimatedTime) {
        s8.b_2 disposable = p8.b_2.E(estimatedTime, TimeUnit.MILLISECONDS)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(() -> GoogleMapView.this.animateMarkerDelayed(marker), ErrorReporter.getInstance()::report);
        animationDisposables.a(disposable);
    }

    private void animateMarkerDelayed(Marker marker) throws Exception {
        animateMarker(marker);
    }

    /**
     * Disposes the drawRouteAnim pass and allows a new one.
     */
    private void cancelTrackAnim() {
        if (geocodeListener != null) {
            geocodeListener.e();
            geocodeListener = null;
        }
        canUpdateMarkers = true;
    }

    /**
     * Disposes the background route pass and lets handleOrderUpdate restart it.
     */
    private void cancelBackgroundAnim() {
        if (crewsDisposable != null) {
            crewsDisposable.e();
            crewsDisposable = null;
        }
        canUpdateRoute = true;
    }

    /**
     * A marker is in sync when its busy state matches the output entry and, for static entries,
     * its map position equals the output position rounded to 5 decimal places. Example: 55.7558231
     * and 55.7558249 both round to 55.75582 and match.
     */
    private boolean isMarkerSynced(Marker marker, MarkerData outputMarker, MarkerData item) {
        if (marker == null || outputMarker == null || item == null) {
            return false;
        }

        if (outputMarker.isBusy() && !item.isBusy() || !outputMarker.isBusy() && item.isBusy()) {
            return false;
        }

        if (outputMarker.isStatic()) {
            LatLng a = new LatLng(NumberUtils.round(marker.getPosition().latitude, 5),
                    NumberUtils.round(marker.getPosition().longitude, 5));
            LatLng b;
            // An output position with a latitude or longitude of zero or below counts as out of
            // sync, which removes the marker.
            if (outputMarker.getPosition() != null && outputMarker.getPosition().latitude > 0 && outputMarker.getPosition().longitude > 0) {
                b = new LatLng(
                        NumberUtils.round(outputMarker.getPosition().latitude, 5),
                        NumberUtils.round(outputMarker.getPosition().longitude, 5));
            } else {
                return false;
            }
            if (!b.equals(a)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends each route track to its drawing method: -104 draws whole on the special transport
     * history screen and chunk by chunk elsewhere, -107 goes to handleOrderUpdate and -106 draws
     * the alternate line. Other ids are ignored.
     */
    public void drawOrderItem(OrderTrack mItem) {
        if (mItem != null) {
            switch (mItem.getId()) {
                case -104:
                    if (markersDisplayingType == MapScreenType.SPECIAL_TRANSPORT_HISTORY) {
                        drawTrack(mItem);
                    } else {
                        drawRouteAnim(mItem);
                    }
                    break;
                case -107:
                    handleOrderUpdate(mItem);
                    break;
                case -106:
                    drawAlternateRoute(mItem);
                    break;
            }
        }
    }

    /**
     * Returns the camera target, corrected to the pin's point when coordinate correction is on, or
     * null without a map.
     */
    @Override
    public GeoPoint2 getCurrentPosition() {
        GeoPoint2 geoPoint2 = new GeoPoint2();

        if (googleMap != null) {
            if (shouldUseCoordinatesCorrection) {
                geoPoint2.setLatitude(googleMap.getCameraPosition().target.latitude);
                geoPoint2.setLongitude(googleMap.getCameraPosition().target.longitude);
                return adjustForPin(geoPoint2, googleMap.getCameraPosition().zoom, true);
            } else {
                geoPoint2.setLatitude(googleMap.getCameraPosition().target.latitude);
                geoPoint2.setLongitude(googleMap.getCameraPosition().target.longitude);
                return geoPoint2;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes every marker and route line and disposes both route subscriptions, while the map
     * itself stays.
     */
    @Override
    public void clearMapObjects() {
        clearMarkers();
        clearAnimPolylines();
        cancelBackgroundAnim();
        cancelTrackAnim();
        clearRoutePolylines();
        clearTrackPolyline();
        clearAlternatePolyline();
        clearSecondaryPolyline();
        clearAnimTrackPolyline();
    }

    /**
     * Removes the ripple circles and all map objects, then clears and drops the map before the
     * base class disposes its own subscriptions.
     */
    @Override
    public void clearSubscriptions() {
        restartAnimations();
        this.clearMapObjects();
        clearAnimPolylines();
        cancelBackgroundAnim();
        cancelTrackAnim();
        clearRoutePolylines();
        clearTrackPolyline();
        clearAlternatePolyline();
        clearSecondaryPolyline();
        clearAnimTrackPolyline();
        clearMap();

        super.clearSubscriptions();
    }

    /**
     * Applies the zoom only when it lies within the configured or the map's limits; a value
     * outside them is ignored, not clamped.
     */
    @Override
    public void setZoom(float zoom) {
        if (googleMap != null) {
            MapSettings mapSettings = MapSettings.getInstance();
            float minZoom = mapSettings.isZoomLimited() ? mapSettings.getMinZoom() : googleMap.getMinZoomLevel();
            float maxZoom = mapSettings.isZoomLimited() ? mapSettings.getMaxZoom() : googleMap.getMaxZoomLevel();
            if (zoom <= maxZoom && zoom >= minZoom) {
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }
    }

    @Override
    public void onMapPaused() {
    }

    /**
     * Fits the camera to the route plus position. For the CUSTOM, OSM and DOUBLE_GIS providers
     * without exact bounds, a small route is widened first with two extra points. suppressUpdates
     * stays true until animateCameraWithCallback finishes or is cancelled.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void fitBounds(GeoPoint2 position, GeoPoint2[] route) {
        if (route != null && route.length != 0) {
            suppressUpdates = true;

            // Extra points go into a copy of the route, so the caller's array is not changed.
            List<GeoPoint2> additionaPoints = new ArrayList<>(Arrays.asList(route));

            LatLng a, b;

            MapSettings.MapType mapProvider = MapSettings.getInstance().getMapProvider();

            // widen too small bounds with fake points
            boolean useFakeRadius = !MapSettings.getInstance().isExactBoundsEnabled()
                    && (mapProvider == MapSettings.MapType.CUSTOM || mapProvider == MapSettings.MapType.OSM || mapProvider == MapSettings.MapType.DOUBLE_GIS);
            if (useFakeRadius) {
                a = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.NORTH);
                b = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.SOUTH);
                // Both spreads come from g7.b_2.b over the extreme points, and a missing extreme
                // gives Double.MAX_VALUE, which leaves that axis out of the widening.
                double maxVerticalDistance = (a != null && b != null) ? g7.b_2.b(a, b) : Double.MAX_VALUE;
                a = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.EAST);
                b = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.WEST);
                double maxHorizontalDistance = (a != null && b != null) ? g7.b_2.b(a, b) : Double.MAX_VALUE;

                // Only the smaller of the two spreads is widened.
                if (maxVerticalDistance < maxHorizontalDistance) {
                    a = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.NORTH);
                    b = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.SOUTH);
                    if (a != null && b != null) {
                        double currentVerticalDistance = g7.b_2.b(a, b);
                        if (currentVerticalDistance < 350.0) {
                            // The shortfall is split between both sides. Example: a spread of 200
                            // gives delta 75, added through g7.b_2.c to the northern point with 0
                            // and to the southern point with 180.
                            double delta = (350.0 - currentVerticalDistance) / 2.0;
                            a = g7.b_2.c(a, delta, 0);
                            b = g7.b_2.c(b, delta, 180);
                            GeoPoint2 geoPointA = new GeoPoint2(a.latitude, a.longitude);
                            GeoPoint2 geoPointB = new GeoPoint2(b.latitude, b.longitude);

                            additionaPoints.add(geoPointA);
                            additionaPoints.add(geoPointB);
                        }
                    }
                } else {
                    a = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.EAST);
                    b = GeoUtils.findExtremePoint(route, GeoUtils.CardinalDirection.WEST);
                    if (a != null && b != null) {
                        double currentHorizontalDistance = g7.b_2.b(a, b);
                        if (currentHorizontalDistance < 350.0) {
                            double delta = (350.0 - currentHorizontalDistance) / 2.0;
                            a = g7.b_2.c(a, delta, 90);
                            b = g7.b_2.c(b, delta, 270);
                            GeoPoint2 geoPointA = new GeoPoint2(a.latitude, a.longitude);
                            GeoPoint2 geoPointB = new GeoPoint2(b.latitude, b.longitude);

                            additionaPoints.add(geoPointA);
                            additionaPoints.add(geoPointB);
                        }
                    }
                }
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (position != null)
                builder.include(position.toLatLng());

            for (GeoPoint2 geoPoint : additionaPoints) {
                if (geoPoint != null) {
                    builder.include(geoPoint.toLatLng());
                }
            }

            LatLngBounds bounds = builder.build();

            if (googleMap != null) {
                updateMapPadding();
                CameraUpdate cameraUpdate = null;
                // The main and ripple screens fit with no extra padding and rely on
                // updateMapPadding; history screens use STANDARD_PADDING_PX; other screens fit
                // into the full screen size with LONG_PADDING_PX.
                if (markersDisplayingType != MapScreenType.MAIN_SCREEN_CREWS
                        && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION) {
                    if (markersDisplayingType == MapScreenType.ORDERS_HISTORY
                            || markersDisplayingType == MapScreenType.ORDERS_HISTORY_DETAIL) {
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, STANDARD_PADDING_PX);
                    } else {
                        int width = DisplayUtils.getScreenWidth();
                        int height = DisplayUtils.getScreenHeight();
                        if (width != 0 && height != 0) {
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, LONG_PADDING_PX);
                        }
                    }
                } else {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                }
                if (cameraUpdate != null && googleMap != null) {
                    final CameraUpdate cameraUpdateFinal = cameraUpdate;
                    // Posted to the current thread's looper, so the camera moves after the present
                    // call returns.
                    new Handler().post(() -> GoogleMapView.this.animateCameraWithCallback(cameraUpdateFinal));
                }
            }
        }
    }

    /**
     * Moves the marker to each interpolated position and writes that position into the leg's start
     * step, so a cancelled leg can resume from there. The address coordinates are updated every
     * frame as well.
     */
    private void onMarkerAnimUpdate(AnimationStep from, final MarkerData marker, Marker item, ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() instanceof LatLng) {
            LatLng newPosition = (LatLng) valueAnimator.getAnimatedValue();
            if (newPosition == null) {
                return;
            } else {
                if (from != null) {
                    from.setPosition(newPosition);
                }

                if (marker != null) {
                    marker.setCurrentStep(from);
                }
                setAddressCoordinates(newPosition.latitude, newPosition.longitude);
                setMarkerPosition(item, newPosition);
            }
        }
    }

    /**
     * When the target zoom is above 13 and no update is suppressed, the zoom animation starts
     * after 750 ms and suppressUpdates stays true until it ends. Otherwise the camera moves at
     * once with animation and the flag is cleared.
     */
    @Override
    public void moveCameraWithZoom(final GeoPoint2 geoPoint2, boolean animate) {
        if (googleMap != null) {
            float zoom = animate ? MapSettings.getInstance().getDefaultZoom() : googleMap.getCameraPosition().zoom;

            if (zoom > 13 && !suppressUpdates) {
                suppressUpdates = true;

                final float zoomFinal = zoom;
                new Handler().postDelayed(() -> delayedCameraZoom(geoPoint2, zoomFinal), 750);
            } else {
                moveCamera(geoPoint2, true);
                suppressUpdates = false;
            }
        }
    }

    private void delayedCameraZoom(GeoPoint2 geoPoint2, float zoom) {
        animateCameraZoom(geoPoint2, zoom);
    }

    /**
     * Animates to the point at the given zoom over 2 seconds. On the ripple screen with a single
     * address, each finish starts another step 0.04 lower until the zoom is 13 or below; from 15
     * that is about 50 steps, about 100 seconds.
     */
    private void animateCameraZoom(final GeoPoint2 geoPoint2, final float zoom) {
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(geoPoint2.toLatLng(), zoom);
        if (googleMap != null) {
            googleMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    suppressUpdates = false;
                }

                @Override
                public void onFinish() {
                    if (zoom > 13 && isRippleSingleAddress()) {
                        animateCameraZoom(geoPoint2, zoom - 0.04f);
                    } else {
                        suppressUpdates = false;
                    }
                }
            });
        }
    }

    /**
     * Centres the camera on the point once any earlier move has ended. canAnimate stays false
     * until the animation finishes or is cancelled, so overlapping calls are dropped rather than
     * queued.
     */
    @Override
    public void moveCamera(final GeoPoint2 geoPoint2, boolean animate) {
        if (canAnimate && googleMap != null && geoPoint2 != null && geoPoint2.isValid()) {

            // On the create-order screen the move is animated only while the map is visible.
            if (displayType == DisplayType.CREATE_ORDER) {
                animate = animate && mapVisible;
            }

            if (markersDisplayingType != MapScreenType.ORDERS_HISTORY_DETAIL) {
                googleMap.setPadding(0, 0, 0, clampToHeight(bottomPadding));
            }

            canAnimate = false;

            LatLng latLng;
            // The pin correction is skipped on the ripple and departure-with-crews screens, so
            // there the point itself becomes the camera target.
            if (shouldUseCoordinatesCorrection && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION && markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                GeoPoint2 point = adjustForPin(geoPoint2, googleMap.getCameraPosition().zoom, false);
                latLng = new LatLng(point.getLatitude(), point.getLongitude());
            } else {
                latLng = new LatLng(geoPoint2.getLatitude(), geoPoint2.getLongitude());
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
            if (animate) {
                if (googleMap != null) {
                    googleMap.animateCamera(cu, 500, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            canAnimate = true;
                        }

                        @Override
                        public void onFinish() {
                            canAnimate = true;
                        }
                    });
                }
            } else {
                if (googleMap != null) {
                    googleMap.moveCamera(cu);
                    canAnimate = true;
                }
            }
        }
    }

    /**
     * Fits the camera to from plus the points, with the same widening rule as fitBounds, and
     * animates after the current call returns. Padding is 35% of the smaller screen side; the fit
     * is skipped when either screen dimension is 0.
     */
    @Override
    protected void fitPoints(GeoPoint2 from, List<GeoPoint2> points) {
        if (points == null || points.isEmpty()) {
            return;
        }

        MapSettings.MapType mapProvider = MapSettings.getInstance().getMapProvider();

        // widen too small bounds with fake points
        boolean useFakeRadius = !MapSettings.getInstance().isExactBoundsEnabled()
                && (mapProvider == MapSettings.MapType.CUSTOM || mapProvider == MapSettings.MapType.OSM || mapProvider == MapSettings.MapType.DOUBLE_GIS);
        if (useFakeRadius) {
            LatLng a = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.NORTH);
            LatLng b = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.SOUTH);
            double maxVerticalDistance = (a != null && b != null) ? g7.b_2.b(a, b) : Double.MAX_VALUE;
            a = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.EAST);
            b = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.WEST);
            double maxHorizontalDistance = (a != null && b != null) ? g7.b_2.b(a, b) : Double.MAX_VALUE;

            if (maxVerticalDistance < maxHorizontalDistance) {
                a = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.NORTH);
                b = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.SOUTH);
                if (a != null && b != null) {
                    double currentVerticalDistance = g7.b_2.b(a, b);
                    if (currentVerticalDistance < 350.0) {
                        double delta = (350.0 - currentVerticalDistance) / 2.0;
                        a = g7.b_2.c(a, delta, 0);
                        b = g7.b_2.c(b, delta, 180);
                        GeoPoint2 geoPointA = new GeoPoint2(a.latitude, a.longitude);
                        GeoPoint2 geoPointB = new GeoPoint2(b.latitude, b.longitude);

                        // Unlike fitBounds, the widening points are added to the list passed in.
                        points.add(geoPointA);
                        points.add(geoPointB);
                    }
                }
            } else {
                a = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.EAST);
                b = GeoUtils.findExtremePoint(points.toArray(new GeoPoint2[points.size()]), GeoUtils.CardinalDirection.WEST);
                if (a != null && b != null) {
                    double currentHorizontalDistance = g7.b_2.b(a, b);
                    if (currentHorizontalDistance < 350.0) {
                        double delta = (350.0 - currentHorizontalDistance) / 2.0;
                        a = g7.b_2.c(a, delta, 90);
                        b = g7.b_2.c(b, delta, 270);
                        GeoPoint2 geoPointA = new GeoPoint2(a.latitude, a.longitude);
                        GeoPoint2 geoPointB = new GeoPoint2(b.latitude, b.longitude);

                        points.add(geoPointA);
                        points.add(geoPointB);
                    }
                }
            }
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(from.toLatLng());

        for (GeoPoint2 p : points) {
            builder.include(p.toLatLng());
        }

        LatLngBounds bounds = builder.build();

        final int dmWidthPx = DisplayUtils.getScreenWidth();
        final int dmHeightPx = DisplayUtils.getScreenHeight();

        if (dmWidthPx == 0 || dmHeightPx == 0) return;

        // Example: a 1080 × 1920 px screen gives padding (int) (1080 × 0.35) = 378 px.
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, dmWidthPx, dmHeightPx, (int) (Math.min(dmWidthPx, dmHeightPx) * 0.35));
        new Handler().post(() -> GoogleMapView.this.animateCameraUpdate(cu));
    }

    private void animateCameraUpdate(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Starts one ripple at the first route point of the current order: a circle grows from radius
     * 0 to the visible width in metres while fading, and is removed when the fade ends. The
     * departure position is stored as well.
     */
    @Override
    public void updateCrewPositions() {
        if (googleMap != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();

            if (order != null) {
                AddressData address = order.getFirstRoutePoint();
                if (address != null && address.hasCoordinates()) {
                    lastDeparturePosition = new GeoPoint2(address.getLatitude(), address.getLongitude());

                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

                    float maxSize = getScreenWidthInMeters();

                    CircleOptions circleOptions = buildCircleOptions(latLng);
                    Circle circle = googleMap.addCircle(circleOptions);
                    circles.add(circle);

                    animateCircleRadius(circle, maxSize, 0);
                    startCircleFade(circle);
                }
            }
        }
    }

    /**
     * Without a map, returns the initial position instead of a corrected camera point.
     */
    @Override
    public GeoPoint2 getPinPosition() {
        if (googleMap == null) {
            return mapInitialPosition;
        }

        return adjustForPin(new GeoPoint2(googleMap.getCameraPosition().target.latitude,
                googleMap.getCameraPosition().target.longitude), googleMap.getCameraPosition().zoom, true);
    }

    @Override
    public void refreshMapState() {
        if (googleMap != null) {
            googleMap.stopAnimation();
        }
        suppressUpdates = false;
    }

    /**
     * Stops any camera animation and animates so the pin sits over the given point. canAnimate is
     * false until the move ends, which makes moveCamera and double tap wait.
     */
    @Override
    public void updatePinPosition(GeoPoint2 geoPoint2) {
        if (googleMap != null) {
            googleMap.stopAnimation();
            canAnimate = false;

            GeoPoint2 point = adjustForPin(geoPoint2, googleMap.getCameraPosition().zoom, false);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(point.getLatitude(), point.getLongitude()));
            if (googleMap != null) {
                googleMap.animateCamera(cameraUpdate, 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        canAnimate = true;
                    }

                    @Override
                    public void onFinish() {
                        canAnimate = true;
                    }
                });
            }
        }
    }

    /**
     * Converts a screen point to a map point after moving it up by the road event offset, with y
     * not allowed below 0. Example: y = 40 with an offset of 60 uses y = 0.
     */
    @Override
    public GeoPoint2 toGeoPoint(double x, double y) {
        double offsetY = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (googleMap != null) {
            Point p = new Point((int) x, (int) Math.max(offsetY, 0));

            LatLng latLng = googleMap.getProjection().fromScreenLocation(p);

            return new GeoPoint2(latLng.latitude, latLng.longitude);
        }

        return null;
    }

    /**
     * Returns -1 when there is no map.
     */
    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }
        return -1;
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        Point point = getTouchEventMiddlePoint();

        if (googleMap != null && point != null) {
            return googleMap.getProjection().fromScreenLocation(point);
        }
        return null;
    }

    /**
     * Counts fingers in lastZoomLevel and routes each event. With two or more fingers the event
     * goes to gestureHandler and its result is returned; otherwise infoPanel and then the base
     * class receive it. gestureDetector gets the event only while needsRefresh is set and no scale
     * has set skipNextAnimation.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        this.touchEvent = event;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                postEnableGestures();
                lastZoomLevel = 1;
                needsRefresh = true;
                skipNextAnimation = false;

                break;

            // disableGestures sets needsRefresh to false just before the check, so every extra
            // finger raises the count.
            case MotionEvent.ACTION_POINTER_DOWN:
                disableGestures();
                if (!needsRefresh) {
                    lastZoomLevel += 1;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A count of 0 sends the final event to infoPanel, and the reset span makes the
                // next gesture start clean.
                lastZoomLevel = 0;
                notifyPreScreenCrews();
                needsRefresh = true;
                mapReady = true;
                minZoom = -1;

                break;

            // The finger count is not lowered here, so after lifting one of two fingers the events
            // still go to gestureHandler until the last finger lifts.
            case MotionEvent.ACTION_POINTER_UP:
                minZoom = -1;
                postEnableGestures();
                break;
            default:
                break;
        }

        if (needsRefresh && !skipNextAnimation && gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        if (lastZoomLevel > 1 && gestureHandler != null) {
            if (infoPanel != null) {
                infoPanel.cancel();
            }
            return gestureHandler.onTouchEvent(event);
        } else {
            if (lastZoomLevel < 2 && infoPanel != null) {
                infoPanel.onTouchEvent(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Fades the circle's fill from the translucent to the light accent colour over 5.5 seconds.
     * When the fade ends or is cancelled, the circle is dropped from circles and taken off the
     * map.
     */
    public void startCircleFade(Circle inputCircle) {
        final Circle circle = inputCircle;
        ValueAnimator shadow = new ValueAnimator();
        shadow.setIntValues(accentTranslucentColor, accentLightColor);
        shadow.setEvaluator(argbEvaluator);
        shadow.addUpdateListener(animation -> updateCircleColor(circle, animation));
        shadow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                circles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (circle != null) {
                    circles.remove(circle);
                    circle.remove();
                }
                super.onAnimationEnd(animation);
            }
        });
        shadow.setDuration(5500);
        shadow.start();
    }

    private static void updateCircleColor(Circle inputCircle, ValueAnimator valueAnimator) {
        inputCircle.setFillColor((int) valueAnimator.getAnimatedValue());
    }

    /**
     * Circles start at radius 0 with no stroke, at z-index 4, above the route lines.
     */
    private CircleOptions buildCircleOptions(LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.radius(0);
        circleOptions.fillColor(accentTranslucentColor);
        circleOptions.strokeColor(Color.TRANSPARENT);
        circleOptions.zIndex(4.0f);
        return circleOptions;
    }

    private static void updateCircleRadius(Circle item, ValueAnimator valueAnimator) {
        item.setRadius((float) valueAnimator.getAnimatedValue());
    }

    /**
     * The time of the last zoom step a gesture applied; steps closer than the throttle are dropped.
     */
    private long lastUpdateTimestamp;
}
