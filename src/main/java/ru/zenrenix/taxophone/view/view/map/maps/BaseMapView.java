package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;

import app.address3.AddressBase;
import app.address3.AddressBeforeCreating;
import app.address3.AddressData;
import app.address3.CoordinatesAddress;

import vtm.VtmGroupProvider;

import crew.Crew;

import config.AppConfig;

import app.crew.CrewTypeManager;

import addresses.AddressSelectionListener;

import app.service.ServiceState;

import address.OrderQuery;
import yf.SavedAddress;

import session.AppSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorReporter;

import mapmodel.CrewListTab;
import mapmodel.GeoPoint2;
import mapmodel.InitiatingState;
import mapmodel.MapScreenType;
import mapmodel.MarkerData;
import mapmodel.OrderTrack;
import il.SavedAddressType;

import mapsettings.MapSettings;

import map.overlays.CrewLocation;
import map.overlays.CrewMarkerFactory;

import fl.CustomMarkerView;

import app.order2.Order2;
import app.order2.Order;
import ordermodels.OrderWorkCopy;

import app.order.OrderManager;

import p8.o_2;

import promo.PromoManager;

import roadevent.RoadEvent;

import debug.DebugFlags;

import route.RouteUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.TouchListener;

import time.TimeProvider;

import preferences.AppPreferences;

import transportmodels.TransportInfo;

import app.util.DateParser;
import app.util.GeoUtils;
import app.util.NumberUtils;

import v8.f_2;

import app.zones.CityZone;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Base for the map implementations. It decides which markers each MapScreenType shows
 * (updateByMarkersType) and where the camera goes (updateCamera), turns pin positions into addresses
 * through the geocoding flow, and balances order tracks. Subclasses draw the markers, move the
 * camera and fit bounds.
 */
