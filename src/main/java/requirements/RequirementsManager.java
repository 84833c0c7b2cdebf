package requirements;

import api.ApiClient;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import p8.t_2;

import requirements2.RequirementStore;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSet;

import settings.AppSettings;

/**
 * The order requirements (child seat, pet, tips...) the company offers, as the server lists them,
 * and the values the user set for each crew type. A requirement with no crew groups is offered for
 * every crew type; values set without a crew type (a restored draft's) apply to every crew type
 * that offers the requirement. Lists handed out are copies.
 */
public class RequirementsManager {
    private static final RequirementsManager instance = new RequirementsManager();

    private final RequirementStore store = new RequirementStore();
    private final BehaviorSubject<RequirementsSet> changes = BehaviorSubject.create();
    private volatile RequirementsSet requirementsSet;
    private volatile CrewType currentCrewType;
    /** The crew types the user set values for. */
    private final Set<CrewType> crewTypes = new HashSet<>();

    public static RequirementsManager getInstance() {
        return instance;
    }

    /** Loads the company's requirements from the server and keeps them. */
    public t_2<RequirementsSet> loadRequirements() {
        return t_2.o(() -> {
            RequirementsSet set = new Gson().fromJson(ApiClient.dataOf(
                    ApiClient.getApi().getRequirements(AppSettings.getInstance().getToken())), RequirementsSet.class);
            requirementsSet = set;
            changes.onNext(set);
            return set;
        });
    }

    public RequirementsSet getRequirementsSet() {
        return requirementsSet;
    }

    public RequirementsSet getCurrentRequirementsSet() {
        return requirementsSet;
    }

    /** Each requirements list the server gives, starting with the one there is. */
    public Observable<RequirementsSet> getRequirementsChanges() {
        return changes;
    }

    private List<Requirement> all() {
        RequirementsSet set = requirementsSet;
        return set != null && set.getRequirements() != null ? set.getRequirements() : Collections.emptyList();
    }

    private static boolean isCommon(Requirement requirement) {
        return requirement.getCrewGroups() == null || requirement.getCrewGroups().isEmpty();
    }

    private static boolean isOffered(Requirement requirement, CrewType crewType) {
        return isCommon(requirement) || crewType != null && requirement.getCrewGroups().contains(crewType.getGroupId());
    }

