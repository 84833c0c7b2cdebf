/*
 * Keeps, per crew type, a list of requirements the user has switched on, and filters requirement
 * lists for orders and for feedback. The cache is a lazily created singleton holding one HashMap;
 * updateForCurrentCrew and clearCurrentCrew key by the crew type CrewTypeManager reports as
 * current, and getRequirements reads a crew's list back. The filter and findTips methods do not
 * touch the map and work only on the lists passed to them.
 */
package requirements;

import app.crew.CrewTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementCache {
    private static RequirementCache instance;

    /**
     * Lists stored here are changed in place by updateRequirement, and getRequirements returns the
     * same list object rather than a copy.
     */
    private Map<CrewType, List<Requirement>> requirementsByCrew = new HashMap<>();

    public static RequirementCache getInstance() {
        if (instance == null) {
            synchronized (RequirementCache.class) {
                if (instance == null) {
                    instance = new RequirementCache();
                }
            }
        }
        return instance;
    }

    /**
     * Allowing appends without a duplicate check and disallowing removes one equal element, so
     * allowing a requirement twice and disallowing it once leaves one copy.
     */
    private void updateRequirement(Requirement req, boolean allow, CrewType crewType) {
        List<Requirement> requirements = requirementsByCrew.get(crewType);
        if (requirements == null) {
            requirements = new ArrayList<>();
        }
        if (allow) {
            requirements.add(req);
        } else {
            requirements.remove(req);
        }
        requirementsByCrew.put(crewType, requirements);
    }

    /**
     * Returns null for null or empty input, unlike filterRequirements which returns an empty list.
     * Kept items are usable for feedback and neither tips nor acceleration; with a crew type, the
     * crew's group must also be in the item's feedback groups. Each kept item is a new Requirement
     * built from the original.
     */
    public List<Requirement> filterForFeedback(List<Requirement> originRequirements, CrewType crewType) {
        if (originRequirements == null || originRequirements.isEmpty()) {
            return null;
        }
        List<Requirement> filteredRequirements = new ArrayList<>();
        for (Requirement req: originRequirements) {
            Requirement forReview;
            if (crewType == null) {
                if (req == null || !req.isCanUseForFeedback() || req.isTips() || req.isAcceleration()) {
                    continue;
                }
                forReview = new Requirement(req);
            } else {
                if (req == null || !req.isCanUseForFeedback() || req.isTips() || req.isAcceleration()
                        || !req.getCrewGroupsForFeedback().contains(crewType.getGroupId())) {
                    continue;
                }
                forReview = new Requirement(req);
            }
            filteredRequirements.add(forReview);
        }
        return filteredRequirements;
    }

    /**
     * Returns the stored list itself, or null when the crew type has never been updated or
     * cleared.
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        try {
            return requirementsByCrew.get(crewType);
        } catch (NullPointerException npe) {
            return new ArrayList<>();
        }
    }

    /**
     * Both modes keep only requirements that are not tips, not for feedback and usable in orders;
     * feedback mode additionally requires acceleration, order mode requires its absence. Without a
     * current crew type or a non-empty crew list all requirements are checked; otherwise only
     * those whose crew groups include the current crew's group id.
     */
    public List<Requirement> filterRequirements(List<Requirement> originRequirements, List<CrewType> crewTypes, CrewType currentCrewType, boolean isForFeedback) {
        List<Requirement> filteredRequirements = new ArrayList<>();
        if (originRequirements == null || originRequirements.isEmpty()) {
            return filteredRequirements;
        }
        if (currentCrewType == null || crewTypes == null || crewTypes.isEmpty()) {
            for (Requirement req: originRequirements) {
                if (isForFeedback && !req.isCanUseForFeedback() && !req.isTips() && req.isAcceleration() && req.isCanUseInOrders()
                        || !isForFeedback && !req.isTips() && !req.isCanUseForFeedback() && !req.isAcceleration() && req.isCanUseInOrders()) {
                    filteredRequirements.add(req);
                }
            }
        } else {
            for (Requirement req : originRequirements) {
                List<Integer> groups = req.getCrewGroups();
                if (groups == null) {
                    continue;
                }
                for (Integer crewGroup : groups) {
                    if (currentCrewType.getGroupId().equals(crewGroup)) {
                        if (isForFeedback && (!req.isTips() && !req.isCanUseForFeedback() && req.isAcceleration() && req.isCanUseInOrders())
                                || !isForFeedback && (!req.isTips() && !req.isCanUseForFeedback() && !req.isAcceleration() && req.isCanUseInOrders())) {
                            filteredRequirements.add(req);
                        }
                        // Stops at the first matching group so a requirement is added at most
                        // once.
                        break;
                    }
                }
            }
        }
        return filteredRequirements;
    }

    public void updateForCurrentCrew(Requirement requirement, boolean allow) {
        updateRequirement(requirement, allow, CrewTypeManager.getInstance().getCurrentCrewType());
    }

    /**
     * Returns the first tips requirement; the crew type only has to be non-null and is not
     * otherwise used.
     */
    public Requirement findTips(List<Requirement> requirements, CrewType crewType) {
        if (requirements != null && !requirements.isEmpty() && crewType != null) {
            for (Requirement req: requirements) {
                if (req != null && req.isTips()) {
                   return req;
                }
            }
        }
        return null;
    }

    /**
     * Keeps every known crew type but gives each a fresh empty list; replacing values of existing
     * keys is not a structural change, so iterating the key set while doing so is allowed.
     */
    public void clearAll() {
        Set<CrewType> crewTypes = requirementsByCrew.keySet();
        for (CrewType type: crewTypes) {
            requirementsByCrew.put(type, new ArrayList<>());
        }
    }

    /**
     * The current crew type may be null, which HashMap accepts as a key.
     */
    public void clearCurrentCrew() {
        CrewType key = CrewTypeManager.getInstance().getCurrentCrewType();
        requirementsByCrew.put(key, new ArrayList<>());
    }
}