public abstract class BaseMapView extends BaseOverScrollView {
    /**
     * One interpolator instance serves every map view, which works because LinearInterpolator
     * keeps no per-animation state.
     */
    protected static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Read once, when the class is loaded, from the application's resources, so
     * TaxophoneApplication.instance() has to exist before any map view class is touched; the int
     * cast drops the fractional pixel, so a dimension of 24.75 px becomes 24.
     */
    public static final int STANDARD_PADDING_PX = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.standard_map_padding);
    /**
     * Same one-time load and truncation as STANDARD_PADDING_PX, taken from the long_map_padding
     * dimension.
     */
    public static final int LONG_PADDING_PX = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.long_map_padding);
    /**
     * Holds the screen type that was current before the latest setMarkersDisplayingType call;
     * focusRippleAnimation animates its zoom only when this differs from markersDisplayingType, so
     * re-entering the same screen moves the camera without animation.
     */
    protected MapScreenType previousMarkersDisplayingType;
    protected boolean shouldUseCoordinatesCorrection;
    protected s8.b_2 crewsDisposable;
    /**
     * Set through setShouldUseGeocoding; initMapView reads it once to decide whether geocodingFlow
     * is built and subscribed, and isInOrderMode returns it.
     */
    private boolean shouldUseGeocoding;
    protected s8.b_2 geocodeListener;
    /**
     * Remains null unless initMapView ran with shouldUseGeocoding set, and startGeocoding checks
     * for that null before subscribing.
     */
    private o_2<AddressBeforeCreating> geocodingFlow;
    /**
     * The live subscription to geocodingFlow; startGeocoding replaces it only when it is null or
     * its k() is true, so repeated start calls do not subscribe twice, and stopGeocoding calls e()
     * on it without clearing the field.
     */
    private s8.b_2 geocodingDisposable;
    /**
     * Which list getAvailableCrews reads; null turns into NEAREST on the next read, and the
     * builders for the main screen, pre-screen, ripple and ordered-crew screens reset it to null
     * so that choice starts over.
     */
    private CrewListTab selectedListTab;
    /**
     * Either of these two flags being true lets canGeocode pass; a finger going down on the map
     * sets the map-position flag, focusOnSelectedAddress sets the current-position flag before
     * centering on the user, and applyGeocodedAddress clears both once a result is in.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected int bottomPadding;
    /**
     * isSameRouteSegment compares this with lastRouteSegmentCount; a count of zero never counts as
     * the same segment.
     */
    protected int routeSegmentCount;
    protected int lastRouteSegmentCount;
    protected OrderTrack routeTrackA;
    protected OrderTrack routeTrackB;
    protected OrderTrack routeTrackC;
    /**
     * When this track already holds balanced points, getTrackPoints returns them whatever track it
     * is given, and setBalancedTrack skips rebalancing entirely.
     */
    protected OrderTrack assignedTrack;
    /**
     * Overwritten by the focus methods with the center they compute, including null when
     * GeoUtils.getCenter finds none.
     */
    protected LatLng lastCenter;
    /**
     * focusDriverLocation passes this as the animate flag when only one point is to be shown, so a
     * hidden map jumps and a visible one animates.
     */
    protected boolean mapVisible;
    private AddressSelectionListener favoriteEditListener;
    protected MapListener listener;
    /**
     * Stamp of the latest geocoding request, set by markGeocodingRequest; onAddressGeocoded keeps
     * a result only when the address's geocode start time equals it, so stamping a new request
     * makes any older result still in flight stale.
     */
    protected long geocodingRequestTime;
    protected int cameraPadding;
    protected boolean cameraIdle;
    protected long lastCameraChangeTime;
    protected boolean mapReady;
    protected Handler handler;
    protected Runnable runnable;
    protected GestureDetector gestureDetector;
    /**
     * Set by markInitialized; refresh does nothing until it is true.
     */
    private boolean initialized;
    /**
     * Read by getTouchEventMiddlePoint, which uses it only while it carries exactly two pointers.
     */
    protected MotionEvent touchEvent;
    /**
     * The accent color at alpha 40 or 70 out of 255, chosen by initAccentColors from the accent's
     * brightness.
     */
    protected int accentTranslucentColor;
    protected TouchListener infoPanel;
    /**
     * The same RGB as accentTranslucentColor with alpha 0, so fully transparent.
     */
    protected int accentLightColor;
    /**
     * The order being edited when displayType is UPDATE_ORDER: onAddressGeocoded writes pin
     * results into it and focusOrderEdit centers on its selected address; while it is null both
     * leave everything as it is.
     */
    private OrderWorkCopy updatedOrderWorkCopy;
    /**
     * Cached by getAnimTrackBackgroundColor; zero marks it as not yet computed.
     */
    private int animTrackBackgroundColor;
    protected s8.b_2 crewsUpdateDisposable;
    protected int markerSize;
    protected float currentZoom;
    protected boolean zoomByGesture;
    /**
     * Cleared by unlockTouch 1500 ms after scheduleTouchUnlock.
     */
    protected boolean touchLocked;
    /**
     * While true, the ordered-crew focus methods leave the camera where it is; only
     * setUserInteracted changes it.
     */
    private boolean userInteracted;
    /**
     * Set together with touchUnlockRunnable by scheduleTouchUnlock and cleared together by
     * cancelTouchUnlock.
     */
    protected Handler touchUnlockHandler;
    protected MapSettings.MapType mapType;
    protected Runnable touchUnlockRunnable;
    protected DisplayType displayType;
    protected s8.b_2 routeDisposable;
    /**
     * Which slot a geocoded pin fills: ARRIVAL writes a stop or destination, DEPARTURE and
     * DEPARTURE_ENTRANCE_IN_FOCUS the departure. onAddressGeocoded calls equals on it for
     * CREATE_ORDER and for UPDATE_ORDER with a work copy, so it must be set before such a result
     * arrives.
     */
    private SavedAddressType addressTypeToSelectByMoving;
    /**
     * When non-null, showRippleAnimationMarkers compares it with the current order's first route
     * point and restarts the animations if they differ.
     */
    protected GeoPoint2 lastDeparturePosition;
    /**
     * Pending reset posted by scheduleSelectionReset; cancelSelectionReset removes it and nulls
     * both fields.
     */
    private Runnable selectionResetRunnable;
    private Handler selectionResetHandler;
    /**
     * One-shot flag: the two ripple marker builders pass it to showMarkers and then clear it, so
     * only the first drawing after it is set animates; when no marker was built the flag survives
     * for the next call.
     */
    protected boolean animateMarkers;
    protected float lastBearing;
    /**
     * The screen state that decides both the markers, through updateByMarkersType, and the camera,
     * through updateCamera; null makes updateByMarkersType show crews around the last known
     * location instead.
     */
    protected MapScreenType markersDisplayingType;
    /**
     * A positive value set by setPinTopMargin replaces the favorite-address dimension in
     * getPinViewTopMarginPx; zero or less keeps the dimension.
     */
    private int pinTopMargin;
    /**
     * enableAnimationDelayed sets it back to true 500 ms after being called.
     */
    protected boolean canAnimate = true;
    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * First camera target: updateCamera jumps there without animation on its first pass, unless
     * the map type or the history screens rule that out.
     */
    protected GeoPoint2 mapInitialPosition = new GeoPoint2();
    /**
     * The first pass of updateCamera or the first onLayout moves this to AFTER_FIRST_INITIATING,
     * and only in that state do the focus methods run.
     */
    protected InitiatingState initialState = InitiatingState.FIRST_INITIATING;
    /**
     * When true, focusMainScreen, focusOrderedCrewAndArrival, focusOrdersHistory,
     * focusSpecialTransportHistory and fitPreliminaryRoute skip their camera move; most of them
     * still update lastCenter first.
     */
    protected boolean suppressUpdates = false;
    /**
     * One-shot off switch set by setNeedToAnimateAfterGeocoding(false): the next accepted
     * geocoding result skips updateCamera and turns it back to true.
     */
    private boolean animateAfterGeocoding = true;
    /**
     * Source of geocodingFlow; each position emitted here may become a geocoding request.
     */
    protected p9.b_2<GeoPoint2> pinPositionSubject = p9.b_2.j0();
    /**
     * Source of marker clicks, which subscribeToMarkerClicks passes through canSelectMarker to
     * handleMarkerSelection.
     */
    protected p9.b_2<MarkerData> crewSubject = p9.b_2.j0();
    /**
     * Collects the geocoding and marker-click subscriptions so that release() can end them
     * together.
     */
    private final s8.a_2 disposables = new s8.a_2();
    /**
     * Emptied by cancelAnimations whenever its h() reports more than zero.
     */
    protected s8.a_2 animationDisposables = new s8.a_2();
    /**
     * A copy-on-write list, so cancelAnimations can iterate it while another call adds an animator
     * without a ConcurrentModificationException.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    /**
     * Animate flag for showOrderedCrewAndArrival, which clears it after drawing;
     * showDepartureWithAvailableCrews and showRippleAnimationMarkers set it, so coming from those
     * screens animates the ordered-crew markers once.
     */
    private boolean needToUpdateCrews = true;
    protected float minZoom = -1.0F;
    protected float maxZoom = -1.0F;
    /**
     * focusOnSelectedAddress and focusMainScreen return at once while it is false;
     * setReadyForUpdate sets it.
     */
    protected boolean readyForUpdate = true;
    /**
     * Gate that lets at most one marker selection reach the listener until resetSelection runs
     * 1000 ms later.
     */
    private boolean canNotifySelection = true;
    protected boolean canUpdateRoute = true;
    protected boolean canUpdateMarkers = true;
    protected boolean needsRefresh;
    /**
     * Whether the markers were last drawn highlighted; a marker drawn otherwise is redrawn.
     */
    protected boolean isMapAnimating;
    protected boolean pendingFit;
    protected int lastMarkersCount;

    /**
     * Only hands the context to BaseOverScrollView; colors, geocoding and the click subscription
     * wait for initMapView.
     */
    public BaseMapView(Context context) {
        super(context);
    }

    /**
     * Never returns null: a null input or one without any valid point gives an empty array. For
     * [A, null, B, C] where B is invalid, the result is [A, C].
     */
    private GeoPoint2[] filterValidPoints(GeoPoint2[] points) {
        if (points != null) {
            List<GeoPoint2> list = new ArrayList<>();
            for (GeoPoint2 point : points) {
                if (point != null && point.isValid()) {
                    list.add(point);
                }
            }
            if (!list.isEmpty()) {
                return list.toArray(new GeoPoint2[list.size()]);
            }
        }
        return new GeoPoint2[0];
    }

    /**
     * Result handler of geocodingFlow: a result stamped with the current geocodingRequestTime is
     * written to one target, chosen first by displayType and then by addressTypeToSelectByMoving,
     * after which the listener is told and the camera follows.
     */
    private void onAddressGeocoded(AddressBeforeCreating address) throws Exception {
        // A result of an outdated request only re-enables geocoding
        if (geocodingRequestTime != address.getGeocodeStartTime()) {
            // Stale path: a pending pickup address is cleared too and geocoding from the map
            // position is re-enabled, so the next pin move can start a fresh request.
            OrderManager.getInstance().setPickupAddress(null);
            ServiceState.getInstance().setGeocoding(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }
        DisplayType displayType = this.displayType;
        // Favorite editing: the address, marked as coming from the map, becomes the edited saved
        // address and goes to favoriteEditListener when one is set.
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            address.setObtainedFrom("map");
            SavedAddressesProvider.getInstance().setEditedAddress(address);
            AddressSelectionListener favoriteEditListener = this.favoriteEditListener;
            if (favoriteEditListener != null) {
                favoriteEditListener.onAddressSelected(address);
            }
        } else if (displayType == DisplayType.UPDATE_ORDER) {
            // Without a work copy the result is dropped for this display type, though the listener
            // below is still told.
            if (updatedOrderWorkCopy != null) {
                if (addressTypeToSelectByMoving.equals(SavedAddressType.ARRIVAL)) {
                    int index = updatedOrderWorkCopy.getSelectedArrivalIndex();
                    // An index of -1 means no arrival is selected in the work copy, so nothing is
                    // written.
                    if (index != -1) {
                        updatedOrderWorkCopy.setArrivalAddress(address, index);
                    }
                } else if (addressTypeToSelectByMoving.equals(SavedAddressType.DEPARTURE)
                        || addressTypeToSelectByMoving.equals(SavedAddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrderWorkCopy.setDepartureAddress(address);
                }
            }
        } else {
            // CREATE_ORDER and a null displayType both land here; a pending pickup address is
            // cleared before the draft changes.
            OrderManager.getInstance().setPickupAddress(null);
            if (addressTypeToSelectByMoving.equals(SavedAddressType.ARRIVAL)) {
                // With no stop index (-1) the address is appended as a new arrival; otherwise it
                // is inserted into the draft at that index.
                int index = OrderManager.getInstance().getStopIndex();
                if (index != -1) {
                    OrderManager.getInstance().getDraft().insertAt(address, index);
                } else {
                    OrderManager.getInstance().getDraft().addArrivalAddress(address);
                }
            } else if (addressTypeToSelectByMoving.equals(SavedAddressType.DEPARTURE)
                    || addressTypeToSelectByMoving.equals(SavedAddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                // Once the departure changes, the city zone found for it is reported to the
                // listener; no zone means no call.
                OrderManager.getInstance().setDraftStart(address);
                if (listener != null) {
                    CityZone cityZone = LocationProvider.getInstance().getCityZone(address, true);
                    if (cityZone != null) {
                        listener.onCityZoneDetected(cityZone);
                    }
                }
            }
        }
        // ServiceState's geocoding flag is cleared only when a listener exists, matching
        // showGeocodingProgress, which raises it under the same condition.
        if (listener != null) {
            ServiceState.getInstance().setGeocoding(false);
            listener.onAddressChanged();
            listener.onGeocodingFinished();
        }
        // Running updateCamera lets focusOnSelectedAddress and the other focus paths follow the
        // new address.
        if (animateAfterGeocoding) {
            updateCamera();
        } else {
            animateAfterGeocoding = true;
        }
    }

    /**
     * Error handler of the geocoding subscription: the failure is logged and the geocoding flag
     * cleared, whether or not a listener exists.
     */
    private static void onGeocodingError(Throwable e) throws Exception {
        ErrorReporter.getInstance().logError(e);
        ServiceState.getInstance().setGeocoding(false);
    }

    /**
     * The point is captured when the fallback is created, not when the error happens; the function
     * logs the error and returns a CoordinatesAddress at that captured point.
     */
    private f_2<Throwable, AddressBeforeCreating> createGeocodingFallback(GeoPoint2 point) {
        return e -> fallbackAddress(point, e);
    }

    // Returns the average and the maximum length of the track segments
    private Pair<Integer, Integer> getSegmentLengthStats(GeoPoint2[] points) {
        // Sums the values g7.b_2.b gives for each pair of consecutive valid points; a pair with a
        // null or invalid end is left out of both the sum and the count. With segments measured at
        // 100, 250 and 300 the result is (216, 300), as 650 / 3 truncates to 216.
        int index = 0;
        Integer zero = 0;
        if (points != null && points.length > 1) {
            List<Integer> lengths = new ArrayList<>(points.length);
            long totalLength = 0L;
            int maxLength = 0;
            int nextIndex;
            for (; index < points.length; index = nextIndex) {
                nextIndex = index + 1;
                if (nextIndex < points.length) {
                    GeoPoint2 from = points[index];
                    GeoPoint2 to = points[nextIndex];
                    if (from != null && from.isValid() && to != null && to.isValid()) {
                        int length = (int) g7.b_2.b(new LatLng(from.getLatitude(), from.getLongitude()),
                                new LatLng(to.getLatitude(), to.getLongitude()));
                        lengths.add(length);
                        totalLength += (long) length;
                        if (length > maxLength) {
                            maxLength = length;
                        }
                    }
                }
            }
            // All-zero segments or no countable pair give (0, 0), the same as a null or one-point
            // input.
            if (totalLength > 0.0 && !lengths.isEmpty()) {
                return Pair.create((int) (totalLength / lengths.size()), maxLength);
            }
        }
        return Pair.create(zero, zero);
    }

    /**
     * Returns the latitude and longitude of getCurrentPosition() except when a draft is being
     * edited for an arrival that exists or for the departure; for the departure types the result
     * is null when the draft's departure has no coordinates, and getCenterPoint passes that null
     * on.
     */
    private LatLng getFocusPosition(boolean useCurrentPosition) {
        if (useCurrentPosition) {
            GeoPoint2 currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        // A locked service state keeps the focus on the current position whatever is being edited.
        if (ServiceState.getInstance().getLocked()) {
            GeoPoint2 currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        Order2 newOrder = OrderManager.getInstance().getDraft();
        if (newOrder == null) {
            GeoPoint2 currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (addressTypeToSelectByMoving != null) {
            Order2 currentNewOrder = OrderManager.getInstance().getDraft();
            switch (addressTypeToSelectByMoving) {
                case ARRIVAL:
                    {
                        // The arrival being edited is the draft address at OrderManager's stop
                        // index.
                        AddressBeforeCreating arrival = currentNewOrder
                                .getAddressAt(OrderManager.getInstance().getStopIndex());
                        if (arrival != null) {
                            return new LatLng(arrival.getLatitude(), arrival.getLongitude());
                        }
                        GeoPoint2 currentPosition = getCurrentPosition();
                        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    }
                case NONE:
                    {
                        GeoPoint2 currentPosition = getCurrentPosition();
                        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE:
                    {
                        AddressBeforeCreating departure = newOrder.getDeparture();
                        if (departure != null && departure.hasCoordinates()) {
                            return new LatLng(departure.getLatitude(), departure.getLongitude());
                        }
                        return null;
                    }
                default:
                    break;
            }
        }
        GeoPoint2 currentPosition = getCurrentPosition();
        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
    }

    // Inserts midpoints into segments longer than twice the average length until none is left
    private List<GeoPoint2> densifyTrack(List<GeoPoint2> points, int averageLength) {
        // Returns null for a null or empty list and when averageLength is zero or less. Example:
        // average 100 and one segment measured at 500 whose halves measure 250: the first pass
        // splits it, the second splits both halves since 250 is above 200, the third finds
        // 125-long pieces and adds nothing, so three points were added.
        if (points != null && !points.isEmpty() && averageLength > 0) {
            int size = points.size();
            List<GeoPoint2> result = new ArrayList<>((int) (size * 1.25));
            int index = 0;
            boolean inserted = false;
            while (index < size) {
                GeoPoint2 from = points.get(index);
                // Every point, null or invalid ones too, is copied; only a segment whose two ends
                // are valid can get a midpoint.
                result.add(from);
                if (++index < size) {
                    GeoPoint2 to = points.get(index);
                    if (from != null && from.isValid() && to != null && to.isValid()) {
                        LatLng fromPosition = new LatLng(from.getLatitude(), from.getLongitude());
                        LatLng toPosition = new LatLng(to.getLatitude(), to.getLongitude());
                        // The measured value is truncated to int before the ratio is taken; a
                        // segment of exactly twice the average is kept as it is.
                        if ((double) (int) g7.b_2.b(fromPosition, toPosition) / averageLength > 2.0) {
                            result.add(RouteUtils.getMidpoint(fromPosition.latitude, fromPosition.longitude,
                                    toPosition.latitude, toPosition.longitude));
                            inserted = true;
                        }
                    }
                }
            }
            if (inserted) {
                // Each pass works on the list the previous one produced, so the recursion ends
                // after the first pass that adds nothing.
                return densifyTrack(result, averageLength);
            }
            return result;
        }
        return null;
    }

    // The returned array keeps extraSlots empty cells at its end for the caller
    private GeoPoint2[] getOrderTracks(int extraSlots) {
        // Points are collected in this order: free-crew track, only when it has at least two
        // points, then the transfer point, then the busy-crew track under the same rule.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            List<GeoPoint2> points = new ArrayList<>();
            GeoPoint2[] track = order.getFreeCrews(false);
            if (track != null && track.length > 1) {
                points.addAll(Arrays.asList(track));
            }
            GeoPoint2 transferPoint = order.getTransferPoint();
            if (transferPoint != null && transferPoint.isValid()) {
                points.add(transferPoint);
            }
            GeoPoint2[] secondTrack = order.getBusyCrews();
            if (secondTrack != null && secondTrack.length > 1) {
                points.addAll(Arrays.asList(secondTrack));
            }
            if (!points.isEmpty()) {
                // Passing a larger array leaves the extra cells null. With three collected points
                // and extraSlots 2 the array has length 5 and cells 3 and 4 are null, which
                // focusOrderedCrewAndDeparture fills with the crew and the departure. Null comes
                // back without an order or without any collected point, whatever extraSlots is.
                return points.toArray(new GeoPoint2[points.size() + extraSlots]);
            }
        }
        return null;
    }

    /**
     * Both branches take the same accent color; only the alpha differs: 40 of 255 when
     * BitmapUtils.getBrightness of the accent is below 127, 70 otherwise.
     */
    private void initAccentColors() {
        int color;
        int alpha;
        if (BitmapUtils.getBrightness(ContextCompat.getColor(getContext(), R.color.accent)) < 127) {
            color = getResources().getColor(R.color.accent);
            alpha = 40;
        } else {
            color = getResources().getColor(R.color.accent);
            alpha = 70;
        }
        accentTranslucentColor = ColorUtils.setAlphaComponent(color, alpha);
        accentLightColor = ColorUtils.setAlphaComponent(accentTranslucentColor, 0);
    }

    /**
     * Unlike getOrderTracks, this reads getFreeCrews(true) and accepts tracks of a single point;
     * setBalancedTrack uses it to decide whether the assigned crew's position goes in front of the
     * track.
     */
    private boolean hasBothTracks() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean result = false;
        if (order != null) {
            GeoPoint2[] track = order.getFreeCrews(true);
            GeoPoint2[] secondTrack = order.getBusyCrews();
            if (track != null && track.length > 0 && secondTrack != null && secondTrack.length > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The handler fields are cleared only when both are set, but notifications are re-enabled in
     * every case.
     */
    private void cancelSelectionReset() {
        Runnable selectionResetRunnable = this.selectionResetRunnable;
        if (selectionResetRunnable != null) {
            Handler selectionResetHandler = this.selectionResetHandler;
            if (selectionResetHandler != null) {
                selectionResetHandler.removeCallbacks(selectionResetRunnable);
                this.selectionResetHandler = null;
                this.selectionResetRunnable = null;
            }
        }
        canNotifySelection = true;
    }

    /**
     * Returns the input array itself when it is null, empty or holds only nulls; otherwise a new
     * array of the non-null points in order, so [null, A, null, B] gives [A, B].
     */
    private GeoPoint2[] removeNullPoints(GeoPoint2[] points) {
        if (points != null && points.length > 0) {
            List<GeoPoint2> list = new ArrayList<>(Arrays.asList(points));
            List<GeoPoint2> nonNullPoints = new ArrayList<>();
            for (GeoPoint2 point : list) {
                if (point != null) {
                    nonNullPoints.add(point);
                }
            }
            if (!nonNullPoints.isEmpty()) {
                points = nonNullPoints.toArray(new GeoPoint2[nonNullPoints.size()]);
            }
        }
        return points;
    }

    /**
     * The Handler is bound to the calling thread's looper and resetSelection runs 1000 ms later;
     * handleMarkerSelection only calls this while notifications are enabled and disables them
     * first, so at most one reset is pending.
     */
    private void scheduleSelectionReset() {
        selectionResetHandler = new Handler();
        Runnable resetRunnable = selectionResetRunnable = () -> resetSelection();
        selectionResetHandler.postDelayed(resetRunnable, 1000L);
    }

    /**
     * Filter in front of handleMarkerSelection: null markers, a null screen type and any screen
     * outside these seven are dropped.
     */
    private boolean canSelectMarker(MarkerData marker) {
        return marker != null && markersDisplayingType != null
                && (markersDisplayingType.equals(MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                || markersDisplayingType.equals(MapScreenType.MAIN_SCREEN_CREWS)
                || markersDisplayingType.equals(MapScreenType.PRE_SCREEN_CREWS)
                || markersDisplayingType.equals(MapScreenType.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                || markersDisplayingType.equals(MapScreenType.RIPPLE_ANIMATION)
                || markersDisplayingType.equals(MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                || markersDisplayingType.equals(MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS));
    }

    /**
     * Builds the ripple-screen markers for a placed order: address markers, crews of the order's
     * group inside SelectCrewActivity, debug road events, and either the combined crew track with
     * the assigned crew or the planned route.
     */
    private void showRippleMarkersForOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AppConfig crewsProvider = AppConfig.getInstance();
        List<Crew> crews = null;
        AddressData departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        AddressData arrival;
        if (order != null) {
            arrival = order.getLastRoutePoint();
        } else {
            arrival = null;
        }
        boolean crewAssigned = OrderManager.getInstance().isDriverAssigned();
        ArrayList<MarkerData> addressMarkers = new ArrayList<>();
        if (departure != null) {
            // The default coordinates from MapSettings are written into the order's own departure
            // object, so they stay on it after this call.
            if (!departure.hasCoordinates()) {
                setDefaultCoordinates(departure);
            }
            MarkerData marker = CrewMarkerFactory
                    .createAddressMarker(new CrewLocation(new AddressBeforeCreating(departure), 0));
            if (marker != null) {
                addressMarkers.add(marker);
            }
        }
        // Once a driver is assigned, the arrival marker and the intermediate stops are left off.
        if (arrival != null && arrival.hasCoordinates() && !crewAssigned) {
            MarkerData marker = CrewMarkerFactory
                    .createAddressMarker(new CrewLocation(new AddressBeforeCreating(arrival), 1));
            if (marker != null) {
                addressMarkers.add(marker);
            }
        }
        if (order != null && !crewAssigned) {
            List<AddressData> addresses = order.getRoutePoints();
            // Only routes of more than two points have intermediate stops; for four points,
            // indices 1 and 2 get markers.
            if (addresses != null && addresses.size() > 2) {
                int lastIndex = addresses.size() - 1;
                for (int index = 1; index < lastIndex; index++) {
                    AddressData stop = addresses.get(index);
                    if (stop != null && stop.hasCoordinates()) {
                        addressMarkers.add(CrewMarkerFactory
                                .createAddressMarker(new CrewLocation(new AddressBeforeCreating(stop), 2)));
                    }
                }
            }
        }
        // Crews are shown only inside SelectCrewActivity and when AppConfig does not hide them,
        // filtered to the order's crew group or, without an order, the selected type's group.
        if (getContext() instanceof SelectCrewActivity && !AppConfig.getInstance().isCrewsHidden()) {
            int crewGroupFromOrder = getCrewGroupFromOrder();
            crews = crewsProvider.filterCrews(crewsProvider.getAllCrews(), false, crewGroupFromOrder);
        }
        ArrayList<MarkerData> emptyCrewMarkers = new ArrayList<>();
        ArrayList<MarkerData> crewMarkers = crews != null ? CrewMarkerFactory.createCrewMarkers(crews)
                : emptyCrewMarkers;
        List<MarkerData> markers = new ArrayList<>();
        markers.addAll(addressMarkers);
        markers.addAll(crewMarkers);
        if (DebugFlags.getInstance().isRoadEventsEnabled()) {
            List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (order != null) {
            MarkerData marker;
            if (crewAssigned) {
                // With a driver assigned the map shows the track from getCombinedTrack, marked
                // secondary when it is an OrderTrack, plus the assigned crew; without one it shows
                // the order's planned route.
                GeoPoint2[] track = getCombinedTrack(order);
                if (track != null && track.length > 1) {
                    MarkerData trackMarker = CrewMarkerFactory.createTrack(track, -107);
                    if (trackMarker instanceof OrderTrack) {
                        ((OrderTrack) trackMarker).setSecondary(true);
                    }
                    markers.add(trackMarker);
                }
                Crew assignedCrew = order.getSourcePoint();
                if (assignedCrew != null && assignedCrew.hasCoordinates()) {
                    marker = CrewMarkerFactory.createCrewMarker(assignedCrew);
                    markers.add(marker);
                }
            } else {
                GeoPoint2[] route = order.getRoute();
                if (route != null && route.length > 1) {
                    marker = CrewMarkerFactory.createTrack(route, -104);
                    markers.add(marker);
                }
            }
        }
        // An empty list leaves the map untouched and keeps animateMarkers set for the next call.
        if (!markers.isEmpty()) {
            showMarkers(markers, animateMarkers);
            animateMarkers = false;
        }
    }

    /**
     * A missing order or state counts as waiting too, so showDepartureWithAvailableCrews
     * highlights the selected crew in those cases as well.
     */
    private boolean isOrderWaitingForCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.getState() == null || order.getState().equals("waiting_confirm")
                || order.getState().equals("driver_refused");
    }

    /**
     * Same layout as showRippleMarkersForOrder but read from the draft: no crew track, the route
     * taken from the preliminary cost info, and nothing at all when there is no draft.
     */
    private void showRippleMarkersForNewOrder() {
        OrderManager orderManager = OrderManager.getInstance();
        AppConfig crewsProvider = AppConfig.getInstance();
        Order2 newOrder = orderManager.getDraft();
        if (newOrder != null) {
            AddressBeforeCreating departure = newOrder.getDeparture();
            AddressBeforeCreating arrival = newOrder.getDestination();
            ArrayList<MarkerData> addressMarkers = new ArrayList<>();
            if (departure != null) {
                if (!departure.hasCoordinates()) {
                    setDefaultCoordinates(departure);
                }
                MarkerData marker = CrewMarkerFactory.createAddressMarker(new CrewLocation(departure, 0));
                if (marker != null) {
                    addressMarkers.add(marker);
                }
            }
            if (arrival != null && arrival.hasCoordinates()) {
                MarkerData marker = CrewMarkerFactory.createAddressMarker(new CrewLocation(arrival, 1));
                if (marker != null) {
                    addressMarkers.add(marker);
                }
            }
            // For a draft of four addresses the stop markers are those at indices 1 and 2.
            List<AddressBeforeCreating> addresses = newOrder.getAddresses();
            if (addresses != null && addresses.size() > 2) {
                int lastIndex = addresses.size() - 1;
                for (int index = 1; index < lastIndex; index++) {
                    AddressBeforeCreating stop = addresses.get(index);
                    if (stop != null && stop.hasCoordinates()) {
                        addressMarkers.add(CrewMarkerFactory.createAddressMarker(new CrewLocation(stop, 2)));
                    }
                }
            }
            List<Crew> crews = null;
            if (getContext() instanceof SelectCrewActivity && !AppConfig.getInstance().isCrewsHidden()) {
                int crewGroupFromOrder = getCrewGroupFromOrder();
                crews = crewsProvider.filterCrews(crewsProvider.getAllCrews(), false, crewGroupFromOrder);
            }
            ArrayList<MarkerData> emptyCrewMarkers = new ArrayList<>();
            ArrayList<MarkerData> crewMarkers = crews != null ? CrewMarkerFactory.createCrewMarkers(crews)
                    : emptyCrewMarkers;
            List<MarkerData> markers = new ArrayList<>();
            markers.addAll(addressMarkers);
            markers.addAll(crewMarkers);
            if (DebugFlags.getInstance().isRoadEventsEnabled()) {
                List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
                if (!roadEvents.isEmpty()) {
                    List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                    if (!roadEventMarkers.isEmpty()) {
                        markers.addAll(roadEventMarkers);
                    }
                }
            }
            // The route comes from the preliminary cost info and is drawn only when it has at
            // least two points.
            OrderPreliminaryInfo info = orderManager.getPreliminaryInfo();
            if (info != null) {
                GeoPoint2[] route = info.getRoute();
                if (route != null && route.length > 1) {
                    markers.add(CrewMarkerFactory.createTrack(route, -104));
                }
            }
            if (!markers.isEmpty()) {
                showMarkers(markers, animateMarkers);
                animateMarkers = false;
            }
        }
    }

    /**
     * showMarkers is always called, with an empty list when no last location is known, and running
     * animations are cancelled before that.
     */
    private void showUserLocationMarker() {
        List<MarkerData> markers = new ArrayList<>();
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            MarkerData marker = createLocationMarker(location);
            if (marker != null) {
                markers.add(marker);
            }
        }
        cancelAnimations();
        showMarkers(markers, true);
    }

    // True when the points contain at least two different consecutive positions
    private boolean hasDistinctPoints(GeoPoint2[] points) {
        // Equality of consecutive points decides: [A, A, B] is true at B, [A, A] is false, and
        // arrays shorter than two points are false.
        if (points != null && points.length > 1) {
            GeoPoint2 previous = null;
            for (GeoPoint2 point : points) {
                if (previous != null && !previous.equals(point)) {
                    return true;
                }
                previous = point;
            }
        }
        return false;
    }

    /**
     * Builds the screen where the departure is shown with crews that could take the order, plus
     * route, arrival, assigned crew and transfer point where they apply, and ends by stopping
     * periodic crew updates.
     */
    private void showDepartureWithAvailableCrews() {
        needToUpdateCrews = true;
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        GeoPoint2 transferPoint = null;
        AddressData departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        boolean crewVisible = order != null && order.isCrewVisible() && order.getCrew() != null;
        List<Crew> availableCrews;
        // Available crews are fetched only when crews are enabled, no visible crew is attached to
        // the order and the order is not a preorder; otherwise no crew markers are built.
        if (!AppConfig.getInstance().isCrewsDisabled() && !crewVisible && (order == null || !order.isPreorder())) {
            availableCrews = getAvailableCrews();
        } else {
            availableCrews = null;
        }
        List<MarkerData> markers = new ArrayList<>();
        // showMarkers is called twice here, first with null and then with the built list, both
        // times with animation.
        showMarkers(null, true);
        MarkerData departureMarker;
        // The order's first route point wins; without it the draft's departure is used, and with
        // neither no departure marker is drawn.
        if (departure == null) {
            AddressBeforeCreating newDeparture = orderManager.getDeparture();
            if (newDeparture != null) {
                departureMarker = new MarkerData(newDeparture, true);
            } else {
                departureMarker = null;
            }
        } else {
            departureMarker = new MarkerData(departure, true);
        }
        if (departureMarker != null) {
            markers.add(departureMarker);
        }
        List<Crew> crews = new ArrayList<>();
        Crew selectedCrew = orderManager.getDraftCrew();
        if (availableCrews != null) {
            // The selected crew is moved to the end: available [A, S, B] with S selected gives [A,
            // B, S]; an empty available list with a selected crew gives [S].
            if (selectedCrew != null && !availableCrews.isEmpty()) {
                for (Crew crew : availableCrews) {
                    if (crew != null && !crew.equals(selectedCrew)) {
                        crews.add(crew);
                    }
                }
                crews.add(selectedCrew);
            } else if (!availableCrews.isEmpty()) {
                crews.addAll(availableCrews);
            } else if (selectedCrew != null) {
                crews.add(selectedCrew);
            }
            // The selected crew is passed for highlighting only while the order waits for a crew.
            markers.addAll(isOrderWaitingForCrew() ? CrewMarkerFactory.createAvailableCrewMarkers(crews, selectedCrew)
                    : CrewMarkerFactory.createAvailableCrewMarkers(crews, null));
        }
        if (DebugFlags.getInstance().isRoadEventsEnabled()) {
            List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        // Route and arrival are added only when the selected crew has no coordinates.
        if (selectedCrew != null && !selectedCrew.hasCoordinates()) {
            if (OrderManager.getInstance().hasDraftRoute() && OrderManager.getInstance().isRouteVisible()) {
                GeoPoint2[] route = OrderManager.getInstance().getOrderRoute();
                if (route == null || route.length == 0) {
                    route = OrderManager.getInstance().getOrderRoute();
                }
                CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
                // The track is skipped for crew types without a route and for routes of one point
                // or none; a null route still gets a track marker.
                if (!(type != null && type.hasNoRoute()) && (route == null || route.length > 1)) {
                    markers.add(CrewMarkerFactory.createTrack(route, -104));
                }
            }
            AddressData arrival;
            if (order != null) {
                arrival = order.getLastRoutePoint();
            } else {
                arrival = null;
            }
            if (arrival != null && arrival.hasCoordinates()) {
                MarkerData arrivalMarker = CrewMarkerFactory
                        .createAddressMarker(new CrewLocation(new AddressBeforeCreating(arrival), 1));
                if (arrivalMarker != null) {
                    markers.add(arrivalMarker);
                }
            }
        }
        if (order != null && order.getSourcePoint() != null && order.getSourcePoint().hasCoordinates()) {
            markers.add(CrewMarkerFactory.createCrewMarker(order.getSourcePoint()));
        }
        if (order != null) {
            transferPoint = order.getTransferPoint();
        }
        // A valid transfer point is drawn as a track point marker at its own coordinates.
        if (transferPoint != null && transferPoint.isValid()) {
            AddressBeforeCreating transferAddress = new AddressBeforeCreating();
            transferAddress.setLatitude(transferPoint.getLatitude());
            transferAddress.setLongitude(transferPoint.getLongitude());
            MarkerData transferMarker = CrewMarkerFactory.createTrackPointMarker(new CrewLocation(transferAddress, 2));
            if (transferMarker != null) {
                markers.add(transferMarker);
            }
        }
        showMarkers(markers, true);
        stopCrewsUpdates();
    }

    /**
     * Driver-location screen: with a current order it shows the crew, the user and the departure;
     * without one, the crew position kept in the session and the selected history item's
     * departure. When no marker results the method returns before stopping crew updates, and the
     * previous markers stay.
     */
    private void showDriverLocationMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MarkerData departureMarker = null;
        List<MarkerData> markers;
        if (order != null) {
            Location crewLocation = order.getCrewLocation();
            MarkerData crewMarker;
            // A live location with non-zero latitude and longitude is copied into a new Crew
            // carrying the source crew's id and car info; otherwise the source crew's own
            // coordinates are used.
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                Crew crew = order.getSourcePoint();
                if (crew != null) {
                    Crew locatedCrew = new Crew();
                    locatedCrew.setLatitude(crewLocation.getLatitude());
                    locatedCrew.setLongitude(crewLocation.getLongitude());
                    locatedCrew.setId(crew.getId());
                    locatedCrew.setCarInfo(crew.getCarInfo());
                    if (locatedCrew.hasCoordinates()) {
                        crewMarker = CrewMarkerFactory.createCrewMarker(locatedCrew);
                    } else {
                        crewMarker = null;
                    }
                } else {
                    crewMarker = null;
                }
            } else {
                Crew crew = order.getSourcePoint();
                if (crew != null && crew.hasCoordinates()) {
                    crewMarker = CrewMarkerFactory.createCrewMarker(crew);
                } else {
                    crewMarker = null;
                }
            }
            Location userLocation = LocationProvider.getInstance().getLastLocation();
            MarkerData userMarker;
            if (userLocation != null && userLocation.getLatitude() != 0.0 && userLocation.getLongitude() != 0.0) {
                userMarker = createLocationMarker(userLocation);
            } else {
                userMarker = null;
            }
            AddressData departure = order.getFirstRoutePoint();
            if (departure != null && departure.hasCoordinates()) {
                departureMarker = new MarkerData(departure, true);
            }
            markers = new ArrayList<>();
            if (crewMarker != null) {
                markers.add(crewMarker);
            }
            if (userMarker != null) {
                markers.add(userMarker);
            }
            if (departureMarker != null) {
                markers.add(departureMarker);
            }
            if (markers.isEmpty()) {
                return;
            }
        } else {
            // History branch: nothing is shown without a crew location in the session.
            OrdersHistoryItem item = AppSession.getInstance().getSelectedHistoryItem();
            Location crewLocation = AppSession.getInstance().getCrewLocation();
            if (crewLocation == null) {
                return;
            }
            HistoryItemDetails historyItemDetails;
            if (item != null) {
                historyItemDetails = item.getHistoryItemDetails();
            } else {
                historyItemDetails = null;
            }
            MarkerData crewMarker;
            // The crew marker needs non-zero coordinates and the item's details; its id is the
            // order id cast to int.
            if (crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0 && historyItemDetails != null) {
                Crew crew = new Crew();
                crew.setCarInfo(historyItemDetails.getCarInfo());
                crew.setLatitude(crewLocation.getLatitude());
                crew.setLongitude(crewLocation.getLongitude());
                crew.setId((int) item.getOrderId());
                if (crew.hasCoordinates()) {
                    crewMarker = CrewMarkerFactory.createHistoryCrewMarker(crew);
                } else {
                    crewMarker = null;
                }
            } else {
                crewMarker = null;
            }
            if (item != null) {
                AddressData departureAddress = item.getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    departureMarker = new MarkerData(departureAddress, true);
                }
            }
            markers = new ArrayList<>();
            if (crewMarker != null) {
                markers.add(crewMarker);
            }
            if (departureMarker != null) {
                markers.add(departureMarker);
            }
            if (markers.isEmpty()) {
                return;
            }
        }
        stopCrewsUpdates();
        showMarkers(markers, true);
    }

    /**
     * Main-screen markers: crews of an ordinary type with a route, the draft's addresses, the
     * user's location when no address is set, the order route and debug road events.
     */
    private void showMainScreenCrews() {
        selectedListTab = null;
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Crew> crews;
        if (!AppPreferences.getInstance().isSpecialTransportMode() && type != null && !type.isSpecialTransport()
                && !type.hasNoRoute()) {
            // Special transport mode, special types and types without a route get no crew list
            // here.
            crews = AppConfig.getInstance().getMainScreenCrews();
        } else {
            crews = null;
        }
        List<CrewLocation> addresses = getAddresses();
        boolean animate = CrewTypeManager.getInstance().shouldAnimateMarkers();
        // The draft has to exist here, as its crew is read without a null check.
        Crew selectedCrew = OrderManager.getInstance().getDraft().getCrew();
        boolean hasSelectedCrew = OrderManager.getInstance().hasDraftCrew();
        Location location = LocationProvider.getInstance().getLastLocation();
        List<MarkerData> markers;
        // For routeless types the special crew markers replace the usual crew and address markers.
        if (CrewTypeManager.getInstance().isRoutelessTypeSelected()) {
            markers = CrewMarkerFactory.createSpecialCrewMarkers(crews, type);
        } else {
            markers = CrewMarkerFactory.createMarkers(crews, addresses, hasSelectedCrew ? selectedCrew : null,
                    MapSettings.getInstance().shouldShowCrewDetails(true));
        }
        if (location != null && addresses.isEmpty() && OrderManager.getInstance().shouldShowUserLocation()) {
            MarkerData marker = createLocationMarker(location);
            if (marker != null) {
                markers.add(marker);
            }
        }
        // A route track is added for every type with a route, even while getOrderRoute() has no
        // points.
        if (type != null && !type.hasNoRoute()) {
            markers.add(CrewMarkerFactory.createTrack(OrderManager.getInstance().getOrderRoute(), -104));
        }
        if (DebugFlags.getInstance().isRoadEventsEnabled()) {
            List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        cancelAnimations();
        showMarkers(markers, animate);
        // Animation is one-shot: after an animated drawing CrewTypeManager is told not to animate
        // again.
        if (animate) {
            CrewTypeManager.getInstance().setShouldAnimateMarkers(false);
        }
    }

    /**
     * Logs the start of geocoding and, when a listener exists, raises ServiceState's geocoding
     * flag and tells the listener; the point itself is not used.
     */
    private void showGeocodingProgress(GeoPoint2 point) throws Exception {
        ErrorReporter.getInstance().log(getClass(), "geocoding");
        if (listener != null) {
            ServiceState.getInstance().setGeocoding(true);
            listener.onGeocodingStarted();
        }
    }

    /**
     * Order matters: crew updates stop, showUserLocationMarker cancels running animations and
     * draws the user marker, and only then are animations restarted.
     */
    private void showOrderEditMarkers() {
        stopCrewsUpdates();
        showUserLocationMarker();
        restartAnimations();
    }

    private void notifyPinPositionChanged(GeoPoint2 point) throws Exception {
        MapListener listener = this.listener;
        if (listener != null) {
            listener.onPinPositionChanged(point);
        }
    }

    /**
     * Ordered-crew-and-arrival screen: one crew marker, one arrival marker and debug road events,
     * drawn with needToUpdateCrews as animate flag, after which crew updates stop.
     */
    private void showOrderedCrewAndArrival() {
        Crew orderCrew = null;
        selectedListTab = null;
        List<MarkerData> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getDraftCrew();
        AddressBeforeCreating lastArrival = orderManager.getDraft().getDestination();
        Crew crew = order != null ? order.getSourcePoint() : null;
        AddressData arrival;
        if (order != null) {
            arrival = order.getLastRoutePoint();
        } else {
            arrival = null;
        }
        // A hidden crew removes the draft crew and leaves the order crew null, so no crew marker
        // is drawn; otherwise the order's crew is preferred over the draft crew.
        if (orderManager.isCrewHidden()) {
            selectedCrew = null;
        } else {
            orderCrew = crew;
        }
        if (orderCrew != null && orderCrew.hasCoordinates()) {
            markers.add(CrewMarkerFactory.createCrewMarker(orderCrew));
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            markers.add(CrewMarkerFactory.createCrewMarker(selectedCrew));
        }
        // Arrival priority: the order's last route point, then the draft's destination; when
        // neither has coordinates and no order crew is placed, a marker at the default coordinates
        // is drawn instead.
        if (arrival != null && arrival.hasCoordinates()) {
            markers.add(new MarkerData(arrival, false));
        } else if (lastArrival == null || !lastArrival.hasCoordinates()) {
            if (orderCrew == null || !orderCrew.hasCoordinates()) {
                AddressBeforeCreating defaultAddress = new AddressBeforeCreating();
                setDefaultCoordinates(defaultAddress);
                markers.add(new MarkerData(defaultAddress, false));
            }
        } else {
            markers.add(new MarkerData(lastArrival, false));
        }
        if (DebugFlags.getInstance().isRoadEventsEnabled()) {
            List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            cancelAnimations();
            showMarkers(markers, needToUpdateCrews);
            needToUpdateCrews = false;
        }
        stopCrewsUpdates();
    }

    /**
     * The chat screen blocks geocoding, and on the new order's map so does canGeocode(); the point is not inspected.
     */
    private boolean isGeocodingAllowed(GeoPoint2 point) throws Exception {
        return markersDisplayingType != MapScreenType.CHAT && (displayType != DisplayType.CREATE_ORDER || canGeocode());
    }

    /**
     * A finger put on the map moves the pin: its new position may be looked up.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN re-enables geocoding from the map position; every event still goes to
        // the superclass.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setCanGeocodeFromMapPosition(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Ordered-crew-and-departure screen: crew, departure, debug road events, both crew tracks and
     * the transfer point, drawn without animation, after which crew updates stop.
     */
    private void showOrderedCrewAndDeparture() {
        GeoPoint2[] secondTrack = null;
        selectedListTab = null;
        List<MarkerData> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getDraftCrew();
        Order2 newOrder = orderManager.getDraft();
        Crew orderCrew;
        if (order != null) {
            orderCrew = order.getSourcePoint();
        } else {
            orderCrew = null;
        }
        AddressData departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        // Hiding the crew drops both the order crew and the draft crew.
        if (orderManager.isCrewHidden()) {
            selectedCrew = null;
            orderCrew = null;
        }
        if (orderCrew != null && orderCrew.hasCoordinates()) {
            markers.add(CrewMarkerFactory.createCrewMarker(orderCrew));
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            markers.add(CrewMarkerFactory.createCrewMarker(selectedCrew));
        }
        if (departure != null) {
            if (!departure.hasCoordinates()) {
                // As in showRippleMarkersForOrder, the default coordinates are written into the
                // order's own departure.
                setDefaultCoordinates(departure);
            }
            markers.add(new MarkerData(departure, true));
        } else if (newOrder != null && newOrder.getDeparture() != null) {
            AddressBeforeCreating newDeparture = newOrder.getDeparture();
            markers.add(new MarkerData(newDeparture, true));
        }
        if (DebugFlags.getInstance().isRoadEventsEnabled()) {
            List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        GeoPoint2[] track;
        if (order != null) {
            // The free-crew track and the busy-crew track get different ids, -106 and -107, and
            // each needs at least two points.
            track = order.getFreeCrews(false);
        } else {
            track = null;
        }
        if (track != null && track.length > 1) {
            markers.add(CrewMarkerFactory.createTrack(track, -106));
        }
        GeoPoint2 transferPoint;
        if (order != null) {
            transferPoint = order.getTransferPoint();
        } else {
            transferPoint = null;
        }
        if (transferPoint != null && transferPoint.isValid()) {
            AddressBeforeCreating transferAddress = new AddressBeforeCreating();
            transferAddress.setLatitude(transferPoint.getLatitude());
            transferAddress.setLongitude(transferPoint.getLongitude());
            MarkerData transferMarker = CrewMarkerFactory.createTrackPointMarker(new CrewLocation(transferAddress, 2));
            if (transferMarker != null) {
                markers.add(transferMarker);
            }
        }
        if (order != null) {
            secondTrack = order.getBusyCrews();
        }
        if (secondTrack != null && secondTrack.length > 1) {
            markers.add(CrewMarkerFactory.createTrack(secondTrack, -107));
        }
        if (!markers.isEmpty()) {
            cancelAnimations();
            showMarkers(markers, false);
            needToUpdateCrews = false;
        }
        stopCrewsUpdates();
    }

    /**
     * Turns the first lookup result into the address, or into a CoordinatesAddress at the point
     * when there is none, and stamps it with the query's request time for the staleness check in
     * onAddressGeocoded.
     */
    private static AddressBeforeCreating toAddress(GeoPoint2 point, OrderQuery query, ArrayList<SavedAddress> results)
            throws Exception {
        if (!results.isEmpty() && results.get(0) != null) {
            SavedAddress result = results.get(0);
            // A result without coordinates takes those of the geocoded point.
            if (result != null && !result.hasCoordinates()) {
                result.setLatitude(point.getLatitude());
                result.setLongitude(point.getLongitude());
            }
        }
        if (!results.isEmpty() && results.get(0) != null) {
            SavedAddress result = results.get(0);
            if (result != null && !result.hasCoordinates()) {
                result.setLatitude(point.getLatitude());
                result.setLongitude(point.getLongitude());
            }
        }
        AddressBeforeCreating address;
        if (!results.isEmpty() && results.get(0) != null) {
            // The result is wrapped with "map" as its source, which applyGeocodedAddress checks.
            address = new AddressBeforeCreating(results.get(0), "map");
        } else {
            address = new CoordinatesAddress(point);
        }
        address.setGeocodeStartTime(query.getRequestTime());
        if (!results.isEmpty() && results.get(0) != null) {
            // Only a real result carries a kind; the coordinates-only address keeps its default.
            address.setKind(results.get(0).getKind());
        }
        return address;
    }

    /**
     * History markers: departure, stops and arrival of the selected item plus the item's track;
     * nothing is drawn without an item or without any located address.
     */
    private void showOrdersHistoryMarkers() {
        OrdersHistoryItem item = AppSession.getInstance().getSelectedHistoryItem();
        if (item == null) {
            return;
        }
        List<CrewLocation> locations = new ArrayList<>();
        AddressData departureAddress = item.getDepartureAddress();
        List<AddressData> stopsAddress = item.getStopsAddress();
        AddressData arrivalAddress = item.getArrivalAddress();
        if (departureAddress != null && departureAddress.hasCoordinates()) {
            locations.add(new CrewLocation(new AddressBeforeCreating(departureAddress), 0));
        }
        // getStopsAddress() is used without a null check, so the item has to return a list.
        if (!stopsAddress.isEmpty()) {
            for (AddressData stop : stopsAddress) {
                if (stop != null && stop.hasCoordinates()) {
                    AddressBeforeCreating stopAddress = new AddressBeforeCreating(stop);
                    locations.add(new CrewLocation(stopAddress, 2));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            locations.add(new CrewLocation(new AddressBeforeCreating(arrivalAddress),
                    markersDisplayingType == MapScreenType.ORDERS_HISTORY ? 3 : 4));
        }
        if (!locations.isEmpty()) {
            // The draft's crew is passed only when the draft has one; the draft itself must exist.
            Crew selectedCrew = OrderManager.getInstance().getDraft().getCrew();
            List<MarkerData> markers = CrewMarkerFactory.createMarkers(null, locations,
                    !OrderManager.getInstance().hasDraftCrew() ? null : selectedCrew, false);
            List<GeoPoint2> orderTrack = item.getOrderTrack();
            if (orderTrack != null && !orderTrack.isEmpty()) {
                GeoPoint2[] track = new GeoPoint2[orderTrack.size()];
                orderTrack.toArray(track);
                markers.add(CrewMarkerFactory.createTrack(track, -104));
            }
            showMarkers(markers, true);
        }
    }

    /**
     * Address entries for the draft in the order departure, stops, destination. The list is empty
     * on the pre-screen, when addresses are hidden, when address input is disabled, and for
     * special or routeless crew types.
     */
    private List<CrewLocation> getAddresses() {
        List<CrewLocation> list = new ArrayList<>();
        if (markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS) {
            return list;
        }
        if (ServiceState.getInstance().isAddressesHidden()) {
            return list;
        }
        if (CrewTypeManager.getInstance().isAddressInputDisabled()) {
            return list;
        }
        if (CrewTypeManager.getInstance().isSpecialTypeSelected()) {
            return list;
        }
        if (CrewTypeManager.getInstance().isRoutelessTypeSelected()) {
            return list;
        }
        OrderManager orderManager = OrderManager.getInstance();
        AddressBeforeCreating departure = orderManager.getDeparture();
        if (departure != null && departure.hasCoordinates()) {
            list.add(new CrewLocation(departure, 0));
        }
        List<AddressBeforeCreating> addresses = orderManager.getDraft().getAddresses();
        if (addresses != null && addresses.size() > 2) {
            int lastIndex = addresses.size() - 1;
            for (int index = 1; index < lastIndex; index++) {
                AddressBeforeCreating stop = addresses.get(index);
                // Stops are added without a coordinates check, unlike the departure and
                // destination.
                if (stop != null) {
                    list.add(new CrewLocation(stop, 2));
                }
            }
        }
        AddressBeforeCreating arrival = orderManager.getDraft().getDestination();
        if (arrival != null && arrival.hasCoordinates()) {
            list.add(new CrewLocation(arrival, 1));
        }
        return list;
    }

    /**
     * A null tab becomes NEAREST and stays so in the field; a tab other than the three handled
     * gives null.
     */
    private List<Crew> getAvailableCrews() {
        if (selectedListTab == null) {
            selectedListTab = CrewListTab.NEAREST;
        }
        List<Crew> list = null;
        AppConfig crewsProvider = AppConfig.getInstance();
        if (selectedListTab.equals(CrewListTab.NEAREST)) {
            list = crewsProvider.getNearestCrews();
        } else if (selectedListTab.equals(CrewListTab.MOST_RATED)) {
            list = crewsProvider.getMostRatedCrews();
        } else if (selectedListTab.equals(CrewListTab.FAVOURITE)) {
            list = crewsProvider.getFavouriteCrews();
        }
        return list;
    }

    /**
     * The current order's group wins even when it is 0; the selected crew type is asked only
     * without an order, and 0 comes back when neither exists.
     */
    private int getCrewGroupFromOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return order.getCrewGroupId();
        }
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        if (type != null) {
            return type.getGroupId();
        }
        return 0;
    }

    /**
     * Returns the order's departure only when it differs, by exact comparison, from the last saved
     * map position; a missing last position also gives null, so focusForChat falls back to the
     * user's location.
     */
    private GeoPoint2 getOrderDeparture() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        GeoPoint2 lastPosition = MapSettings.getInstance().getLastPosition();
        if (order != null) {
            AddressData departure = order.getFirstRoutePoint();
            if (departure != null && lastPosition != null && departure.hasCoordinates()
                    && (departure.getLatitude() != lastPosition.getLatitude()
                            || departure.getLongitude() != lastPosition.getLongitude())) {
                return new GeoPoint2(departure);
            }
        }
        return null;
    }

    /**
     * Side effect: when the order or selected type names a group, that group's crew type is
     * selected in CrewTypeManager before being returned.
     */
    private CrewType getSelectedCrewGrewType() {
        int crewGroupFromOrder = getCrewGroupFromOrder();
        if (crewGroupFromOrder > 0) {
            CrewTypeManager.getInstance().selectCrewTypeById(crewGroupFromOrder);
        }
        return CrewTypeManager.getInstance().getCurrentCrewType();
    }

    /**
     * The first address of the saved order bundle, or null without a bundle or addresses.
     */
    private AddressData getWorkAddress() {
        OrderBundle bundle = AppPreferences.getInstance().getOrderBundle();
        if (bundle == null) {
            return null;
        }
        List<AddressData> list = bundle.getAddresses();
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The flow is only built here; startGeocoding subscribes to it and does nothing while
     * geocodingFlow is null, which is why initMapView() calls the two in this order. The handlers are
     * chained as showGeocodingProgress, notifyPinPositionChanged, the isGeocodingAllowed filter,
     * then geocode. The outer fallback is created with getPinPosition() as it is when this method
     * runs, not when an error happens, so it yields that earlier position.
     */
    private void initGeocoding() {
        geocodingFlow = pinPositionSubject.a0(Schedulers.io()).S(AndroidSchedulers.mainThread()).w(point -> showGeocodingProgress(point))
                .n(1000L, TimeUnit.MILLISECONDS).S(AndroidSchedulers.mainThread()).w(point -> notifyPinPositionChanged(point))
                .A(point -> isGeocodingAllowed(point)).I(point -> geocode(point))
                .U(createGeocodingFallback(getPinPosition()));
    }

    /**
     * Addresses whose source is "map" get the query's coordinates; both geocoding flags are then
     * turned off, so canGeocode stays false until the next touch or setter call.
     */
    private AddressBeforeCreating applyGeocodedAddress(OrderQuery query, AddressBeforeCreating address)
            throws Exception {
        if (address.getObtainedFrom().equals("map")) {
            address.setLatitude(query.getLatitude());
            address.setLongitude(query.getLongitude());
        }
        OrderManager.getInstance().setNeedsToFocusAddress(false);
        setCanGeocodeFromCurrentPosition(false);
        setCanGeocodeFromMapPosition(false);
        MapListener listener = this.listener;
        if (listener != null) {
            listener.onGeocodingResult();
        }
        return address;
    }

    /**
     * Pre-screen markers: like showMainScreenCrews, but routeless types keep their crews, the
     * user's location is shown whenever no address is set, and a track without points is always
     * added.
     */
    private void showPreScreenCrews() {
        selectedListTab = null;
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Crew> crews = !AppPreferences.getInstance().isSpecialTransportMode() && type != null
                && !type.isSpecialTransport() ? AppConfig.getInstance().getMainScreenCrews() : null;
        List<CrewLocation> addresses = getAddresses();
        boolean animate = CrewTypeManager.getInstance().shouldAnimateMarkers();
        Crew selectedCrew = OrderManager.getInstance().getDraft().getCrew();
        List<MarkerData> markers = CrewMarkerFactory.createMarkers(crews, addresses,
                !OrderManager.getInstance().hasDraftCrew() ? null : selectedCrew, true);
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && addresses.isEmpty()) {
            MarkerData marker = createLocationMarker(location);
            if (marker != null) {
                markers.add(marker);
            }
        }
        // createTrack receives null points here, unlike the other screens, which pass a route.
        markers.add(CrewMarkerFactory.createTrack(null, -104));
        if (DebugFlags.getInstance().isRoadEventsEnabled()) {
            List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        cancelAnimations();
        showMarkers(markers, animate);
        if (animate) {
            CrewTypeManager.getInstance().setShouldAnimateMarkers(false);
        }
    }

    /**
     * One lookup per pin position: the results become an address through toAddress and
     * applyGeocodedAddress, and errors inside this request fall back to a CoordinatesAddress at
     * this very point.
     */
    private p8.v_2<AddressBeforeCreating> geocode(GeoPoint2 point) throws Exception {
        OrderQuery query = new OrderQuery(point);
        return ServiceState.getInstance().loadOrdersAsync(query).D(Schedulers.io()).u(AndroidSchedulers.mainThread())
                .r(results -> toAddress(point, query, results)).r(address -> applyGeocodedAddress(query, address))
                .x(createGeocodingFallback(point));
    }

    /**
     * Ripple screen: markers come from the placed order when there is one, from the draft
     * otherwise; periodic crew updates are then started, which does nothing while they already
     * run.
     */
    private void showRippleAnimationMarkers() {
        selectedListTab = null;
        needToUpdateCrews = true;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            showRippleMarkersForOrder();
        } else {
            showRippleMarkersForNewOrder();
        }
        if (lastDeparturePosition != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                AddressData departure = order.getFirstRoutePoint();
                if (departure != null) {
                    GeoPoint2 departurePoint = new GeoPoint2(departure.getLatitude(), departure.getLongitude());
                    // A departure that moved since lastDeparturePosition restarts the animations,
                    // with crew updates stopped first so startCrewsUpdates below begins a fresh
                    // cycle.
                    if (!lastDeparturePosition.equals(departurePoint)) {
                        stopCrewsUpdates();
                        restartAnimations();
                    }
                }
            }
        }
        startCrewsUpdates();
    }

    private static void logMarkerError(Throwable e) throws Exception {
        ErrorReporter.getInstance().logError(e);
    }

    /**
     * The track marker goes into the list in any case, but the full list is drawn only when the
     * track has two different consecutive points; otherwise only the address marker is drawn, and
     * nothing is drawn without a track.
     */
    private void showSpecialTransportHistory() {
        AppPreferences preferences = AppPreferences.getInstance();
        TransportInfo info = preferences.getTransportInfo();
        List<MarkerData> markers = new ArrayList<>();
        AddressData address;
        MarkerData addressMarker;
        if (info != null && (address = info.getAddress()) != null && address.hasCoordinates()) {
            addressMarker = new MarkerData(address, true);
            markers.add(addressMarker);
        } else {
            addressMarker = null;
        }
        SpecialTransportOrder historyOrder = preferences.getHistoryOrder();
        if (historyOrder != null && historyOrder.getTrack() != null) {
            GeoPoint2[] track = historyOrder.getTrack();
            markers.add(CrewMarkerFactory.createTrack(track, -104));
            if (hasDistinctPoints(track)) {
                showMarkers(markers, true);
            } else if (addressMarker != null) {
                List<MarkerData> addressMarkers = new ArrayList<>();
                addressMarkers.add(addressMarker);
                showMarkers(addressMarkers, true);
            }
        }
    }

    /**
     * Strict comparison of the GeoUtils.getDistance values: equal distances give false.
     */
    private boolean isFirstPointCloser(AddressBase address, GeoPoint2 first, GeoPoint2 second) {
        return GeoUtils.getDistance(address.getLatitude(), address.getLongitude(), first.getLatitude(),
                first.getLongitude()) < GeoUtils.getDistance(address.getLatitude(), address.getLongitude(),
                        second.getLatitude(), second.getLongitude());
    }

    /**
     * Only the first selection is passed on; canNotifySelection stays false until the scheduled
     * reset 1000 ms later.
     */
    private void handleMarkerSelection(MarkerData marker) throws Exception {
        MapListener listener = this.listener;
        if (listener != null && canNotifySelection) {
            canNotifySelection = false;
            listener.onMarkerSelected(marker);
            scheduleSelectionReset();
        }
    }

    private void unlockTouch() {
        touchLocked = false;
    }

    /**
     * Built only while crewsUpdateDisposable is null, so repeated calls do not subscribe a second
     * time; stopCrewsUpdates nulls the field so a later call can start again. Each emitted value
     * calls updateCrewPositions, and errors go to ErrorReporter.
     */
    private void startCrewsUpdates() {
        if (crewsUpdateDisposable == null) {
            crewsUpdateDisposable = p8.f_2.T(3000L, TimeUnit.MILLISECONDS).b0().X(AndroidSchedulers.mainThread())
                    .m0(tick -> onCrewsUpdateTick(tick), ErrorReporter.getInstance()::logError);
        }
    }

    /**
     * Jump without animation; focusForChat posts this as a Handler task.
     */
    private void moveToOrderDeparture(GeoPoint2 point) {
        moveCamera(point, false);
    }

    /**
     * Jump without animation; focusForChat posts this when only the user's location is known.
     */
    private void moveToUserLocation(GeoPoint2 point) {
        moveCamera(point, false);
    }

    /**
     * Chat camera priority: the order's departure when it differs from the last saved position,
     * then the user's last location, then the city zone's circle center, then the last saved
     * position. Each move is posted to a Handler, so it runs after the current message.
     */
    private void focusForChat() {
        Location location = LocationProvider.getInstance().getLastLocation();
        CityZone cityZone = VtmGroupProvider.getInstance().getCityZone();
        GeoPoint2 lastPosition = MapSettings.getInstance().getLastPosition();
        GeoPoint2 orderDeparture = getOrderDeparture();
        Handler postHandler;
        Runnable task;
        if (orderDeparture == null || !orderDeparture.isValid()) {
            Handler locationHandler;
            Runnable locationTask;
            // A location at latitude or longitude 0.0 is treated as unknown.
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                GeoPoint2 userPosition = new GeoPoint2(location);
                locationHandler = new Handler();
                locationTask = () -> moveToUserLocation(userPosition);
                locationHandler.post(locationTask);
                return;
            }
            if (cityZone == null) {
                // Without a city zone and without a valid last position the camera is not moved.
                if (lastPosition == null || !lastPosition.isValid()) {
                    return;
                }
                postHandler = new Handler();
                task = () -> moveToDefaultPosition(lastPosition);
            } else {
                CityZone.CityCircle center = cityZone.getCircle();
                if (center != null && center.hasCoordinates()) {
                    GeoPoint2 centerPoint = new GeoPoint2(center.getLatitude(), center.getLongitude());
                    locationHandler = new Handler();
                    locationTask = () -> moveToCityZoneCenter(centerPoint);
                    locationHandler.post(locationTask);
                    return;
                }
                postHandler = new Handler();
                task = () -> moveToLastPosition(lastPosition);
            }
        } else {
            postHandler = new Handler();
            task = () -> moveToOrderDeparture(orderDeparture);
        }
        postHandler.post(task);
    }

    /**
     * Jump without animation to the city zone's center.
     */
    private void moveToCityZoneCenter(GeoPoint2 point) {
        moveCamera(point, false);
    }

    /**
     * Camera for the order-creation screens, in priority order: a pending focus address, the promo
     * pickup address, the address being edited when OrderManager asks for focus, and the user's
     * location when neither the draft nor the order has a departure. The first three flags are
     * cleared after use, so each move happens once.
     */
    private void focusOnSelectedAddress() {
        if (!readyForUpdate) {
            return;
        }
        if (!ServiceState.getInstance().isMapPositioningEnabled()) {
            return;
        }
        if (ServiceState.getInstance().getLocked()) {
            return;
        }
        Order2 newOrder = OrderManager.getInstance().getDraft();
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressData departure = order != null ? order.getFirstRoutePoint() : null;
        AddressBeforeCreating focusAddress = OrderManager.getInstance().getFocusAddress();
        SavedAddressType addressType = this.addressTypeToSelectByMoving;
        AddressBeforeCreating selectedAddress;
        // On the favorite screen the edited saved address stands for both arrival and departure
        // editing.
        if (addressType != null && addressType.equals(SavedAddressType.ARRIVAL)) {
            int index = OrderManager.getInstance().getStopIndex();
            if (displayType != DisplayType.FAVORITE_ADDRESS) {
                selectedAddress = newOrder.getAddressAt(index);
            } else {
                selectedAddress = SavedAddressesProvider.getInstance().getEditedAddress();
            }
        } else {
            SavedAddressType currentType = this.addressTypeToSelectByMoving;
            if (currentType == null || !currentType.equals(SavedAddressType.DEPARTURE)) {
                selectedAddress = null;
            } else if (displayType != DisplayType.FAVORITE_ADDRESS) {
                selectedAddress = OrderManager.getInstance().getDeparture();
            } else {
                selectedAddress = SavedAddressesProvider.getInstance().getEditedAddress();
            }
        }
        AddressBeforeCreating pendingAddress;
        if (PromoManager.getInstance().isEnabled()) {
            pendingAddress = OrderManager.getInstance().getPickupAddress();
        } else {
            pendingAddress = null;
        }
        if (focusAddress != null && focusAddress.hasCoordinates()) {
            moveCamera(new GeoPoint2(focusAddress), true);
            OrderManager.getInstance().setFocusAddress(null);
        } else if (pendingAddress != null && pendingAddress.hasCoordinates()) {
            moveCamera(new GeoPoint2(pendingAddress), true);
            OrderManager.getInstance().setPickupAddress(null);
        } else if (selectedAddress != null && selectedAddress.hasCoordinates()) {
            if (OrderManager.getInstance().needsToFocusAddress()) {
                moveCamera(new GeoPoint2(selectedAddress), true);
                OrderManager.getInstance().setNeedsToFocusAddress(false);
            }
        } else if (LocationProvider.getInstance().getLastLocation() != null && newOrder != null
                && newOrder.getDeparture() == null && (order == null || departure == null)) {
            GeoPoint2 userPosition = new GeoPoint2(LocationProvider.getInstance().getLastLocation());
            // The user's location is marked as geocodable so the pin placed there can be turned
            // into the departure.
            setCanGeocodeFromCurrentPosition(true);
            moveCamera(userPosition, true);
        }
    }

    /**
     * Jump without animation to the last saved position.
     */
    private void moveToLastPosition(GeoPoint2 point) {
        moveCamera(point, false);
    }

    /**
     * Camera for the departure-with-crews screen: a placed selected crew is fitted with the
     * departure or centered alone; otherwise, with at most one address, all crews are fitted with
     * the departure; with more addresses, the addresses and route are fitted.
     */
    private void focusDepartureWithCrews() {
        Crew selectedCrew = OrderManager.getInstance().getDraftCrew();
        List<AddressBeforeCreating> addresses = OrderManager.getInstance().getAddresses();
        int index = 0;
        GeoPoint2 target;
        if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            target = new GeoPoint2(selectedCrew);
            AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
            if (departure != null && departure.hasCoordinates()) {
                GeoPoint2[] points = {target, new GeoPoint2(departure)};
                LatLng center = GeoUtils.getCenter(points);
                lastCenter = center;
                // When getCenter gives null the code falls through to centering on the selected
                // crew alone.
                if (center != null) {
                    fitBounds(new GeoPoint2(center.latitude, center.longitude), points);
                    return;
                }
            }
        } else {
            if (addresses == null || addresses.size() <= 1) {
                List<Crew> crews = AppConfig.getInstance().getAllCrews();
                if (crews != null && !crews.isEmpty()) {
                    GeoPoint2 departurePoint = null;
                    AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
                    if (departure != null && departure.hasCoordinates()) {
                        departurePoint = new GeoPoint2(departure);
                    }
                    // The departure takes the last cell: three crews and a departure give four
                    // cells with the departure at index 3. Without a departure the camera is not
                    // moved.
                    int count = crews.size() + (departurePoint != null ? 1 : 0);
                    GeoPoint2[] points = new GeoPoint2[count];
                    int size = crews.size();
                    for (; index < size; index++) {
                        points[index] = new GeoPoint2(crews.get(index));
                    }
                    if (departurePoint != null) {
                        points[count - 1] = departurePoint;
                    }
                    if (departurePoint != null) {
                        LatLng center = GeoUtils.getCenter(points);
                        lastCenter = center;
                        if (center != null) {
                            GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                            // Posting the fit defers it past the current message, unlike the
                            // direct fitBounds calls in the other branches.
                            new Handler().post(() -> fitCrewsAndDeparture(centerPoint, points));
                            return;
                        }
                        GeoPoint2 lastPosition = MapSettings.getInstance().getLastPosition();
                        new Handler().post(() -> showPointsAround(lastPosition, points));
                        return;
                    }
                }
                return;
            }
            GeoPoint2[] orderRoute = OrderManager.getInstance().getOrderRoute();
            int length;
            if (orderRoute != null) {
                length = orderRoute.length;
            } else {
                length = 0;
            }
            int size = addresses.size();
            // Addresses fill the first cells and route points follow: two addresses and three
            // route points give five cells, the route at indices 2 to 4. Cells for an address
            // without coordinates or an invalid route point stay null.
            GeoPoint2[] points = new GeoPoint2[addresses.size() + length];
            for (int addressIndex = 0; addressIndex < size; addressIndex++) {
                AddressBeforeCreating address = addresses.get(addressIndex);
                if (address != null && address.hasCoordinates()) {
                    points[addressIndex] = new GeoPoint2(address);
                }
            }
            if (length > 0) {
                for (; index < length; index++) {
                    GeoPoint2 routePoint = orderRoute[index];
                    if (routePoint != null && routePoint.isValid()) {
                        points[index + size] = routePoint;
                    }
                }
            }
            LatLng center = GeoUtils.getCenter(points);
            lastCenter = center;
            if (center != null) {
                fitBounds(new GeoPoint2(center.latitude, center.longitude), points);
                return;
            }
            // When no center can be computed, the departure is used, then the last saved position.
            AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
            if (departure == null || !departure.hasCoordinates()) {
                GeoPoint2 lastPosition = MapSettings.getInstance().getLastPosition();
                if (lastPosition != null && lastPosition.isValid()) {
                    moveCamera(lastPosition, true);
                }
                return;
            }
            target = new GeoPoint2(departure);
        }
        moveCamera(target, true);
    }

    /**
     * Jump without animation to the given default position.
     */
    private void moveToDefaultPosition(GeoPoint2 point) {
        moveCamera(point, false);
    }

    /**
     * Camera for the driver-location screen: around the crew, wide enough to take in the farther
     * of the departure and the user, or on those two alone when no distance is known; without an
     * order, the same around the session's crew location and the history item's departure.
     */
    private void focusDriverLocation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        int index = 0;
        GeoPoint2 departurePoint = null;
        if (order != null) {
            Location crewLocation = order.getCrewLocation();
            Crew crew = order.getSourcePoint();
            GeoPoint2 crewPoint;
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                crewPoint = new GeoPoint2();
                crewPoint.setLatitude(crewLocation.getLatitude());
                crewPoint.setLongitude(crewLocation.getLongitude());
            } else if (crew != null) {
                crewPoint = new GeoPoint2();
                crewPoint.setLatitude(crew.getLatitude());
                crewPoint.setLongitude(crew.getLongitude());
            } else {
                crewPoint = null;
            }
            Location userLocation = LocationProvider.getInstance().getLastLocation();
            GeoPoint2 userPoint;
            if (userLocation != null) {
                userPoint = new GeoPoint2();
                userPoint.setLatitude(userLocation.getLatitude());
                userPoint.setLongitude(userLocation.getLongitude());
            } else {
                userPoint = null;
            }
            AddressData departure = order.getFirstRoutePoint();
            if (departure != null) {
                departurePoint = new GeoPoint2();
                departurePoint.setLatitude(departure.getLatitude());
                departurePoint.setLongitude(departure.getLongitude());
            }
            // Location.distanceBetween writes the distance in meters into index 0; an unmet
            // condition leaves 0 there, so a missing point never raises the radius.
            float[] departureDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() && departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            float[] userDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() && userPoint != null && userPoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(), userPoint.getLatitude(),
                        userPoint.getLongitude(), userDistance);
            }
            // The radius is the larger distance: a crew 800 m from the departure and 1200 m from
            // the user gives 1200 m.
            double radius = Math.max(departureDistance[0], userDistance[0]);
            if (radius > 0.0) {
                // Points around the crew within the distance to the farthest of the departure and the user
                List<GeoPoint2> points = new ArrayList<>();
                // crewPoint cannot be null here, as a positive radius needs a valid crew point.
                if (crewPoint.isValid()) {
                    // Twenty results of GeoUtils.getPointAround at that radius around the crew
                    // serve as bounds, with the crew as center.
                    for (; index < 20; index++) {
                        Location center = new Location("");
                        center.setLatitude(crewPoint.getLatitude());
                        center.setLongitude(crewPoint.getLongitude());
                        Location pointAround = GeoUtils.getPointAround(center, radius);
                        if (pointAround != null) {
                            points.add(new GeoPoint2(pointAround.getLatitude(), pointAround.getLongitude()));
                        }
                    }
                }
                if (!points.isEmpty()) {
                    GeoPoint2[] boundsPoints = points.toArray(new GeoPoint2[points.size()]);
                    if (crewPoint.isValid()) {
                        LatLng center = new LatLng(crewPoint.getLatitude(), crewPoint.getLongitude());
                        lastCenter = center;
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        updateFocusPoint(centerPoint);
                        fitBounds(centerPoint, boundsPoints);
                    }
                }
            } else {
                List<GeoPoint2> points = new ArrayList<>();
                if (departurePoint != null && departurePoint.isValid()) {
                    points.add(departurePoint);
                }
                if (userPoint != null && userPoint.isValid()) {
                    points.add(userPoint);
                }
                if (!points.isEmpty()) {
                    // A single point is centered with mapVisible as animate flag; two are fitted
                    // around their center.
                    if (points.size() == 1) {
                        GeoPoint2 point = points.get(0);
                        if (point != null) {
                            moveCamera(point, mapVisible);
                        }
                    } else {
                        GeoPoint2[] boundsPoints = points.toArray(new GeoPoint2[points.size()]);
                        LatLng center = GeoUtils.getCenter(boundsPoints);
                        lastCenter = center;
                        if (center != null) {
                            GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                            updateFocusPoint(centerPoint);
                            fitBounds(centerPoint, boundsPoints);
                        }
                    }
                }
            }
        } else {
            OrdersHistoryItem item = AppSession.getInstance().getSelectedHistoryItem();
            Location crewLocation = AppSession.getInstance().getCrewLocation();
            HistoryItemDetails historyItemDetails = item != null ? item.getHistoryItemDetails() : null;
            GeoPoint2 crewPoint;
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0
                    && historyItemDetails != null) {
                crewPoint = new GeoPoint2();
                crewPoint.setLatitude(crewLocation.getLatitude());
                crewPoint.setLongitude(crewLocation.getLongitude());
            } else {
                crewPoint = null;
            }
            if (item != null) {
                AddressData departureAddress = item.getDepartureAddress();
                if (departureAddress != null) {
                    departurePoint = new GeoPoint2();
                    departurePoint.setLatitude(departureAddress.getLatitude());
                    departurePoint.setLongitude(departureAddress.getLongitude());
                }
            }
            float[] departureDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() && departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            // In the history branch only the departure sets the radius, and a zero radius leaves
            // the camera as it is.
            double radius = departureDistance[0];
            if (radius > 0.0) {
                List<GeoPoint2> points = new ArrayList<>();
                if (crewPoint.isValid()) {
                    for (; index < 20; index++) {
                        Location center = new Location("");
                        center.setLatitude(crewPoint.getLatitude());
                        center.setLongitude(crewPoint.getLongitude());
                        Location pointAround = GeoUtils.getPointAround(center, radius);
                        if (pointAround != null) {
                            points.add(new GeoPoint2(pointAround.getLatitude(), pointAround.getLongitude()));
                        }
                    }
                }
                if (!points.isEmpty()) {
                    GeoPoint2[] boundsPoints = points.toArray(new GeoPoint2[points.size()]);
                    if (crewPoint.isValid()) {
                        LatLng center = new LatLng(crewPoint.getLatitude(), crewPoint.getLongitude());
                        lastCenter = center;
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        updateFocusPoint(centerPoint);
                        fitBounds(centerPoint, boundsPoints);
                    }
                }
            }
        }
    }

    /**
     * Thin wrapper so the fit can be posted as a Handler task.
     */
    private void fitCrewsAndDeparture(GeoPoint2 center, GeoPoint2[] points) {
        fitBounds(center, points);
    }

    /**
     * Camera for the main screen: the order route, else the draft's address points for types with
     * a route, else the departure; one point is centered, more are filtered and fitted.
     */
    private void focusMainScreen() {
        if (!readyForUpdate) {
            return;
        }
        if (!ServiceState.getInstance().isMapPositioningEnabled()) {
            return;
        }
        if (ServiceState.getInstance().getLocked()) {
            return;
        }
        GeoPoint2[] points = OrderManager.getInstance().getOrderRoute();
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        if (!(type != null && type.hasNoRoute()) && (points == null || points.length == 0)) {
            List<CrewLocation> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                points = new GeoPoint2[size];
                for (int index = 0; index < size; index++) {
                    CrewLocation location = addresses.get(index);
                    if (location != null) {
                        AddressBeforeCreating address = location.location;
                        if (address != null) {
                            // Both coordinates come from the same location.location object.
                            points[index] = new GeoPoint2(address.getLatitude(), location.location.getLongitude());
                        }
                    }
                }
            }
        }
        if (points == null || points.length == 0) {
            AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
            if (departure != null && departure.hasCoordinates()) {
                points = new GeoPoint2[]{new GeoPoint2(departure.getLatitude(), departure.getLongitude())};
            }
        }
        if (points != null) {
            // A single point is centered without a validity check; longer arrays go through
            // filterValidPoints first.
            if (points.length == 1) {
                moveCamera(points[0], true);
            } else {
                GeoPoint2[] validPoints = filterValidPoints(points);
                LatLng center = GeoUtils.getCenter(validPoints);
                lastCenter = center;
                if (center != null && !suppressUpdates) {
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    updateFocusPoint(centerPoint);
                    fitBounds(centerPoint, validPoints);
                }
            }
        }
    }

    /**
     * Wraps the array in a mutable list for fitPoints.
     */
    private void showPointsAround(GeoPoint2 center, GeoPoint2[] points) {
        fitPoints(center, new ArrayList<>(Arrays.asList(points)));
    }

    /**
     * Order-edit camera: the work copy's selected arrival, or its departure when no arrival is
     * selected (index -1); an address without coordinates leaves the camera alone.
     */
    private void focusOrderEdit() {
        if (!ServiceState.getInstance().isMapPositioningEnabled()) {
            return;
        }
        if (ServiceState.getInstance().getLocked()) {
            return;
        }
        OrderWorkCopy updatedOrderWorkCopy = this.updatedOrderWorkCopy;
        if (updatedOrderWorkCopy != null) {
            int index = updatedOrderWorkCopy.getSelectedArrivalIndex();
            GeoPoint2 target;
            if (index == -1) {
                AddressBeforeCreating departure = this.updatedOrderWorkCopy.getDepartureAddress();
                if (departure == null || !departure.hasCoordinates()) {
                    return;
                }
                target = new GeoPoint2(departure);
            } else {
                AddressBeforeCreating arrival = this.updatedOrderWorkCopy.getArrivalAddress(index);
                if (arrival == null || !arrival.hasCoordinates()) {
                    return;
                }
                target = new GeoPoint2(arrival);
            }
            moveCamera(target, true);
        }
    }

    /**
     * Thin wrapper so the route fit can be posted as a Handler task.
     */
    private void fitRoute(GeoPoint2 center, GeoPoint2[] points) {
        fitBounds(center, points);
    }

    /**
     * Camera for the ordered-crew-and-arrival screen: two placed ends give a fit around their
     * midpoint, one placed end is centered, neither gives the default coordinates; userInteracted
     * blocks every move.
     */
    private void focusOrderedCrewAndArrival() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressData arrival = null;
        Crew crew;
        if (order != null && !OrderManager.getInstance().isCrewHidden()) {
            crew = order.getSourcePoint();
        } else {
            crew = null;
        }
        if (order != null) {
            arrival = order.getLastRoutePoint();
        }
        if (crew != null && crew.hasCoordinates() && arrival != null && arrival.hasCoordinates()) {
            Location middle = RouteUtils.getMidpointLocation(crew.getLatitude(), crew.getLongitude(),
                    arrival.getLatitude(), arrival.getLongitude());
            GeoPoint2 middlePoint = new GeoPoint2(middle);
            GeoPoint2[] points = new GeoPoint2[2];
            // The two bounds points are ordered by latitude, lower first: a crew at 55.70 and an
            // arrival at 55.75 give [crew, arrival].
            if (arrival.getLatitude() > crew.getLatitude()) {
                points[0] = new GeoPoint2(crew);
                points[1] = new GeoPoint2(arrival);
            } else {
                points[0] = new GeoPoint2(arrival);
                points[1] = new GeoPoint2(crew);
            }
            if (!userInteracted && !suppressUpdates) {
                LatLng center = new LatLng(middlePoint.getLatitude(), middlePoint.getLongitude());
                lastCenter = center;
                GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                updateFocusPoint(centerPoint);
                fitBounds(centerPoint, points);
            }
        } else {
            GeoPoint2 target;
            if (crew != null && crew.hasCoordinates() || arrival != null && arrival.hasCoordinates()) {
                if (arrival != null && arrival.hasCoordinates() && (crew == null || !crew.hasCoordinates())) {
                    target = new GeoPoint2(arrival);
                    if (userInteracted) {
                        return;
                    }
                } else {
                    if (crew != null && crew.hasCoordinates() && (arrival == null || !arrival.hasCoordinates())) {
                        GeoPoint2 crewPoint = new GeoPoint2(crew);
                        if (!userInteracted) {
                            moveCamera(crewPoint, true);
                        }
                        return;
                    }
                    AddressData defaultAddress = new AddressData();
                    setDefaultCoordinates(defaultAddress);
                    target = new GeoPoint2(defaultAddress);
                    if (userInteracted) {
                        return;
                    }
                }
            } else {
                AddressData defaultAddress = new AddressData();
                setDefaultCoordinates(defaultAddress);
                target = new GeoPoint2(defaultAddress);
                if (userInteracted) {
                    return;
                }
            }
            moveCamera(target, true);
        }
    }

    /**
     * Thin wrapper so the address fit can be posted as a Handler task.
     */
    private void fitOrderAddresses(GeoPoint2 center, GeoPoint2[] points) {
        fitBounds(center, points);
    }

    /**
     * First pass: for every map type but the one excluded here the state moves to
     * AFTER_FIRST_INITIATING and, except for DOUBLE_GIS_VECTOR and the two history screens, the
     * camera jumps to mapInitialPosition. On the excluded type the first pass does nothing and
     * onLayout moves the state on.
     */
    private void updateCamera() {
        if (initialState.equals(InitiatingState.FIRST_INITIATING)
                && MapSettings.getInstance().getMapType() != MapSettings.MapType.YANDEX) {
            initialState = InitiatingState.AFTER_FIRST_INITIATING;
            if (MapSettings.getInstance().getMapType() != MapSettings.MapType.DOUBLE_GIS_VECTOR) {
                MapScreenType markersDisplayingType = this.markersDisplayingType;
                if (markersDisplayingType != MapScreenType.ORDERS_HISTORY
                        && markersDisplayingType != MapScreenType.ORDERS_HISTORY_DETAIL) {
                    moveCamera(mapInitialPosition, false);
                }
            }
        } else if (initialState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
            MapScreenType markersDisplayingType = this.markersDisplayingType;
            if (markersDisplayingType != null) {
                // Each screen with its own focus method returns here; PRE_SCREEN_CREWS, a null
                // type and any other value fall through to focusOnSelectedAddress.
                switch (markersDisplayingType) {
                    case MAIN_SCREEN_CREWS:
                        focusMainScreen();
                        return;
                    case RIPPLE_ANIMATION:
                        focusRippleAnimation();
                        return;
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        focusDepartureWithCrews();
                        return;
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        focusOrderedCrewAndDeparture();
                        return;
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        focusOrderedCrewAndArrival();
                        return;
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        focusWorkAddress();
                        return;
                    case SPECIAL_TRANSPORT_HISTORY:
                        focusSpecialTransportHistory();
                        return;
                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        focusOrdersHistory();
                        return;
                    case CHAT:
                        focusForChat();
                        return;
                    case ORDER_EDIT:
                        focusOrderEdit();
                        return;
                    case DRIVER_LOCATION:
                        focusDriverLocation();
                        return;
                    default:
                        break;
                }
            }
            focusOnSelectedAddress();
        }
    }

    /**
     * Camera for the ordered-crew-and-departure screen: the order's crew tracks are fitted with
     * whichever of crew and departure are placed, straight fits or single moves are used when no
     * track exists, and MapSettings' default coordinates when nothing is placed.
     */
    private void focusOrderedCrewAndDeparture() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = null;
        AddressData departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        if (order != null && !OrderManager.getInstance().isCrewHidden()) {
            crew = order.getSourcePoint();
        }
        if (crew != null && crew.hasCoordinates() && departure != null && departure.hasCoordinates()) {
            if (!userInteracted) {
                // Two extra cells hold the crew and departure: a five-point track gives seven
                // points.
                GeoPoint2[] points = getOrderTracks(2);
                if (points != null) {
                    GeoPoint2 crewPoint = new GeoPoint2(crew);
                    GeoPoint2 departurePoint = new GeoPoint2(departure);
                    points[points.length - 2] = crewPoint;
                    points[points.length - 1] = departurePoint;
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng focusCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        lastCenter = focusCenter;
                        GeoPoint2 focusPoint = new GeoPoint2(focusCenter.latitude, focusCenter.longitude);
                        updateFocusPoint(focusPoint);
                        fitBounds(focusPoint, points);
                    }
                } else {
                    // Without tracks the two ends are fitted around their RouteUtils midpoint.
                    GeoPoint2[] endPoints = {new GeoPoint2(crew), new GeoPoint2(departure)};
                    Location middle = RouteUtils.getMidpointLocation(crew.getLatitude(), crew.getLongitude(),
                            departure.getLatitude(), departure.getLongitude());
                    GeoPoint2 middlePoint = new GeoPoint2(middle);
                    LatLng center = new LatLng(middlePoint.getLatitude(), middlePoint.getLongitude());
                    lastCenter = center;
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    updateFocusPoint(centerPoint);
                    fitBounds(centerPoint, endPoints);
                }
            }
        } else {
            GeoPoint2 target;
            if (crew != null && crew.hasCoordinates()) {
                // A user who moved the map keeps the camera, in this branch and the two below.
                if (userInteracted) {
                    return;
                }
                GeoPoint2[] points = getOrderTracks(1);
                if (points != null) {
                    GeoPoint2 crewPoint = new GeoPoint2(crew);
                    points[points.length - 1] = crewPoint;
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng focusCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        lastCenter = focusCenter;
                        GeoPoint2 focusPoint = new GeoPoint2(focusCenter.latitude, focusCenter.longitude);
                        updateFocusPoint(focusPoint);
                        fitBounds(focusPoint, points);
                    }
                    return;
                }
                target = new GeoPoint2(crew);
            } else if (departure != null && departure.hasCoordinates()) {
                if (userInteracted) {
                    return;
                }
                GeoPoint2[] points = getOrderTracks(1);
                if (points != null) {
                    GeoPoint2 departurePoint = new GeoPoint2(departure);
                    points[points.length - 1] = departurePoint;
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng focusCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        lastCenter = focusCenter;
                        GeoPoint2 focusPoint = new GeoPoint2(focusCenter.latitude, focusCenter.longitude);
                        updateFocusPoint(focusPoint);
                        fitBounds(focusPoint, points);
                    }
                    return;
                }
                target = new GeoPoint2(departure);
            } else {
                if (userInteracted) {
                    return;
                }
                GeoPoint2[] points = getOrderTracks(0);
                if (points != null) {
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng focusCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        lastCenter = focusCenter;
                        GeoPoint2 focusPoint = new GeoPoint2(focusCenter.latitude, focusCenter.longitude);
                        updateFocusPoint(focusPoint);
                        fitBounds(focusPoint, points);
                    }
                    return;
                }
                // Nothing placed and no track: the camera goes to MapSettings' default
                // coordinates.
                MapSettings mapSettings = MapSettings.getInstance();
                Location location = new Location("");
                location.setLongitude(mapSettings.getDefaultLongitude());
                location.setLatitude(mapSettings.getDefaultLatitude());
                target = new GeoPoint2(location);
            }
            moveCamera(target, true);
        }
    }

    /**
     * Thin wrapper so the track fit can be posted as a Handler task.
     */
    private void fitOrderTracks(GeoPoint2 center, GeoPoint2[] points) {
        fitBounds(center, points);
    }

    /**
     * History camera: the item's track plus its departure, stops and arrival; one point is
     * centered, more are fitted. getOrderTrack() has to return a list, as it is copied without a
     * null check.
     */
    private void focusOrdersHistory() {
        OrdersHistoryItem item = AppSession.getInstance().getSelectedHistoryItem();
        if (item == null) {
            return;
        }
        AddressData departureAddress = item.getDepartureAddress();
        List<AddressData> stopsAddress = item.getStopsAddress();
        AddressData arrivalAddress = item.getArrivalAddress();
        ArrayList<GeoPoint2> orderTrack = item.getOrderTrack();
        List<GeoPoint2> points = new ArrayList<>(orderTrack);
        if (departureAddress != null && departureAddress.hasCoordinates()) {
            points.add(new GeoPoint2(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        if (!stopsAddress.isEmpty()) {
            for (AddressData stop : stopsAddress) {
                // Stops are added without a coordinates check, unlike the departure and arrival.
                if (stop != null) {
                    points.add(new GeoPoint2(stop.getLatitude(), stop.getLongitude()));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            points.add(new GeoPoint2(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }
        if (points.isEmpty()) {
            return;
        }
        int size = points.size();
        GeoPoint2[] boundsPoints = new GeoPoint2[size];
        points.toArray(boundsPoints);
        if (size == 1) {
            moveCamera(boundsPoints[0], true);
        } else {
            LatLng center = GeoUtils.getCenter(boundsPoints);
            lastCenter = center;
            if (center != null && !suppressUpdates) {
                GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                updateFocusPoint(centerPoint);
                fitBounds(centerPoint, boundsPoints);
            }
        }
    }

    /**
     * Logs the error and returns a CoordinatesAddress at the point; no geocode start time is set
     * on it here.
     */
    private static AddressBeforeCreating fallbackAddress(GeoPoint2 point, Throwable e) throws Exception {
        ErrorReporter.getInstance().logError(e);
        return new CoordinatesAddress(point);
    }

    /**
     * Writes MapSettings' default coordinates into the given object in place; null is ignored.
     */
    private void setDefaultCoordinates(AddressBase address) {
        if (address != null) {
            MapSettings mapSettings = MapSettings.getInstance();
            double latitude = mapSettings.getDefaultLatitude();
            double longitude = mapSettings.getDefaultLongitude();
            address.setLatitude(latitude);
            address.setLongitude(longitude);
        }
    }

    /**
     * Ripple-screen camera, only with a placed order: the departure while a driver is on the way,
     * the planned route while it is shown, the busy-crew track with the crew's distance around the
     * departure once the client is in the car, and otherwise the departure or all route points.
     */
    private void focusRippleAnimation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Order2 newOrder = OrderManager.getInstance().getDraft();
        if (order != null) {
            AddressData departure = order.getFirstRoutePoint();
            boolean animate = true;
            // A draft departure stands in when the order has no first route point.
            if (departure == null && newOrder != null) {
                AddressBeforeCreating newDeparture = newOrder.getDeparture();
                if (newDeparture != null) {
                    departure = new AddressData(newDeparture, true);
                }
            }
            GeoPoint2[] route = order.getRoute();
            int crewGroupId = order.getCrewGroupId();
            CrewType type = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId);
            int index = 0;
            boolean noRoute = type != null && type.hasNoRoute();
            boolean clientInCar = OrderManager.getInstance().isClientInCar();
            // With a driver assigned and the client not yet in the car, the departure is centered
            // with animation.
            if (OrderManager.getInstance().isDriverAssigned() && !clientInCar) {
                if (departure != null && departure.hasCoordinates()) {
                    moveCamera(new GeoPoint2(departure.getLatitude(), departure.getLongitude()), true);
                }
            } else {
                Handler postHandler;
                Runnable task;
                // The route is fitted only for types with a route, with at least two points, while
                // shouldShowRoute() holds and the client is not in the car.
                if (!noRoute && route != null && route.length > 1 && shouldShowRoute() && !clientInCar) {
                    GeoPoint2[] validRoute = filterValidPoints(route);
                    LatLng center = GeoUtils.getCenter(validRoute);
                    lastCenter = center;
                    if (center == null) {
                        return;
                    }
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    updateFocusPoint(centerPoint);
                    postHandler = new Handler();
                    task = () -> fitRoute(centerPoint, validRoute);
                } else {
                    if (!OrderManager.getInstance().isRouteVisible() || clientInCar) {
                        if (clientInCar) {
                            GeoPoint2[] secondTrack = order.getBusyCrews();
                            if (secondTrack != null && secondTrack.length > 1 && departure != null) {
                                GeoPoint2[] validTrack = filterValidPoints(secondTrack);
                                LatLng departurePosition = new LatLng(departure.getLatitude(),
                                        departure.getLongitude());
                                // g7.b_2.b is applied to the departure and the order's source
                                // crew, which has to exist on this path.
                                double distance = g7.b_2.b(departurePosition, new LatLng(
                                        order.getSourcePoint().getLatitude(), order.getSourcePoint().getLongitude()));
                                // Four points around the departure at the crew's distance keep the crew in view
                                LatLng north = g7.b_2.c(departurePosition, distance, 0.0);
                                LatLng south = g7.b_2.c(departurePosition, distance, 180.0);
                                LatLng east = g7.b_2.c(departurePosition, distance, 90.0);
                                LatLng west = g7.b_2.c(departurePosition, distance, 270.0);
                                List<GeoPoint2> points = new ArrayList<>(Arrays.asList(validTrack));
                                points.add(new GeoPoint2(north.latitude, north.longitude));
                                points.add(new GeoPoint2(south.latitude, south.longitude));
                                points.add(new GeoPoint2(east.latitude, east.longitude));
                                points.add(new GeoPoint2(west.latitude, west.longitude));
                                GeoPoint2[] boundsPoints = new GeoPoint2[points.size()];
                                points.toArray(boundsPoints);
                                LatLng center = GeoUtils.getCenter(boundsPoints);
                                lastCenter = center;
                                if (center != null) {
                                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                                    updateFocusPoint(centerPoint);
                                    // The map state is refreshed and the periodic crew updates
                                    // restarted before the posted fit runs.
                                    refreshMapState();
                                    stopCrewsUpdates();
                                    startCrewsUpdates();
                                    new Handler().post(() -> fitOrderTracks(centerPoint, boundsPoints));
                                    return;
                                }
                            }
                            return;
                        }
                        if (departure != null && departure.hasCoordinates()) {
                            // The zoom animates only when the screen type changed with the latest
                            // setMarkersDisplayingType call.
                            moveCameraWithZoom(new GeoPoint2(departure),
                                    previousMarkersDisplayingType == this.markersDisplayingType ? false : animate);
                        }
                        return;
                    }
                    List<AddressData> addresses = order.getRoutePoints();
                    int size = addresses.size();
                    GeoPoint2[] addressPoints = new GeoPoint2[size];
                    for (; index < size; index++) {
                        AddressData address = addresses.get(index);
                        if (address != null) {
                            addressPoints[index] = new GeoPoint2(address.getLatitude(), address.getLongitude());
                        }
                    }
                    // The array is built before the size check; an empty route list returns
                    // without moving.
                    if (size <= 0) {
                        return;
                    }
                    GeoPoint2[] validPoints = filterValidPoints(addressPoints);
                    LatLng center = GeoUtils.getCenter(validPoints);
                    lastCenter = center;
                    if (center == null) {
                        return;
                    }
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    updateFocusPoint(centerPoint);
                    postHandler = new Handler();
                    task = () -> fitOrderAddresses(centerPoint, validPoints);
                }
                // The fit is posted, so refreshMapState on the next line runs before it when this
                // runs on that Handler's looper.
                postHandler.post(task);
                refreshMapState();
            }
        }
    }

    /**
     * Posted by enableAnimationDelayed.
     */
    private void enableAnimation() {
        canAnimate = true;
    }

    /**
     * Special-transport work screen: the bundle's first address plus a tech marker for every order
     * whose crew is placed; getOrders() has to return a list.
     */
    private void showWorkAddressWithTech() {
        List<MarkerData> markers = new ArrayList<>();
        AddressData workAddress = getWorkAddress();
        if (workAddress != null) {
            markers.add(new MarkerData(workAddress, true));
        }
        List<SpecialTransportOrder> orders = AppPreferences.getInstance().getOrders();
        if (!orders.isEmpty()) {
            for (SpecialTransportOrder order : orders) {
                if (order != null) {
                    Crew crew = order.getCrew();
                    if (crew != null && crew.hasCoordinates()) {
                        MarkerData marker = CrewMarkerFactory.createTechMarker(crew);
                        if (marker != null) {
                            markers.add(marker);
                        }
                    }
                }
            }
        }
        if (DebugFlags.getInstance().isRoadEventsEnabled()) {
            List<RoadEvent> roadEvents = DebugFlags.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                List<MarkerData> roadEventMarkers = CrewMarkerFactory.createRoadEventMarkers(roadEvents);
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            showMarkers(markers, true);
        }
    }

    /**
     * Special-transport history camera: the track's center, or the transport address when the
     * track gives none; when both exist, the address is appended to the track for center and
     * bounds.
     */
    private void focusSpecialTransportHistory() {
        AppPreferences preferences = AppPreferences.getInstance();
        SpecialTransportOrder historyOrder = preferences.getHistoryOrder();
        if (historyOrder != null && historyOrder.getTrack() != null) {
            TransportInfo info = preferences.getTransportInfo();
            GeoPoint2[] track = historyOrder.getTrack();
            if ((this.lastCenter = GeoUtils.getCenter(track)) == null) {
                if (info != null) {
                    AddressData address = info.getAddress();
                    if (address != null && address.hasCoordinates()) {
                        this.lastCenter = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                }
            } else if (info != null) {
                AddressData address = info.getAddress();
                if (address != null && address.hasCoordinates()) {
                    GeoPoint2 addressPoint = new GeoPoint2(address.getLatitude(), address.getLongitude());
                    // A three-point track plus the address gives four points, the address last.
                    int count = track.length + 1;
                    GeoPoint2[] points = new GeoPoint2[count];
                    if (track.length > 0) {
                        System.arraycopy(track, 0, points, 0, track.length);
                    }
                    points[count - 1] = addressPoint;
                    this.lastCenter = GeoUtils.getCenter(points);
                    track = points;
                }
            }
            LatLng lastCenter = this.lastCenter;
            if (lastCenter != null && !suppressUpdates) {
                GeoPoint2 centerPoint = new GeoPoint2(lastCenter.latitude, lastCenter.longitude);
                updateFocusPoint(centerPoint);
                // A track without two different consecutive points is not fitted; the camera goes
                // to the address if placed, else to the center.
                if (hasDistinctPoints(track)) {
                    fitBounds(centerPoint, track);
                } else {
                    if (info != null) {
                        AddressData address = info.getAddress();
                        if (address != null && address.hasCoordinates()) {
                            moveCamera(new GeoPoint2(address.getLatitude(), address.getLongitude()), true);
                            return;
                        }
                    }
                    moveCamera(centerPoint, true);
                }
            }
        }
    }

    /**
     * Runs from the Handler 1000 ms after a selection and enables selection again.
     */
    private void resetSelection() {
        canNotifySelection = true;
        cancelSelectionReset();
    }

    /**
     * Work-address camera: the crew of the current special-transport order when placed, else the
     * work address; without a current order, the bundle's first address.
     */
    private void focusWorkAddress() {
        SpecialTransportOrder currentOrder = AppPreferences.getInstance().getCurrentOrder();
        GeoPoint2 target;
        if (currentOrder != null) {
            Crew crew = currentOrder.getCrew();
            AddressData workAddress = getWorkAddress();
            if (crew == null || !crew.hasCoordinates()) {
                if (workAddress != null && workAddress.hasCoordinates()) {
                    moveCamera(new GeoPoint2(workAddress), true);
                }
                return;
            }
            target = new GeoPoint2(crew);
        } else {
            OrderBundle bundle = AppPreferences.getInstance().getOrderBundle();
            if (bundle == null) {
                return;
            }
            List<AddressData> addresses = bundle.getAddresses();
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            AddressData address = addresses.get(0);
            target = new GeoPoint2(address);
        }
        moveCamera(target, true);
    }

    /**
     * The tick value is not used; each call refreshes the crew positions.
     */
    private void onCrewsUpdateTick(Long tick) throws Exception {
        updateCrewPositions();
    }

    /**
     * Tells the listener only while the pre-screen is shown.
     */
    protected void notifyPreScreenCrews() {
        MapListener listener = this.listener;
        if (listener != null && markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS) {
            listener.onPreScreenCrewsShown();
        }
    }

    /**
     * Match by id, stopping at the first match: markers with a null id never match, and a marker
     * whose own id is null matches none.
     */
    protected boolean containsMarker(List<MarkerData> markers, MarkerData marker) {
        boolean result = false;
        if (markers != null && marker != null) {
            Iterator<MarkerData> iterator = markers.iterator();
            MarkerData current;
            do {
                if (!iterator.hasNext()) {
                    return result;
                }
                current = iterator.next();
            } while (current == null || current.getId() == null || !current.getId().equals(marker.getId()));
            result = true;
        }
        return result;
    }

    public abstract void updatePinPosition(GeoPoint2 point);

    /**
     * The assigned track's balanced points win over the given track. Unlike
     * getRouteTrack there is no fallback to raw points, so the result is null until
     * balanced points are stored.
     */
    protected GeoPoint2[] getTrackPoints(OrderTrack track) {
        OrderTrack assignedTrack = this.assignedTrack;
        if (assignedTrack != null && assignedTrack.getBalancedPoints() != null) {
            return this.assignedTrack.getBalancedPoints();
        }
        if (track != null) {
            return track.getBalancedPoints();
        }
        return null;
    }

    /**
     * Without an order any ripple screen counts as a single address; with an order the ripple
     * screen also needs exactly one route point.
     */
    protected boolean isRippleSingleAddress() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean result = false;
        if (order == null) {
            MapScreenType markersDisplayingType = this.markersDisplayingType;
            return markersDisplayingType != null && markersDisplayingType.equals(MapScreenType.RIPPLE_ANIMATION)
                    ? true : result;
        }
        List<AddressData> addresses = order.getRoutePoints();
        MapScreenType markersDisplayingType = this.markersDisplayingType;
        return markersDisplayingType != null && markersDisplayingType.equals(MapScreenType.RIPPLE_ANIMATION)
                && addresses != null && addresses.size() == 1 ? true : result;
    }

    /**
     * The scale is written into the marker as a side effect. Types without custom icons use the
     * resource for marker.resolveIconType(index); custom-icon types use the crew with the marker's
     * id among AppConfig's custom-icon crews, and null comes back when none matches.
     */
    protected Bitmap createCrewBitmap(int index, float scale, MarkerData marker) {
        if (marker != null) {
            marker.setScale(scale);
            CrewType type = CrewTypeManager.getInstance().getCrewTypeById(marker.getCrewTypeId());
            if (type == null || !type.hasCustomIcons()) {
                return BitmapUtils.createScaledBitmap(CrewType.getIconResource(marker.resolveIconType(index)), scale);
            }
            List<Crew> crews = AppConfig.getInstance().getCustomIconCrews();
            if (crews != null && !crews.isEmpty()) {
                for (Crew crew : crews) {
                    if (crew != null && crew.getId() == marker.getId().intValue()) {
                        return CrewMarkerFactory.createCrewTypeBitmap(crew, type, scale);
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only with a current order and one of the two ordered-crew screens.
     */
    protected boolean isOrderedCrewState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean result = false;
        if (order == null) {
            return false;
        }
        MapScreenType markersDisplayingType = this.markersDisplayingType;
        return markersDisplayingType == MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || markersDisplayingType == MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS ? true : result;
    }

    /**
     * Both tracks present gives their concatenation, free first: three and four points make seven.
     * Otherwise the busy track alone, which may be null or empty.
     */
    protected GeoPoint2[] getCombinedTrack(Order order) {
        if (order != null) {
            GeoPoint2[] track = order.getFreeCrews(true);
            GeoPoint2[] secondTrack = order.getBusyCrews();
            if (track != null && track.length > 0 && secondTrack != null && secondTrack.length > 0) {
                GeoPoint2[] combined = Arrays.copyOf(track, track.length + secondTrack.length);
                System.arraycopy(secondTrack, 0, combined, track.length, secondTrack.length);
                return combined;
            }
            return secondTrack;
        }
        return null;
    }

    /**
     * Zero never counts, so a segment count that was never set is not taken for a repeat.
     */
    protected boolean isSameRouteSegment() {
        int routeSegmentCount = this.routeSegmentCount;
        return routeSegmentCount != 0 && lastRouteSegmentCount == routeSegmentCount;
    }

    /**
     * Balanced points win when there is at least one; otherwise the raw points, which may be null.
     */
    protected GeoPoint2[] getRouteTrack(OrderTrack track) {
        if (track != null) {
            if (track.getBalancedPoints() != null && track.getBalancedPoints().length > 0) {
                return track.getBalancedPoints();
            }
            return track.getPoints();
        }
        return null;
    }

    protected boolean isClientNotInCar() {
        return !OrderManager.getInstance().isClientInCar();
    }

    /**
     * Plain location marker; the callers still check its result for null.
     */
    public MarkerData createLocationMarker(Location location) {
        return new MarkerData(location);
    }

    /**
     * Read as (not main screen and not ripple) or driver assigned: crews stay visible only on
     * those two screens before a driver is assigned.
     */
    protected boolean shouldHideAvailableCrews() {
        MapScreenType markersDisplayingType = this.markersDisplayingType;
        return markersDisplayingType != MapScreenType.MAIN_SCREEN_CREWS
                && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION
                || OrderManager.getInstance().isDriverAssigned();
    }

    /**
     * The tag of the first icon view when it is an Integer, null otherwise.
     */
    protected Integer getMarkerTag(MarkerData marker) {
        List<ImageView> imageViews;
        Object tag;
        if (marker != null && (imageViews = marker.getIconViews()) != null && imageViews.size() > 0) {
            tag = imageViews.get(0).getTag();
        } else {
            tag = null;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return null;
    }

    // Adds a midpoint at a random segment on each pass until the track has 50 points
    protected GeoPoint2[] insertMidpoints(GeoPoint2[] points) {
        // Tracks of 50 points or more, and of fewer than two, come back as they are. A two-point
        // track grows by one point per call until it has 50, so it gets 48 midpoints in 48
        // recursive calls.
        if (points != null && points.length > 1 && points.length < 50) {
            int segmentIndex = NumberUtils.randomInt(1, points.length - 1);
            GeoPoint2 midpoint = null;
            GeoPoint2[] result = new GeoPoint2[points.length + 1];
            int length = points.length;
            boolean insertAfter = false;
            GeoPoint2 first;
            GeoPoint2 second;
            // Two points: the midpoint goes between them at index 1.
            if (length == 2) {
                first = points[0];
                second = points[1];
                if (first != null && first.isValid() && second != null && second.isValid()) {
                    midpoint = RouteUtils.getMidpoint(first.getLatitude(), first.getLongitude(), second.getLatitude(),
                            second.getLongitude());
                }
            } else {
                int nextIndex = segmentIndex + 1;
                // Before the last segment, the midpoint of segmentIndex and the next point is
                // inserted after segmentIndex; otherwise the midpoint of segmentIndex and the
                // previous point is inserted before it. For [A, B, C] with segmentIndex 1 the next
                // index 2 is the last, so the B–A midpoint m gives [A, m, B, C].
                if (nextIndex < points.length - 1) {
                    GeoPoint2 from = points[segmentIndex];
                    GeoPoint2 to = points[nextIndex];
                    if (from != null && from.isValid() && to != null && to.isValid()) {
                        midpoint = RouteUtils.getMidpoint(from.getLatitude(), from.getLongitude(), to.getLatitude(),
                                to.getLongitude());
                    }
                    insertAfter = true;
                } else {
                    first = points[segmentIndex];
                    second = points[segmentIndex - 1];
                    if (first != null && first.isValid() && second != null && second.isValid()) {
                        midpoint = RouteUtils.getMidpoint(first.getLatitude(), first.getLongitude(),
                                second.getLatitude(), second.getLongitude());
                    }
                }
            }
            // When an end is null or invalid, midpoint stays null and a null cell is inserted.
            List<GeoPoint2> list = new ArrayList<>(Arrays.asList(points));
            if (points.length == 2) {
                list.add(1, midpoint);
            } else {
                list.add(insertAfter ? segmentIndex + 1 : segmentIndex, midpoint);
            }
            list.toArray(result);
            return insertMidpoints(result);
        }
        return points;
    }

    /**
     * Public entry that drops a pending selection reset and enables selection at once.
     */
    public void cancelDelayedUpdate() {
        cancelSelectionReset();
    }

    /**
     * First marker whose id equals id; null markers and null ids are skipped, and null comes back
     * for a null id, list or no match.
     */
    protected MarkerData findMarkerById(Integer id, List<MarkerData> markers) {
        if (markers != null && !markers.isEmpty() && id != null) {
            for (MarkerData marker : markers) {
                if (marker == null) {
                    continue;
                }
                Integer markerId = marker.getId();
                if (markerId != null && markerId.equals(id)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Posted on the calling thread's looper; only canAnimate changes.
     */
    protected void enableAnimationDelayed() {
        new Handler().postDelayed(() -> enableAnimation(), 500L);
    }

    /**
     * Center for the pin: the edited saved address on the favorite screen unless the current
     * position is asked for; null on screens whose camera follows the order, crews or history; and
     * null on the other screens except the pre-screen when the draft already has more than one
     * address.
     */
    protected LatLng getCenterPoint(boolean useCurrentPosition) {
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            AddressBeforeCreating editedAddress = SavedAddressesProvider.getInstance().getEditedAddress();
            if (editedAddress != null && !useCurrentPosition) {
                return new LatLng(editedAddress.getLatitude(), editedAddress.getLongitude());
            }
            return getFocusPosition(useCurrentPosition);
        }
        MapScreenType markersDisplayingType = this.markersDisplayingType;
        if (markersDisplayingType != MapScreenType.SPECIAL_TRANSPORT_HISTORY
                && markersDisplayingType != MapScreenType.ORDERS_HISTORY
                && markersDisplayingType != MapScreenType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                && markersDisplayingType != MapScreenType.RIPPLE_ANIMATION
                && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                && markersDisplayingType != MapScreenType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                && markersDisplayingType != MapScreenType.WORK_ADDRESS_WITH_ASSIGNED_TECH) {
            if (markersDisplayingType != MapScreenType.PRE_SCREEN_CREWS) {
                Order2 newOrder = OrderManager.getInstance().getDraft();
                // The draft must exist here, as its addresses are read without a null check.
                if (newOrder.getAddresses() != null && newOrder.getAddresses().size() > 1) {
                    return null;
                }
                return getFocusPosition(useCurrentPosition);
            }
            return getFocusPosition(useCurrentPosition);
        }
        return null;
    }

    public abstract void onMapPaused();

    /**
     * setShouldUseGeocoding has to be called before initMapView(); setting it later does not build the
     * geocoding flow. Marker clicks are subscribed either way, and both subscriptions are held in
     * disposables for release().
     */
    public void initMapView() {
        // Accent colors are computed on every call.
        initAccentColors();
        if (shouldUseGeocoding) {
            initGeocoding();
            startGeocoding();
        }
        subscribeToMarkerClicks();
        // A new TouchListener is created on every call.
        infoPanel = new TouchListener();
    }

    public abstract void onMapResumed();

    protected abstract void restartAnimations();

    /**
     * Only on the main screen and the pre-screen, and only when the marker's id equals the draft
     * crew's id.
     */
    protected boolean isSelectedCrewMarker(MarkerData marker) {
        MapScreenType markersDisplayingType = this.markersDisplayingType;
        MapScreenType mainScreenCrews = MapScreenType.MAIN_SCREEN_CREWS;
        boolean result = false;
        if (markersDisplayingType != mainScreenCrews && markersDisplayingType != MapScreenType.PRE_SCREEN_CREWS) {
            return false;
        }
        if (marker == null) {
            return false;
        }
        Order2 newOrder = OrderManager.getInstance().getDraft();
        if (newOrder == null) {
            return false;
        }
        Crew selectedCrew = newOrder.getCrew();
        if (selectedCrew == null) {
            return false;
        }
        Integer id = marker.getId();
        if (id == null) {
            return false;
        }
        return selectedCrew.getId() == id.intValue() ? true : result;
    }

    /**
     * Only the ids -100 and -101 count; createCrewMarkerView scales the same two ids.
     */
    protected boolean isSystemMarker(MarkerData marker) {
        boolean result = false;
        if (marker == null) {
            return false;
        }
        Integer id = marker.getId();
        if (id == null) {
            return false;
        }
        return id.intValue() == -101 || id.intValue() == -100 ? true : result;
    }

    protected abstract boolean isMapLoaded();

    /**
     * Lets focusOnSelectedAddress and focusMainScreen move the camera again.
     */
    public void setReadyForUpdate() {
        readyForUpdate = true;
    }

    /**
     * Stamp that onAddressGeocoded compares with each result's geocode start time, which toAddress
     * copies from OrderQuery.getRequestTime(); results stamped otherwise are treated as stale.
     */
    public void markGeocodingRequest() {
        geocodingRequestTime = System.currentTimeMillis();
    }

    /**
     * An invalid point leaves the array unchanged, but a null point is prepended like any other. A
     * null or empty array gives a one-point array; [B, C] with A gives [A, B, C].
     */
    protected GeoPoint2[] prependPoint(GeoPoint2[] points, GeoPoint2 point) {
        if (point != null && !point.isValid()) {
            return points;
        }
        if (points != null && points.length != 0) {
            GeoPoint2[] result = new GeoPoint2[points.length + 1];
            result[0] = point;
            System.arraycopy(points, 0, result, 1, points.length);
            return result;
        }
        return new GeoPoint2[]{point};
    }

    /**
     * Compares the map type configured in MapSettings with the one set on this view.
     */
    public boolean isCurrentMapType() {
        return MapSettings.getInstance().getMapType() == getMapType();
    }

    public abstract void onMapStopped();

    protected abstract void showMarkers(List<MarkerData> markers, boolean animate);

    public void markInitialized() {
        initialized = true;
    }

    /**
     * addressType must not be null, as switching on a null enum throws. ARRIVAL centers on the
     * draft address at the stop index, the other handled types on the departure; the order's first
     * route point is the fallback.
     */
    public void focusAddress(SavedAddressType addressType) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressBeforeCreating address;
        switch (addressType) {
            case ARRIVAL:
                {
                    int index = OrderManager.getInstance().getStopIndex();
                    address = OrderManager.getInstance().getDraft().getAddressAt(index);
                    break;
                }
            case NONE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
                address = OrderManager.getInstance().getDeparture();
                break;
            default:
                address = null;
                break;
        }
        if (address != null && address.hasCoordinates()) {
            moveCamera(new GeoPoint2(address), true);
        } else if (order != null && order.getFirstRoutePoint() != null
                && order.getFirstRoutePoint().hasCoordinates()) {
            moveCamera(new GeoPoint2(order.getFirstRoutePoint()), true);
        }
    }

    /**
     * True when the route's first point is strictly closer to the departure than its last point.
     * The departure comes from the draft on the main screen, otherwise from the current order or,
     * without one, the draft; routes of fewer than two points and missing departures give false.
     */
    protected boolean isRouteEndsValid(GeoPoint2[] points) {
        if (points != null && points.length > 1) {
            AddressBase departure;
            GeoPoint2 first;
            GeoPoint2 last;
            if (markersDisplayingType == MapScreenType.MAIN_SCREEN_CREWS) {
                Order2 newOrder = OrderManager.getInstance().getDraft();
                if (newOrder == null) {
                    return false;
                }
                AddressBeforeCreating newDeparture = newOrder.getDeparture();
                departure = newDeparture;
                if (departure == null || !newDeparture.hasCoordinates()) {
                    return false;
                }
                first = points[0];
                last = points[points.length - 1];
            } else {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    AddressData orderDeparture = order.getFirstRoutePoint();
                    departure = orderDeparture;
                    if (departure == null || !orderDeparture.hasCoordinates()) {
                        return false;
                    }
                    first = points[0];
                    last = points[points.length - 1];
                } else {
                    Order2 newOrder = OrderManager.getInstance().getDraft();
                    if (newOrder == null) {
                        return false;
                    }
                    AddressBeforeCreating newDeparture = newOrder.getDeparture();
                    departure = newDeparture;
                    if (departure == null || !newDeparture.hasCoordinates()) {
                        return false;
                    }
                    first = points[0];
                    last = points[points.length - 1];
                }
            }
            return isFirstPointCloser(departure, first, last);
        }
        return false;
    }

    protected abstract void fitPoints(GeoPoint2 center, List<GeoPoint2> points);

    /**
     * The field keeps its object, and startGeocoding checks it before subscribing again.
     */
    public void stopGeocoding() {
        s8.b_2 geocodingDisposable = this.geocodingDisposable;
        if (geocodingDisposable != null && !geocodingDisposable.k()) {
            this.geocodingDisposable.e();
        }
    }

    protected abstract void fitBounds(GeoPoint2 center, GeoPoint2[] points);

    /**
     * The marker's id must be non-null whenever the marker is, as it is unboxed for the
     * comparison.
     */
    protected boolean isCrewMarkerAssigned(MarkerData marker) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean result = false;
        if (order == null) {
            return false;
        }
        Crew crew = order.getSourcePoint();
        if (crew == null) {
            return false;
        }
        return marker != null && marker.getId().intValue() == crew.getId() ? true : result;
    }

    /**
     * Fits the whole preliminary route; when getCenter gives null, fitBounds still runs with a
     * null center.
     */
    public void fitPreliminaryRoute() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        if (info == null) {
            return;
        }
        GeoPoint2[] route = info.getRoute();
        if (route != null && route.length > 0 && !suppressUpdates) {
            LatLng center = GeoUtils.getCenter(route);
            lastCenter = center;
            fitBounds(center != null ? new GeoPoint2(center.latitude, center.longitude) : null, route);
        }
    }

    /**
     * The current time is converted to server time before the check.
     */
    protected boolean isWithinDates(Date from, Date to) {
        return DateParser.isBetween(TimeProvider.getInstance().toServerTime(new Date()), from, to);
    }

    /**
     * Main-screen crews outside special transport mode, with the draft's addresses and the given
     * location, drawn without animation; the draft must exist whenever crews are found.
     */
    public void showCrewsAround(Location location) {
        boolean specialTransportMode = AppPreferences.getInstance().isSpecialTransportMode();
        List<Crew> crews;
        if (!specialTransportMode) {
            crews = AppConfig.getInstance().getMainScreenCrews();
        } else {
            crews = null;
        }
        List<MarkerData> markers;
        if (crews != null && !crews.isEmpty()) {
            Crew selectedCrew = OrderManager.getInstance().getDraft().getCrew();
            boolean hasSelectedCrew = OrderManager.getInstance().hasDraftCrew();
            markers = CrewMarkerFactory.createMarkers(crews, getAddresses(), hasSelectedCrew ? selectedCrew : null, true);
        } else {
            markers = new ArrayList<>();
        }
        if (location != null) {
            markers.add(createLocationMarker(location));
        }
        if (!markers.isEmpty()) {
            cancelAnimations();
            showMarkers(markers, false);
        }
    }

    /**
     * Distances above 100 are reduced to their last two digits plus 100: 350 gives 150, so the
     * result is 80 / 150 * 30 = 16, or 10 when fast. Distances of 100 or less stay: 100 gives 24.
     * A distance of 0 divides by zero in double, and the cast of that infinity gives
     * Integer.MAX_VALUE.
     */
    protected long calculateZoomLevel(int distance, boolean fast) {
        int base = fast ? 50 : 80;
        if (distance > 100) {
            distance -= distance / 100 * 100;
            if (distance < 100) {
                distance += 100;
            }
        }
        return (int) ((double) base / distance * 30.0);
    }

    /**
     * 1 when the point lies above the upper latitude or beyond the upper longitude, -1 when it
     * lies below both lower bounds, 0 otherwise; a point below only the lower latitude gives 0.
     */
    protected int compareRegion(double upperLatitude, double lowerLatitude, double upperLongitude,
            double lowerLongitude, double latitude, double longitude) {
        return !(latitude > upperLatitude) && !(longitude > upperLongitude)
                ? latitude < lowerLatitude && longitude < lowerLongitude ? -1 : 0 : 1;
    }

    /**
     * False without a current order; the draft crew is checked only when the order has no source
     * crew.
     */
    protected boolean isOrderCrew(int crewId) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean result = false;
        if (order != null) {
            Crew crew = order.getSourcePoint();
            if (crew == null) {
                crew = OrderManager.getInstance().getDraftCrew();
            }
            if (crew != null && crew.getId() == crewId) {
                result = true;
            }
        }
        return result;
    }

    /**
     * With a current order OrderManager decides; without one the history screens always show a
     * route.
     */
    protected boolean shouldShowRoute() {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            return OrderManager.getInstance().isRouteVisible();
        }
        MapScreenType markersDisplayingType = this.markersDisplayingType;
        if (markersDisplayingType != MapScreenType.SPECIAL_TRANSPORT_HISTORY
                && markersDisplayingType != MapScreenType.ORDERS_HISTORY
                && markersDisplayingType != MapScreenType.ORDERS_HISTORY_DETAIL) {
            return OrderManager.getInstance().isRouteVisible();
        }
        return true;
    }

    /**
     * Double.compare makes the match exact, treating NaN as equal to NaN and 0.0 as different from
     * -0.0.
     */
    protected boolean isSamePosition(MarkerData first, MarkerData second) {
        boolean result = false;
        if (first != null && second != null) {
            LatLng firstPosition = first.getPosition();
            LatLng secondPosition = second.getPosition();
            if (firstPosition != null && secondPosition != null
                    && Double.compare(firstPosition.latitude, secondPosition.latitude) == 0
                    && Double.compare(firstPosition.longitude, secondPosition.longitude) == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Routeless and special crew types never geocode; otherwise either permission flag suffices.
     */
    public boolean canGeocode() {
        boolean routelessTypeSelected = CrewTypeManager.getInstance().isRoutelessTypeSelected();
        boolean specialTypeSelected = CrewTypeManager.getInstance().isSpecialTypeSelected();
        return !routelessTypeSelected && !specialTypeSelected
                && (canGeocodeFromCurrentPosition || canGeocodeFromMapPosition);
    }

    /**
     * Map objects are cleared before the geocoding and marker-click subscriptions are ended.
     */
    public void release() {
        clearMapObjects();
        s8.a_2 disposables = this.disposables;
        if (disposables != null) {
            disposables.f();
        }
    }

    /**
     * Goes through getSelectedCrewGrewType, so it may select a crew type in CrewTypeManager as a
     * side effect.
     */
    protected boolean hasDefaultCrewIcons() {
        CrewType selectedCrewGrewType = getSelectedCrewGrewType();
        return selectedCrewGrewType == null || !selectedCrewGrewType.hasCustomIcons();
    }

    /**
     * Densifies only when the longest segment is more than twice the average: 100, 100 and 400
     * give an average of 200 and a ratio of exactly 2.0, so the track is kept; 100, 100 and 700
     * give 300 and 2.33, so it is split. Stats of (0, 0) give 0.0 / 0, which is NaN, and the
     * comparison fails.
     */
    protected GeoPoint2[] balanceTrack(GeoPoint2[] points) {
        if (points != null && points.length > 1) {
            Pair<Integer, Integer> stats = getSegmentLengthStats(points);
            int averageLength = stats.first.intValue();
            if ((double) stats.second.intValue() / averageLength > 2.0) {
                List<GeoPoint2> densePoints = densifyTrack(new ArrayList<>(Arrays.asList(points)), averageLength);
                if (densePoints != null && !densePoints.isEmpty()) {
                    points = densePoints.toArray(new GeoPoint2[densePoints.size()]);
                }
            }
        }
        return points;
    }

    public abstract void clearMapObjects();

    /**
     * Alpha 90 keeps the cached value non-zero, so the color is computed only once.
     */
    protected int getAnimTrackBackgroundColor() {
        if (animTrackBackgroundColor == 0) {
            animTrackBackgroundColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.route_color), 90);
        }
        return animTrackBackgroundColor;
    }

    /**
     * Position of the current order's source crew, or null when there is no order, crew or
     * coordinates.
     */
    protected GeoPoint2 getAssignedCrewPosition() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        Crew assignedCrew = order.getSourcePoint();
        if (assignedCrew == null) {
            return null;
        }
        if (!assignedCrew.hasCoordinates()) {
            return null;
        }
        return new GeoPoint2(assignedCrew.getLatitude(), assignedCrew.getLongitude());
    }

    public abstract GeoPoint2 getCurrentPosition();

    public abstract float getCurrentZoom();

    protected abstract LatLng getMapCurrentPoint();

    public MapSettings.MapType getMapType() {
        return mapType;
    }

    public MapScreenType getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    protected abstract GeoPoint2 getPinPosition();

    /**
     * The favorite screen uses pinTopMargin when positive, every other display type the pre-screen
     * dimension; the margin and the pin height are rounded separately and added. displayType must
     * be set, as switching on null throws.
     */
    protected int getPinViewTopMarginPx() {
        Resources resources = getResources();
        int dimenId;
        float margin;
        switch (displayType) {
            case FAVORITE_ADDRESS:
                {
                    int pinTopMargin = this.pinTopMargin;
                    if (pinTopMargin > 0) {
                        margin = pinTopMargin;
                        break;
                    }
                    dimenId = R.dimen.favor_screen_position_pin_top_margin;
                    margin = resources.getDimension(dimenId);
                    break;
                }
            default:
                dimenId = R.dimen.pre_screen_position_pin_top_margin;
                margin = resources.getDimension(dimenId);
                break;
        }
        return Math.round(margin) + Math.round(resources.getDimension(R.dimen.pin_approximate_height));
    }

    /**
     * The selected-crew background tinted with the accent, or null when no drawable comes back.
     */
    protected Bitmap getSelectionBitmap() {
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_selected_crew_background, R.color.accent);
        if (drawable != null) {
            return BitmapUtils.drawableToBitmap(drawable);
        }
        return null;
    }

    /**
     * Midpoint of exactly two pointers, truncated to int: (10, 20) and (31, 41) give (20, 30). Any
     * other pointer count, or a pointer index that MotionEvent rejects with
     * IllegalArgumentException, gives null.
     */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent touchEvent = this.touchEvent;
        if (touchEvent != null && touchEvent.getPointerCount() == 2) {
            Point first = new Point();
            Point second = new Point();
            Point middle = new Point();
            try {
                MotionEvent event = this.touchEvent;
                first.x = (int) event.getX(0);
                event = this.touchEvent;
                first.y = (int) event.getY(0);
                event = this.touchEvent;
                second.x = (int) event.getX(1);
                event = this.touchEvent;
                int secondY = second.y = (int) event.getY(1);
                middle.x = (first.x + second.x) / 2;
                middle.y = (first.y + secondY) / 2;
                return middle;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public OrderWorkCopy getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    /**
     * Each new subscription is added to disposables, so release() ends it.
     */
    public void startGeocoding() {
        if (geocodingFlow != null) {
            s8.b_2 geocodingDisposable = this.geocodingDisposable;
            if (geocodingDisposable == null || geocodingDisposable.k()) {
                s8.b_2 subscription = this.geocodingDisposable = geocodingFlow.X(
                        address -> onAddressGeocoded(address), e -> onGeocodingError(e));
                disposables.a(subscription);
            }
        }
    }

    /**
     * Each call adds one more subscription to disposables; initMapView calls it once per call of
     * its own.
     */
    protected void subscribeToMarkerClicks() {
        s8.b_2 subscription = crewSubject.A(marker -> canSelectMarker(marker))
                .X(marker -> handleMarkerSelection(marker), e -> logMarkerError(e));
        disposables.a(subscription);
    }

    /**
     * With scaling, marker ids above zero and the ids -100 and -103 are drawn at 0.65, -101 at
     * 0.5, all others at full size; the marker's id must then be non-null. The view is inflated
     * only after its layout and drawables are set.
     */
    protected CustomMarkerView createCrewMarkerView(MarkerData marker, boolean scaled) {
        CustomMarkerView markerView = new CustomMarkerView(getContext());
        markerView.setRootViewLayoutResource(marker.getLayoutId());
        if (scaled) {
            List<ImageView> imageViews = marker.getIconViews();
            if (imageViews != null && !imageViews.isEmpty()) {
                for (ImageView view : imageViews) {
                    if (view != null) {
                        if (marker.getId().intValue() > 0 || marker.getId().intValue() == -100
                                || marker.getId().intValue() == -103) {
                            view.setScaleX(0.65F);
                            view.setScaleY(0.65F);
                            continue;
                        }
                        if (marker.getId().intValue() == -101) {
                            view.setScaleX(0.5F);
                            view.setScaleY(0.5F);
                        }
                    }
                }
                markerView.setImageViewDrawable(imageViews);
            }
        } else {
            markerView.setImageViewDrawable(marker.getIconViews());
        }
        markerView.inflateRootView();
        markerView.onContentReady();
        return markerView;
    }

    protected abstract void updateCrewPositions();

    /**
     * A disposed request is dropped from the field; one whose k() is already true stays in place.
     */
    protected void disposeRouteRequest() {
        s8.b_2 routeDisposable = this.routeDisposable;
        if (routeDisposable != null && !routeDisposable.k()) {
            this.routeDisposable.e();
            this.routeDisposable = null;
        }
    }

    /**
     * touchLocked is left as it is; only the pending unlock is dropped.
     */
    protected void cancelTouchUnlock() {
        Handler touchUnlockHandler = this.touchUnlockHandler;
        if (touchUnlockHandler != null) {
            Runnable touchUnlockRunnable = this.touchUnlockRunnable;
            if (touchUnlockRunnable != null) {
                touchUnlockHandler.removeCallbacks(touchUnlockRunnable);
                this.touchUnlockHandler = null;
                this.touchUnlockRunnable = null;
            }
        }
    }

    public abstract void moveCameraWithZoom(GeoPoint2 point, boolean animate);

    public abstract void moveCamera(GeoPoint2 point, boolean animate);

    /**
     * After 1500 ms unlockTouch clears touchLocked; the fields hold the latest scheduled unlock
     * for cancelTouchUnlock.
     */
    protected void scheduleTouchUnlock() {
        touchUnlockRunnable = () -> unlockTouch();
        (touchUnlockHandler = new Handler()).postDelayed(touchUnlockRunnable, 1500L);
    }

    /**
     * Running animators are cancelled and the list cleared before the animation subscriptions are
     * ended.
     */
    public void cancelAnimations() {
        List<ValueAnimator> animators = this.animators;
        if (animators != null && !animators.isEmpty()) {
            for (ValueAnimator animator : this.animators) {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            this.animators.clear();
        }
        if (animationDisposables.h() > 0) {
            animationDisposables.f();
        }
    }

    /**
     * Here it only asks isMapLoaded(); refresh depends on it.
     */
    protected boolean canRefresh() {
        return isMapLoaded();
    }

    /**
     * Nulling the field lets startCrewsUpdates build a new subscription later.
     */
    public void stopCrewsUpdates() {
        s8.b_2 crewsUpdateDisposable = this.crewsUpdateDisposable;
        if (crewsUpdateDisposable != null && !crewsUpdateDisposable.k()) {
            this.crewsUpdateDisposable.e();
            this.crewsUpdateDisposable = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Crew updates stop before the view leaves the window; geocoding and click subscriptions
        // are not ended here.
        stopCrewsUpdates();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on the first layout only: the camera is placed unless promos are enabled, and the
        // state becomes AFTER_FIRST_INITIATING either way.
        if (initialState.equals(InitiatingState.FIRST_INITIATING)) {
            if (!PromoManager.getInstance().isEnabled()) {
                updateCamera();
            }
            initialState = InitiatingState.AFTER_FIRST_INITIATING;
        }
    }

    public abstract void redrawMarkers();

    public abstract void refreshMapState();

    public abstract GeoPoint2 toGeoPoint(double latitude, double longitude);

    /**
     * Markers are built before the camera moves, and both need canRefresh() and markInitialized().
     */
    public void refresh() {
        if (canRefresh() && initialized) {
            if (markersDisplayingType != null) {
                ErrorReporter.getInstance().log(BaseMapView.class, "MapViewBase", markersDisplayingType.toString());
            }
            updateByMarkersType();
            updateCamera();
        }
    }

    /**
     * Writes the coordinates into the current order's source crew; without an order or crew
     * nothing changes.
     */
    protected void setAddressCoordinates(double latitude, double longitude) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew crew = order.getSourcePoint();
            if (crew != null) {
                crew.setLatitude(latitude);
                crew.setLongitude(longitude);
            }
        }
    }

    public void setAddressTypeToSelectByMoving(SavedAddressType addressTypeToSelectByMoving) {
        this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
    }

    /**
     * Nulls removed, midpoints added up to 50 points, the assigned crew's position put first when
     * only one crew track exists, then balanceTrack. The result is stored only when balancing
     * changed the point count, and nothing is computed while assignedTrack holds balanced points.
     */
    protected void setBalancedTrack(OrderTrack track) {
        GeoPoint2[] points = insertMidpoints(removeNullPoints(track.getPoints()));
        GeoPoint2 crewPosition;
        if (hasBothTracks()) {
            crewPosition = null;
        } else {
            crewPosition = getAssignedCrewPosition();
        }
        if (crewPosition != null) {
            // A two-point track with a placed crew becomes three points, the crew first.
            GeoPoint2[] pointsWithCrew = prependPoint(points, crewPosition);
            OrderTrack assignedTrack = this.assignedTrack;
            if (assignedTrack == null || assignedTrack.getBalancedPoints() == null) {
                GeoPoint2[] balancedPoints = balanceTrack(pointsWithCrew);
                // An unchanged length means no segment was split, so getRouteTrack keeps using the
                // raw points.
                if (pointsWithCrew != null && balancedPoints != null && pointsWithCrew.length != balancedPoints.length) {
                    track.setBalancedPoints(balancedPoints);
                }
            }
        } else {
            OrderTrack assignedTrack = this.assignedTrack;
            if (assignedTrack == null || assignedTrack.getBalancedPoints() == null) {
                GeoPoint2[] balancedPoints = balanceTrack(points);
                if (points != null && balancedPoints != null && points.length != balancedPoints.length) {
                    track.setBalancedPoints(balancedPoints);
                }
            }
        }
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFavoriteEditListener(AddressSelectionListener favoriteEditListener) {
        this.favoriteEditListener = favoriteEditListener;
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(GeoPoint2 mapInitialPosition) {
        this.mapInitialPosition = mapInitialPosition;
    }

    public void setMapType(MapSettings.MapType mapType) {
        this.mapType = mapType;
    }

    public void setMapVisible(boolean visible) {
        mapVisible = visible;
    }

    /**
     * Setting the same type twice makes the previous and current types equal, which
     * focusRippleAnimation treats as no screen change.
     */
    public void setMarkersDisplayingType(MapScreenType markersDisplayingType) {
        previousMarkersDisplayingType = this.markersDisplayingType;
        this.markersDisplayingType = markersDisplayingType;
    }

    /**
     * Passing false skips the camera update after the next accepted geocoding result only.
     */
    public void setNeedToAnimateAfterGeocoding(boolean needToAnimate) {
        animateAfterGeocoding = needToAnimate;
    }

    public void setNeedToUpdateCrews(boolean needToUpdate) {
        needToUpdateCrews = needToUpdate;
    }

    public void setPinTopMargin(int pinTopMargin) {
        this.pinTopMargin = pinTopMargin;
    }

    public void setSelectedListTab(CrewListTab tab) {
        selectedListTab = tab;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUse) {
        shouldUseCoordinatesCorrection = shouldUse;
    }

    public void setShouldUseGeocoding(boolean shouldUse) {
        shouldUseGeocoding = shouldUse;
    }

    public void setUpdatedOrderWorkCopy(OrderWorkCopy updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public abstract void setZoom(float zoom);

    /**
     * Each screen type has one marker builder; a null type clears the selected list tab and shows
     * crews around the last known location, and any other value draws nothing.
     */
    protected void updateByMarkersType() {
        MapScreenType markersDisplayingType = this.markersDisplayingType;
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                    showMainScreenCrews();
                    break;
                case PRE_SCREEN_CREWS:
                    showPreScreenCrews();
                    break;
                case RIPPLE_ANIMATION:
                    showRippleAnimationMarkers();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    showDepartureWithAvailableCrews();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    showOrderedCrewAndDeparture();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    showOrderedCrewAndArrival();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    showWorkAddressWithTech();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    showSpecialTransportHistory();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    showOrdersHistoryMarkers();
                    break;
                case CHAT:
                    showUserLocationMarker();
                    break;
                case ORDER_EDIT:
                    showOrderEditMarkers();
                    break;
                case DRIVER_LOCATION:
                    showDriverLocationMarkers();
                    break;
                default:
                    break;
            }
        } else {
            selectedListTab = null;
            showCrewsAround(LocationProvider.getInstance().getLastLocation());
        }
    }

    protected abstract void updateFocusPoint(GeoPoint2 point);

    /**
     * Stops the crew updates, the route request and the marker animations.
     */
    public void clearSubscriptions() {
        stopCrewsUpdates();
        disposeRouteRequest();
        cancelAnimations();
    }

    /**
     * The map's content is laid out: markers and camera follow the current screen.
     */
    @Override
    public void onContentReady() {
        refresh();
    }

    /**
     * The pin's position is sent out to be geocoded only on maps set up to geocode it.
     */
    protected boolean isInOrderMode() {
        return shouldUseGeocoding;
    }

    /**
     * The order's address markers: the pins of its points and the points themselves.
     */
    protected boolean isOrderAddressId(int id) {
        return id == -100 || id == -102;
    }

    /**
     * True while the order or the selected crew type names a crew group; crews of the other groups
     * are then dimmed.
     */
    protected boolean isNotMatchingCrewGroup() {
        return getCrewGroupFromOrder() > 0;
    }

    /**
     * The screens that show crews instead of the order's route: the pre-screen and the order edit
     * screen.
     */
    protected boolean canUseCrewsLocation() {
        return markersDisplayingType == MapScreenType.PRE_SCREEN_CREWS
                || markersDisplayingType == MapScreenType.ORDER_EDIT;
    }

    /**
     * The crew icon of the given icon type, turned by rotation degrees.
     */
    protected Bitmap createMarkerBitmap(int iconType, float rotation, MarkerData marker) {
        return BitmapUtils.rotate(CrewType.getIconBitmap(marker.resolveIconType(iconType)), rotation);
    }

    /**
     * A null displayType is handled like CREATE_ORDER when writing geocoded addresses, but only
     * CREATE_ORDER itself makes isGeocodingAllowed ask canGeocode().
     */
    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    /**
     * For an accepted geocoding result the callbacks come in this order: onGeocodingStarted,
     * onPinPositionChanged, onGeocodingResult, then onAddressChanged and onGeocodingFinished.
     */
    public interface MapListener {
        void onAddressChanged();

        void onMapMoved();

        void onGeocodingFinished();

        void onPreScreenCrewsShown();

        void onGeocodingResult();

        void onGeocodingStarted();

        void onMarkerSelected(MarkerData marker);

        void onCityZoneDetected(CityZone cityZone);

        void onPinPositionChanged(GeoPoint2 point);

        void onMapInitialized();

        void onMapTouchReleased();
    }
}
