package crewtypes;

import android.util.Pair;

import crewmodels.CrewTypeList;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * One manager's crew types state: the list, the selected type and the subjects that publish the
 * list. The last stored list and the last selected type id are kept process-wide, and an enabled
 * cache starts from them.
 */
public class CrewTypeCache {
    private static CrewTypeList stored;
    private static Integer storedSelectionId;

    public final Subject<CrewTypeList> stateSubject = BehaviorSubject.create();
    public final Subject<Pair<Integer, Integer>> capacitySubject = BehaviorSubject.create();

    private CrewTypeList state;
    private CrewType currentType;
    private boolean animateMarkers;

    public CrewTypeCache(boolean enabled) {
        setEnabled(enabled);
    }

    public static void store(CrewTypeList list) {
        stored = list;
    }

    static CrewTypeList getStored() {
        return stored;
    }

    static void forgetSelection() {
        storedSelectionId = null;
    }

    /**
     * Enabling a cache that holds no list gives it the stored list, with the stored selection.
     * Disabling keeps what it holds.
     */
    public void setEnabled(boolean enabled) {
        if (enabled && state == null && stored != null) {
            state = stored;
            currentType = CrewTypeQueries.findById(stored, storedSelectionId == null ? 0 : storedSelectionId);
        }
    }

    public CrewTypeList getState() {
        return state;
    }

    public CrewType getCurrentType() {
        return currentType;
    }

    public void save(CrewTypeList list) {
        state = list;
        applyState(list, true);
    }

    /**
     * Checks the selection against the list: the list's own entry for the selected type replaces
     * it, and a type the list lacks gives way to the list's default type. Then, if asked, the list
     * goes out to the state's subscribers. A null list changes nothing.
     */
    public void applyState(CrewTypeList list, boolean publish) {
        if (list == null) {
            return;
        }
        CrewType listed = currentType == null ? null : CrewTypeQueries.findById(list, currentType.getId());
        currentType = listed != null ? listed : CrewTypeQueries.defaultIn(list);
        if (publish) {
            stateSubject.onNext(list);
        }
    }

    /**
     * Selects the type (null clears the selection), remembers it process-wide and publishes the
     * held list. Markers animate after a new selection.
     */
    public void selectType(CrewType type) {
        currentType = type;
        storedSelectionId = type == null ? null : type.getId();
        animateMarkers = true;
        if (state != null) {
            stateSubject.onNext(state);
        }
    }

    /**
     * The selection checked again against the held list (a type the list lacks gives way to its
     * default), published.
     */
    public void reset() {
        applyState(state, true);
    }

    /**
     * Drops the held list and the selection; subscribers stay subscribed.
     */
    public void release() {
        state = null;
        currentType = null;
    }

    public boolean shouldAnimateMarkers() {
        return animateMarkers;
    }

    public void setAnimateMarkers(boolean animate) {
        animateMarkers = animate;
    }
}
