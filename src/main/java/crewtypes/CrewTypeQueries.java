package crewtypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import crewmodels.CrewTypeList;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * Questions and filters over a crew types list. Filters return new lists; a null list gives null.
 */
public final class CrewTypeQueries {

    private CrewTypeQueries() {
    }

    private static List<CrewType> types(CrewTypeList state) {
        return state == null || state.getCrewTypes() == null ? Collections.emptyList() : state.getCrewTypes();
    }

    /** Some listed type can be ordered now: visible and not flagged. */
    public static boolean isFeatureOn(CrewTypeList state) {
        for (CrewType type : types(state)) {
            if (type != null && type.isVisible() && type.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /** The company takes orders: there is a list and it does not say orders are off. */
    public static boolean isEnabledFeature(CrewTypeList state) {
        return state != null && !state.isOrdersDisabled();
    }

    /** The crew type of an order is locked. */
    public static boolean hasOption(CrewTypeList state) {
        return state != null && state.isCrewSelectionLocked();
    }

    /** Sets the lock; false when there is no list to set it on. */
    public static boolean applyOption(CrewTypeList state, boolean enabled) {
        if (state == null) {
            return false;
        }
        state.setCrewSelectionLocked(enabled);
        return true;
    }

    public static boolean isStateAllowed(CrewTypeList state) {
        return !types(state).isEmpty();
    }

    /** Gives each group member its super group's name. */
    public static void prepareState(CrewTypeList state) {
        for (CrewType type : types(state)) {
            if (type != null && type.hasParentGroup()) {
                CrewType parent = findById(state, type.getParentId());
                type.setParentGroupName(parent != null ? parent.getName() : null);
            }
        }
    }

    /** A list without a types list counts as no list. */
    public static CrewTypeList ensureState(CrewTypeList state) {
        return state == null || state.getCrewTypes() == null ? null : state;
    }

    public static CrewTypeList filterState(CrewTypeList state, boolean includeHidden) {
        if (state == null) {
            return null;
        }
        CrewTypeList filtered = new CrewTypeList(filterBoth(state, includeHidden, true), state.getVersion());
        filtered.setCrewSelectionLocked(state.isCrewSelectionLocked());
        filtered.setOrdersDisabled(state.isOrdersDisabled());
        return filtered;
    }

    /** The stored list's types, hidden ones too; never null. */
    public static List<CrewType> allCrewTypes() {
        return new ArrayList<>(types(CrewTypeCache.getStored()));
    }

    public static CrewType findById(CrewTypeList state, int crewTypeId) {
        for (CrewType type : types(state)) {
            if (type != null && type.getId() != null && type.getId() == crewTypeId) {
                return type;
            }
        }
        return null;
    }

    public static void clearPersisted() {
        CrewTypeCache.store(null);
    }

    /** Forgets the selection a rebuilt manager would start with. */
    public static void resetTypes() {
        CrewTypeCache.forgetSelection();
    }

    public static CrewType defaultCrewType() {
        return defaultIn(CrewTypeCache.getStored());
    }

    /** The first type, in sort order, that is visible and selectable; null if there is none. */
    public static CrewType defaultIn(CrewTypeList state) {
        List<CrewType> sorted = sortedList(state);
        if (sorted == null) {
            return null;
        }
        Collections.sort(sorted, sortComparator());
        for (CrewType type : sorted) {
            if (type.isSelectable()) {
                return type;
            }
        }
        return null;
    }

    /** The visible types, unsorted. */
    public static List<CrewType> sortedList(CrewTypeList state) {
        return state == null ? null : filterBoth(state, false, true);
    }

    public static Comparator<CrewType> sortComparator() {
        return (first, second) -> first.getSort() != second.getSort()
                ? Integer.compare(first.getSort(), second.getSort())
                : Integer.compare(first.getId() == null ? 0 : first.getId(), second.getId() == null ? 0 : second.getId());
    }

    /**
     * The listed entry standing for the target on a top-level list: its super group if it is a
     * group member, else the target's own entry; null when neither is listed.
     */
    public static CrewType findMatching(List<CrewType> list, CrewType target) {
        if (list == null || target == null) {
            return null;
        }
        Integer wanted = target.hasParentGroup() ? target.getParentId() : target.getId();
        for (CrewType type : list) {
            if (type != null && type.getId() != null && type.getId().equals(wanted)) {
                return type;
            }
        }
        return null;
    }

    /** The members of a super group; never null. */
    public static List<CrewType> findRelated(CrewTypeList state, CrewType group) {
        List<CrewType> members = new ArrayList<>();
        for (CrewType type : types(state)) {
            if (type != null && group != null && type.hasParentGroup() && type.getParentId().equals(group.getId())) {
                members.add(type);
            }
        }
        return members;
    }

    public static List<CrewType> filterBoth(CrewTypeList state, boolean includeHidden, boolean includeFlagged) {
        if (state == null) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : types(state)) {
            if (type != null && (includeHidden || type.isVisible()) && (includeFlagged || !type.isFlagged())) {
                result.add(type);
            }
        }
        return result;
    }
}