    /** The order requirements (not tips, not the search's speed-up, not feedback attributes) the crew type offers; all of them for no crew type. */
    private List<Requirement> offered(CrewType crewType, boolean common, boolean typed) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : all()) {
            if (requirement.isCanUseInOrders() && !requirement.isTips() && !requirement.isAcceleration()
                    && (crewType == null || isOffered(requirement, crewType))
                    && (isCommon(requirement) ? common : typed)) {
                result.add(requirement);
            }
        }
        return result;
    }

    /** Copies of the requirements with the values the user set for the crew type (and, withCommon, for no crew type). */
    private List<Requirement> withValues(List<Requirement> requirements, CrewType crewType, boolean onlyChanged, boolean withCommon) {
        Map<Long, Requirement> values = new LinkedHashMap<>();
        List<Requirement> common = withCommon ? store.getChangedCommon(false) : null;
        List<Requirement> own = crewType != null ? store.getChangedForCrew(crewType, false) : null;
        for (List<Requirement> list : new List[]{common, own}) {
            if (list != null) {
                for (Requirement value : list) {
                    values.put(value.getRequirementId(), value);
                }
            }
        }
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : requirements) {
            Requirement copy = new Requirement(requirement);
            Requirement set = values.get(requirement.getRequirementId());
            if (set != null && set.getValue() != null && copy.getValue() != null) {
                copy.getValue().setCurrentValue(set.getValue().getCurrentValue());
            }
            if (!onlyChanged || copy.getValue() != null && copy.getValue().isValueChanged()) {
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * The crew type's requirements with the user's values; onlyChanged keeps those the user set
     * to other than the default, withCommon also applies the values set for no crew type.
     */
    public List<Requirement> getRequirements(CrewType crewType, boolean onlyChanged, boolean withCommon) {
        return withValues(offered(crewType, true, true), crewType, onlyChanged, withCommon);
    }

    public List<Requirement> getRequirements(CrewType crewType) {
        return getRequirements(crewType, false, true);
    }

    /** Every order requirement the company offers, with the values set for no crew type. */
    public List<Requirement> getAllRequirements(boolean onlyChanged) {
        return withValues(offered(null, true, true), null, onlyChanged, true);
    }

    public List<Requirement> getRequirements(Boolean onlyChanged) {
        return getAllRequirements(Boolean.TRUE.equals(onlyChanged));
    }

    /** The requirements the user set for the crew type: what an order of it asks for. */
    public List<Requirement> getRequirementsFor(CrewType crewType) {
        return getRequirements(crewType, true, true);
    }

    public List<Requirement> getRequirementsFor(CrewType crewType, boolean onlyChanged, boolean withCommon) {
        return getRequirements(crewType, onlyChanged, withCommon);
    }

    public List<Requirement> getSelectedRequirements(CrewType crewType, boolean onlyChanged, boolean withCommon) {
        return getRequirements(crewType, onlyChanged, withCommon);
    }

    public List<Requirement> getRequirementsByCrewType(CrewType crewType, boolean onlyChanged, boolean withCommon) {
        return getRequirements(crewType, onlyChanged, withCommon);
    }

    public List<Requirement> getFilteredRequirements(CrewType crewType, boolean onlyChanged, boolean withCommon) {
        return getRequirements(crewType, onlyChanged, withCommon);
    }

    public List<Requirement> getRequirementsForOrder(CrewType crewType, boolean onlyChanged) {
        return getRequirements(crewType, onlyChanged, true);
    }

    /** The requirements only some crew types offer, this one among them, with the user's values. */
    public List<Requirement> getTypeRequirements(CrewType crewType) {
        return withValues(offered(crewType, false, true), crewType, false, true);
    }

    /** The requirements every crew type offers, with the user's values for this one. */
    public List<Requirement> getExtraTypeRequirements(CrewType crewType) {
        return withValues(offered(crewType, true, false), crewType, false, true);
    }

    /** The requirements at their defaults. */
    public List<Requirement> getDefaultRequirements(CrewType crewType) {
        return withValues(offered(crewType, true, true), null, false, false);
    }

    /** The trip feedback attributes of the crew type (copies): what a rating may point out. */
    public List<Requirement> getRequirementsForCrewType(CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : all()) {
            if (requirement.isCanUseForFeedback() && !requirement.isTips()
                    && (crewType == null || requirement.getCrewGroupsForFeedback().contains(crewType.getGroupId()))) {
                result.add(new Requirement(requirement));
            }
        }
        return result;
    }

    /** The tips requirement the crew type offers, or null. */
    public Requirement getTipsRequirement(CrewType crewType) {
        for (Requirement requirement : all()) {
            if (requirement.isTips() && isOffered(requirement, crewType)) {
                return new Requirement(requirement);
            }
        }
        return null;
    }

    /** Keeps the user's values of the crew type's requirements. */
    public void setRequirements(CrewType crewType, List<Requirement> requirements) {
        if (crewType != null) {
            crewTypes.add(crewType);
            store.replaceAll(crewType, requirements);
        }
    }

    public void saveRequirements(CrewType crewType, List<Requirement> requirements) {
        setRequirements(crewType, requirements);
    }

    public void updateRequirement(CrewType crewType, Requirement requirement) {
        if (crewType != null && requirement != null) {
            crewTypes.add(crewType);
            store.put(crewType, requirement);
        }
    }

    /** Values set for no crew type, e.g. a restored draft's; they replace the earlier ones. */
    public void setSelectedRequirements(List<Requirement> requirements) {
        store.clearCommon();
        if (requirements != null) {
            store.addCommon(requirements);
        }
    }

    /** Carries the values set for one crew type over to the one chosen instead. */
    public void onCrewTypeChanged(CrewType from, CrewType to) {
        if (from != null && to != null && !from.equals(to)) {
            crewTypes.add(to);
            store.moveRequirements(from, to, getRequirements(to, false, false));
        }
    }

    public void switchCrewType(CrewType from, CrewType to) {
        onCrewTypeChanged(from, to);
    }

    /** The order now goes with this crew type: the values set for the last one move over to it. */
    public void setCrewType(CrewType crewType) {
        onCrewTypeChanged(currentCrewType, crewType);
        currentCrewType = crewType;
    }

    public void updateCrewType(CrewType crewType) {
        setCrewType(crewType);
    }

    public void applyCrewType(CrewType crewType) {
        setCrewType(crewType);
    }

    /** The crew type's requirements the user took out go back to their defaults. */
    public void addRemovedRequirements(CrewType crewType, List<Requirement> removed) {
        store.restoreDefaults(crewType, removed);
    }

    /** The requirements go back to their defaults for every crew type. */
    public void removeRequirements(List<Requirement> requirements) {
        for (CrewType crewType : crewTypes) {
            store.restoreDefaults(crewType, requirements);
        }
        List<Requirement> common = store.getChangedCommon(false);
        if (common != null) {
            for (Requirement value : common) {
                if (requirements.contains(value)) {
                    value.restoreDefault();
                }
            }
        }
    }

    /** Forgets every value the user set. */
    public void reset() {
        store.clearCrew(null);
        store.clearCommon();
        crewTypes.clear();
    }

    /** Whether the user set some requirement to other than its default. */
    public boolean hasSelected() {
        List<Requirement> common = store.getChangedCommon(true);
        boolean selected = common != null && !common.isEmpty();
        for (CrewType crewType : crewTypes) {
            List<Requirement> own = store.getChangedForCrew(crewType, true);
            selected |= own != null && !own.isEmpty();
        }
        return selected;
    }

    /** Whether the company offers order requirements. */
    public boolean hasRequirementsLoaded() {
        return !offered(null, true, true).isEmpty();
    }

    public boolean isEnabled() {
        return hasRequirementsLoaded();
    }

    public boolean isRequirementsAllowed() {
        return hasRequirementsLoaded();
    }

    public boolean hasRequirements() {
        return hasRequirementsLoaded();
    }

    public boolean isEmpty() {
        return !hasRequirementsLoaded();
    }

    /** By name. */
    public Comparator<Requirement> getComparator() {
        return (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
    }

    /** The speed-up of the search the crew type offers (its sums to raise the fare by), or null. */
    public Requirement getAccelerationRequirement(CrewType crewType) {
        for (Requirement requirement : all()) {
            if (requirement.isAcceleration() && isOffered(requirement, crewType)) {
                return new Requirement(requirement);
            }
        }
        return null;
    }
}
