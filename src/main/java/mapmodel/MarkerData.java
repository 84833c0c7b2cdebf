package mapmodel;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.address3.AddressBase;
import route.AnimationStep;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the map views draw for one marker: its id, position, the layout and image views its icon
 * is built from, and, for a moving crew, the queue of steps its animation plays. Crews use their
 * own positive ids; the map's own markers have negative ids (-103 the user's location, -105 road
 * events, -104, -106 and -107 the tracks of OrderTrack).
 */
public class MarkerData {
    private static final int USER_LOCATION_ID = -103;
    private static final String STATUS_BUSY = "busy";
    // The icon type drawn for a crew type without an icon of its own
    private static final int FIRST_ICON_TYPE = 1;

    private Integer id;
    private LatLng position;
    private int layoutId;
    private List<ImageView> iconViews;
    private boolean selected;
    private String status;
    private int kind;
    private int crewTypeId;
    private float scale = 1f;
    private boolean arrivalTimeShown;
    private long roadEventId;
    private Date startTime;
    private Date finishTime;
    private Queue<AnimationStep> animationQueue = new ConcurrentLinkedQueue<>();
    private AnimationStep currentStep;
    private boolean animationCanceled;

    public MarkerData() {
    }

    /**
     * The user's location: a round marker that does not move.
     */
    public MarkerData(Location location) {
        Context context = TaxophoneApplication.instance();
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.round_marker);
        id = USER_LOCATION_ID;
        position = new LatLng(location.getLatitude(), location.getLongitude());
        layoutId = R.layout.layout_available_crew_marker_view;
        iconViews = List.of(icon);
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean hasCoordinates() {
        return position != null;
    }

    /**
     * True for a marker drawn at a point; false for a track.
     */
    public boolean isMarker() {
        return true;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public List<ImageView> getIconViews() {
        return iconViews;
    }

    public void setIconViews(List<ImageView> iconViews) {
        this.iconViews = iconViews;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The crew's status as the server names it.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isBusy() {
        return STATUS_BUSY.equals(status);
    }

    /**
     * What kind of point an address marker stands for; the map redraws a marker whose kind
     * changes.
     */
    public int getKind() {
        return kind;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    /**
     * The icon type to draw for the crew type's icon: a type without an icon (0 or less) draws
     * the first icon.
     */
    public int resolveIconType(int iconType) {
        return iconType > 0 ? iconType : FIRST_ICON_TYPE;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setArrivalTimeShown(boolean arrivalTimeShown) {
        this.arrivalTimeShown = arrivalTimeShown;
    }

    public void setRoadEventId(long roadEventId) {
        this.roadEventId = roadEventId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Never null: a marker without steps has an empty queue.
     */
    public Queue<AnimationStep> getAnimationQueue() {
        return animationQueue;
    }

    public void setAnimationQueue(Queue<AnimationStep> animationQueue) {
        this.animationQueue = animationQueue != null ? animationQueue : new ConcurrentLinkedQueue<>();
    }

    /**
     * A marker with no steps left to play stays where it is.
     */
    public boolean isStatic() {
        return animationQueue.isEmpty();
    }

    public AnimationStep getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(AnimationStep currentStep) {
        this.currentStep = currentStep;
    }

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    /**
     * Where the crew heads: from its current step to the next queued one; 0 when that is unknown.
     */
    public float getBearing() {
        float bearing = currentStep != null ? currentStep.getBearingTo(animationQueue.peek()) : -1;
        return bearing == -1 ? 0 : bearing;
    }

    /**
     * An order address: the departure (id -100, kind 0) or an arrival (id -102, kind 1), drawn
     * with its pin icon.
     */
    public MarkerData(AddressBase address, boolean departure) {
        this(address, 0, false);
        id = departure ? -100 : -102;
        kind = departure ? 0 : 1;
        ImageView icon = new ImageView(TaxophoneApplication.instance());
        icon.setImageResource(departure ? R.drawable.ic_departure_for_pin : R.drawable.ic_arrival_for_pin);
        iconViews = List.of(icon);
    }

    /**
     * A point drawn as a car of the given crew type (id -101), such as a virtual crew or a track's
     * point; arrivalTimeShown puts the arrival time on it.
     */
    public MarkerData(AddressBase location, int crewTypeId, boolean arrivalTimeShown) {
        id = -101;
        position = new LatLng(location.getLatitude(), location.getLongitude());
        layoutId = R.layout.layout_available_crew_marker_view;
        this.crewTypeId = crewTypeId;
        this.arrivalTimeShown = arrivalTimeShown;
    }
}
