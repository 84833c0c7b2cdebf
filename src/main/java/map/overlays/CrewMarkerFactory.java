/*
 * Builds new MarkerData objects for the map from crews, address points, road events and track
 * points, using static methods that keep no state of their own. Each crew factory fills in
 * position, id and crew type id. It then picks an icon type by looking in the crew type lists, the
 * current order and the client's allowed types, and attaches one or two ImageViews drawn from
 * bitmaps. These lookups read shared singletons at call time, so the result follows whatever order
 * and crew type data those hold when the call is made.
 */
package map.overlays;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.order2.Order;
import app.util.GeoUtils;

import clientinfo.ClientInfoProvider;

import com.google.android.gms.maps.model.LatLng;

import crewmarker.CrewMarkerView;

import crewmodels.CrewTypeList;

import mapsettings.MapSettings;

import mapmodel.GeoPoint2;
import mapmodel.MarkerData;
import mapmodel.OrderTrack;

import route.AnimationStep;
import crew.Crew;

import roadevent.RoadEvent;
import roadevent.RoadEventType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CrewMarkerFactory {
    /**
     * Returns the bearing from the first to the second step of path, which
     * createSpecialCrewMarkers uses to turn a rendered crew icon. The queue is copied to a list so
     * the two head steps can be read by index without dequeuing them. Fewer than two steps, a null
     * path, or a null or invalid step gives the default angle from BitmapUtils.
     */
    private static float getDistanceBetween(Queue<AnimationStep> path) {
        if (path != null && path.size() >= 2) {
            List<AnimationStep> steps = new ArrayList<>(path);
            AnimationStep firstStep = steps.get(0);
            AnimationStep secondStep = steps.get(1);

            if (firstStep != null && firstStep.isValid() && secondStep != null && secondStep.isValid()) {
                final GeoUtils geoUtils = new GeoUtils();
                return geoUtils.bearingBetween(firstStep.getPosition(), secondStep.getPosition());
            }
        }

        return BitmapUtils.getDefaultAngle();
    }

    /**
     * Fills the marker with its icon views. For a selected crew, a background image goes into the
     * list first. The crew bitmap for crewType follows, turned by BitmapUtils.rotate with the
     * distance value. Both views get centered wrap-content params.
     */
    private static void applyCrewIcon(MarkerData marker, int crewType, boolean isSelected, float distance) {
        List<ImageView> imageViews = new ArrayList<>();

        if (isSelected) {
            ImageView backgroundView = new ImageView(ru.zenrenix.taxophone.TaxophoneApplication.instance());
            backgroundView.setLayoutParams(createIconLayoutParams());
            backgroundView.setAdjustViewBounds(true);
            backgroundView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_selected_crew_background));

            imageViews.add(backgroundView);
        }

        Bitmap bitmap = CrewType.getIconBitmap(crewType);
        ImageView imageView = new ImageView(ru.zenrenix.taxophone.TaxophoneApplication.instance());
        imageView.setLayoutParams(createIconLayoutParams());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageBitmap(BitmapUtils.rotate(bitmap, distance));
        imageViews.add(imageView);

        marker.setSelected(isSelected);
        marker.setIconViews(imageViews);
    }

    /**
     * Sets a single road-event icon from the event type's icon type. A null event, marker or type,
     * or a null bitmap from loadIcon, means setIconViews is never called for this marker.
     */
    private static void applyIcon(MarkerData marker, RoadEvent mapInfo) {
        if (mapInfo == null || marker == null || mapInfo.getRoadEventType() == null) {
            return;
        }

        List<ImageView> imageViews = new ArrayList<>();

        Bitmap bitmap = RoadEventType.loadIcon(mapInfo.getRoadEventType().getIconType());
        if (bitmap != null) {
            ImageView imageView = new ImageView(ru.zenrenix.taxophone.TaxophoneApplication.instance());
            imageView.setLayoutParams(createIconLayoutParams());
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(bitmap);
            imageViews.add(imageView);

            marker.setIconViews(imageViews);
        }
    }

    /**
     * Unlike applyCrewIcon, this draws the crew's own data through CrewMarkerView and turns the
     * image inside that view rather than rotating a type bitmap. The CrewType is looked up by the
     * crew's type id.
     */
    private static void applyRenderedCrewIcon(MarkerData marker, Crew crew, float distance) {
        List<ImageView> imageViews = new ArrayList<>();

        CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crew.getCrewTypeId());
        Bitmap bitmap = renderCrewBitmap(crew, crewType, distance);

        ImageView imageView = new ImageView(ru.zenrenix.taxophone.TaxophoneApplication.instance());
        imageView.setLayoutParams(createIconLayoutParams());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageBitmap(bitmap);
        imageViews.add(imageView);

        marker.setIconViews(imageViews);
    }

    /**
     * Builds unselected, unrotated markers with status for every crew; crewArray must be non-null
     * and hold no null elements. The default icon type comes from getSelectedCrewType, the current
     * order's crew type. resolveCrewType replaces it with the crew's own allowed match, and the
     * value from marker.resolveIconType is what applyCrewIcon draws.
     */
    public static ArrayList<MarkerData> createCrewMarkers(List<Crew> crewArray) {
        ArrayList<MarkerData> markersArray = new ArrayList<>();

        for (Crew crew : crewArray) {
            MarkerData marker = new MarkerData();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setId(crew.getId());
            marker.setStatus(crew.getStatus());
            marker.setCrewTypeId(crew.getCrewTypeId());

            int crewType = resolveCrewType(getSelectedCrewType(), crew);
            int iconId = marker.resolveIconType(crewType);
            applyCrewIcon(marker, iconId, false, BitmapUtils.getDefaultAngle());
            markersArray.add(marker);
        }

        return markersArray;
    }

    /**
     * Uses the same icon choice as createCrewMarkers, but skips null crews, sets no status, and
     * marks as selected the crew whose id equals selectedCrew's id; a null selectedCrew selects
     * none.
     */
    public static ArrayList<MarkerData> createAvailableCrewMarkers(List<Crew> crewArray, Crew selectedCrew) {
        ArrayList<MarkerData> markersArray = new ArrayList<>();

        // Iterates a copy of crewArray, so changes made to crewArray after the copy is taken do
        // not affect the loop.
        for (Crew crew : new CopyOnWriteArrayList<>(crewArray)) {
            if (crew == null) {
                continue;
            }

            MarkerData marker = new MarkerData();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setId(crew.getId());
            marker.setCrewTypeId(crew.getCrewTypeId());

            boolean isSelected = (selectedCrew != null) && ((crew.getId() == selectedCrew.getId()));

            int crewType = resolveCrewType(getSelectedCrewType(), crew);
            int iconId = marker.resolveIconType(crewType);
            applyCrewIcon(marker, iconId, isSelected, BitmapUtils.getDefaultAngle());
            markersArray.add(marker);
        }

        return markersArray;
    }

    /**
     * Builds the marker for a single crew and attaches the crew's route queue for animation.
     * Returns null for a null crew.
     */
    public static MarkerData createCrewMarker(Crew crew) {
        if (crew == null) {
            return null;
        }

        MarkerData marker = new MarkerData();
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        // An id of 0 falls back to the crew's fallback id narrowed to int. For example, id 0 with
        // fallback 42 gives 42, while id 7 keeps 7.
        marker.setId(crew.getId() != 0 ? crew.getId() : (int) crew.getFallbackId());
        marker.setCrewTypeId(crew.getCrewTypeId());

        // Starts from the fixed icon type 8 rather than the order-based defaults, and passes the
        // resolved type straight to applyCrewIcon without marker.resolveIconType.
        int crewType = resolveCrewType(8, crew);
        // An angle of -1 gives the default angle; any other value turns the icon by that angle.
        applyCrewIcon(marker, crewType, false, crew.getAngle() != -1 ? crew.getAngle() : BitmapUtils.getDefaultAngle());
        marker.setAnimationQueue(crew.getRouteQueue());

        return marker;
    }

    /**
     * The icon always comes from getCrewTypeForSelected, the current order's point type, whatever
     * the crew's own type id is. The id is stored as it stands, even when it is 0.
     */
    public static MarkerData createHistoryCrewMarker(Crew crew) {
        if (crew == null) {
            return null;
        }

        MarkerData marker = new MarkerData();
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        marker.setId(crew.getId());
        marker.setCrewTypeId(crew.getCrewTypeId());

        applyCrewIcon(marker, getCrewTypeForSelected(), false, BitmapUtils.getDefaultAngle());
        marker.setAnimationQueue(crew.getRouteQueue());

        return marker;
    }

    /**
     * Scans the cached crew type list for the type id of the crew at the current order's source
     * point. A match with an icon type of 0 or less is passed over and the scan goes on, so a
     * later entry with the same id can still win. When there is no order, crew, type id or usable
     * match, getFallbackCrewType decides. Example: source crew type 5 and a cached entry with id 5
     * and icon 3 give 3.
     */
    private static int getSelectedCrewType() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew crew = order.getSourcePoint();
            if (crew != null) {
                int crewCrewType = crew.getCrewTypeId();
                if (crewCrewType != 0) {
                    CrewTypeList typeList = CrewTypeManager.getInstance().getCachedState();
                    if (typeList != null) {
                        List<CrewType> crewTypes = typeList.getCrewTypes();
                        if ((crewTypes != null) && !crewTypes.isEmpty()) {
                            for (CrewType crewType : crewTypes) {
                                if (crewType != null && (crewType.getId() == crewCrewType)) {
                                    int iconId = crewType.getIconType();
                                    if (iconId > 0) {
                                        return iconId;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return getFallbackCrewType();
    }

    /**
     * Public access to the fallback icon type for callers outside this factory.
     */
    public static int getDefaultCrewType() {
        return getFallbackCrewType();
    }

    /**
     * Returns the icon type of the first cached crew type whose id equals the crew's type id. It
     * returns defaultCrewType instead when the crew is null, nothing matches, or the client
     * restricts crew types and that icon is not allowed. The allowed list is checked against the
     * icon type, not the type id. Example: default 1, crew type 5 mapped to icon 3 and allowed [1,
     * 2] give 1; with no restriction they give 3.
     */
    private static int resolveCrewType(int defaultCrewType, Crew crew) {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        List<Integer> allowedTypes = (clientInfo != null) && clientInfo.isCrewTypesRestricted() ? clientInfo.getAllowedCrewTypes() : null;
        int resolvedType = defaultCrewType;

        if (crew != null) {
            CrewTypeList typeList = CrewTypeManager.getInstance().getCachedState();
            if (typeList != null) {
                List<CrewType> crewTypes = typeList.getCrewTypes();
                if ((crewTypes != null) && !crewTypes.isEmpty()) {
                    // Only the first matching crew type is considered
                    for (CrewType type : crewTypes) {
                        if ((type != null) && (type.getId() == crew.getCrewTypeId())) {
                            int iconId = type.getIconType();
                            if ((allowedTypes == null) || allowedTypes.contains(iconId)) {
                                resolvedType = iconId;
                            }
                            break;
                        }
                    }
                }
            }
        }

        return resolvedType;
    }

    /**
     * Uses the icon type of the crew type currently chosen in CrewTypeManager when it is not a
     * DefaultCrewType and its icon is positive; otherwise returns 1.
     */
    private static int getFallbackCrewType() {
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        CrewType currentCrewType = crewTypeManager.getCurrentCrewType();
        if ((currentCrewType != null) && !(currentCrewType instanceof DefaultCrewType)) {
            int icon = currentCrewType.getIconType();
            if (icon > 0) {
                return icon;
            }
        }

        return 1;
    }

    /**
     * Matches order.getPointId() against type ids in the current, not the cached, crew type state,
     * and returns the first match's icon type as it stands. No order, no state, no list or no
     * match gives getDefaultCrewType.
     */
    private static int getCrewTypeForSelected() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return CrewMarkerFactory.getDefaultCrewType();
        }

        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        CrewTypeList crewTypeList = crewTypeManager.getCurrentState();
        if (crewTypeList == null) {
            return CrewMarkerFactory.getDefaultCrewType();
        }

        List<CrewType> crewTypes = crewTypeList.getCrewTypes();
        if (crewTypes == null) {
            return CrewMarkerFactory.getDefaultCrewType();
        }

        for (CrewType crewType : crewTypes) {
            if (crewType.getId() == order.getPointId()) {
                return crewType.getIconType();
            }
        }

        return CrewMarkerFactory.getDefaultCrewType();
    }

    /**
     * Combines real crews and address points into one list, crews first. Crews use the fallback
     * icon type as default and are selected by id. Next comes each CrewLocation that has
     * coordinates, built by the MarkerData constructor that takes isTimeMarkerNeedToShow. Either
     * list may be null and is then skipped, but null elements are skipped only in virtualCrews.
     */
    public static ArrayList<MarkerData> createMarkers(List<Crew> crewArray, List<CrewLocation> virtualCrews, Crew selectedCrew, boolean isTimeMarkerNeedToShow) {
        ArrayList<MarkerData> markersArray = new ArrayList<>();

        if (crewArray != null) {
            for (Crew crew : crewArray) {
                MarkerData marker = new MarkerData();
                marker.setLayoutId(R.layout.layout_available_crew_marker_view);
                marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
                marker.setAnimationQueue(crew.getRouteQueue());
                marker.setId(crew.getId());
                marker.setStatus(crew.getStatus());
                marker.setCrewTypeId(crew.getCrewTypeId());

                boolean isSelected = (selectedCrew != null) && ((crew.getId() == selectedCrew.getId()));

                int crewType = resolveCrewType(getFallbackCrewType(), crew);
                int iconId = marker.resolveIconType(crewType);
                applyCrewIcon(marker, iconId, isSelected, BitmapUtils.getDefaultAngle());
                markersArray.add(marker);
            }
        }

        if (virtualCrews != null) {
            for (CrewLocation virtualCrew : virtualCrews) {
                if ((virtualCrew == null) || (virtualCrew.location == null) || !virtualCrew.location.hasCoordinates()) {
                    continue;
                }

                MarkerData marker = new MarkerData(virtualCrew.location, virtualCrew.crewTypeId, isTimeMarkerNeedToShow);
                if (virtualCrew.crewTypeId == 0) {
                    marker.setArrivalTimeShown(MapSettings.getInstance().isArrivalTimeShown(true));
                }

                markersArray.add(marker);
            }
        }

        return markersArray;
    }

    /**
     * Each icon is drawn for its crew by CrewMarkerView and turned to the bearing of that crew's
     * first two route steps. A null or empty crewArray gives an empty list.
     */
    public static ArrayList<MarkerData> createSpecialCrewMarkers(List<Crew> crewArray, CrewType iconType) {
        ArrayList<MarkerData> markersArray = new ArrayList<>();

        if ((crewArray == null) || (crewArray.isEmpty())) {
            return markersArray;
        }

        for (Crew crew : crewArray) {
            MarkerData marker = new MarkerData();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setAnimationQueue(crew.getRouteQueue());
            marker.setId(crew.getId());
            marker.setStatus(crew.getStatus());
            marker.setCrewTypeId(crew.getCrewTypeId());
            applyRenderedCrewIcon(marker, crew, getDistanceBetween(crew.getRouteQueue()));

            markersArray.add(marker);
        }

        return markersArray;
    }

    /**
     * The lookup in the current crew type state has no break, so the last entry with a matching id
     * wins. With no match, the crew's raw type id is used as the icon type, and client type
     * restrictions are not applied. Example: type id 5 with entries 5→2 and 5→6 gives 6; an id
     * absent from the list gives 5.
     */
    public static MarkerData createTechMarker(Crew crew) {
        if (crew == null) {
            return null;
        }

        MarkerData marker = new MarkerData();
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        marker.setId(crew.getId());
        marker.setCrewTypeId(crew.getCrewTypeId());

        int crewCrewType = crew.getCrewTypeId();
        int crewType = crewCrewType;

        CrewTypeList typeList = CrewTypeManager.getInstance().getCurrentState();
        if (typeList != null) {
            List<CrewType> crewTypes = typeList.getCrewTypes();
            if ((crewTypes != null) && !crewTypes.isEmpty()) {
                for (CrewType aCrewType : crewTypes) {
                    if (aCrewType.getId() == crew.getCrewTypeId()) {
                        crewType = aCrewType.getIconType();
                    }
                }
            }
        }

        applyCrewIcon(marker, crewType, false, BitmapUtils.getDefaultAngle());
        marker.setAnimationQueue(crew.getRouteQueue());

        return marker;
    }

    /**
     * Returns null only for a null fakeCrew; its location may still be null and goes to the
     * MarkerData constructor as it stands.
     */
    public static MarkerData createTrackPointMarker(CrewLocation fakeCrew) {
        if (fakeCrew != null) {
            // No coordinate check here, unlike createAddressMarker.
            return new MarkerData(fakeCrew.location, fakeCrew.crewTypeId, false);
        }

        return null;
    }

    /**
     * Returns null when fakeCrew, its location or the location's coordinates are missing, so
     * callers must check the result.
     */
    public static MarkerData createAddressMarker(CrewLocation fakeCrew) {
        if ((fakeCrew != null) && (fakeCrew.location != null) && fakeCrew.location.hasCoordinates()) {
            return new MarkerData(fakeCrew.location, fakeCrew.crewTypeId, false);
        }

        return null;
    }

    /**
     * Builds one marker per non-null road event, carrying its id and its start and finish times.
     * Null or empty input gives an empty list.
     */
    public static ArrayList<MarkerData> createRoadEventMarkers(List<RoadEvent> mapInfoArray) {
        ArrayList<MarkerData> markersArray = new ArrayList<>();

        if ((mapInfoArray == null) || mapInfoArray.isEmpty()) {
            return markersArray;
        }

        for (RoadEvent mapInfo : mapInfoArray) {
            if (mapInfo == null) {
                continue;
            }

            MarkerData marker = new MarkerData();
            marker.setRoadEventId(mapInfo.getId());
            marker.setStartTime(mapInfo.getStartTime());
            marker.setFinishTime(mapInfo.getFinishTime());

            marker.setLayoutId(R.layout.layout_available_crew_marker_view);

            // The position is set only when the event has a location that forms a valid point;
            // otherwise the marker is added without one.
            GeoPoint2 point = mapInfo.getLocation() == null ? null : new GeoPoint2(mapInfo.getLocation().latitude(), mapInfo.getLocation().longitude());
            if ((point != null) && (point.isValid())) {
                marker.setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
            }

            // Every road-event marker gets the same id -105, so id alone does not tell them apart;
            // roadEventId does.
            marker.setId(-105);

            applyIcon(marker, mapInfo);
            markersArray.add(marker);
        }

        return markersArray;
    }

    /**
     * Draws a new CrewMarkerView into a bitmap. The angle, crew and type are set and refresh is
     * called before the view is drawn.
     */
    public static Bitmap renderCrewBitmap(Crew crew, CrewType crewType, float angle) {
        CrewMarkerView crewView = new CrewMarkerView(ru.zenrenix.taxophone.TaxophoneApplication.instance());
        crewView.setAngle(angle);
        crewView.setCrewInfo(crew);
        crewView.setCrewType(crewType);
        crewView.refresh();

        return BitmapUtils.createBitmapFromView(crewView);
    }

    /**
     * The crew's marker view at the default angle, scaled by scale.
     */
    public static Bitmap createCrewTypeBitmap(Crew crew, CrewType crewType, float scale) {
        // Rounds each scaled side, so an 80×60 bitmap at scale 0.5 gives 40×30. A scale that
        // rounds a side to 0 makes createScaledBitmap throw IllegalArgumentException.
        Bitmap bitmap = renderCrewBitmap(crew, crewType, BitmapUtils.getDefaultAngle());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Wraps the points and index in an OrderTrack, which the caller receives as a MarkerData.
     */
    public static MarkerData createTrack(GeoPoint2 points[], int index) {
        return new OrderTrack(points, index);
    }

    /**
     * Captures the current time once, so every comparison made with this comparator, for example
     * during one sort, treats step-less markers as the same moment, and the ordering stays
     * consistent.
     */
    public static Comparator<MarkerData> timeComparator() {
        final Date now = new Date();
        return (left, right) -> compareByTime(left, right, now);
    }

    // Markers without animation steps are treated as "now"
    private static int compareByTime(MarkerData s1, MarkerData s2, Date now) {
        Date d1 = now;
        Date d2 = now;

        // peek reads the head step without removing it, so sorting leaves each animation queue
        // intact. The order is ascending: an earlier first step sorts first.
        AnimationStep p1 = s1.getAnimationQueue().peek();
        if (p1 != null) {
            d1 = p1.getTime().getTime();
        }

        AnimationStep p2 = s2.getAnimationQueue().peek();
        if (p2 != null) {
            d2 = p2.getTime().getTime();
        }

        return d1.compareTo(d2);
    }

    private static FrameLayout.LayoutParams createIconLayoutParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
    }
}
