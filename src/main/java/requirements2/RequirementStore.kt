/*
 * Holds requirement choices per crew type, each crew in its own hash set, plus one common set;
 * both are created lazily on the first write. Membership uses Requirement equality, so equal items
 * stand for the same requirement across crews, while the value field carries the choice. put and
 * replaceAll fill a crew's set, moveRequirements carries values from one crew to another, and the
 * two getChanged methods read items back, all of them or only those whose value reports a change.
 * Reads return null, not an empty list, when nothing is stored.
 */
package requirements2

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement

class RequirementStore {

    private var requirementsByCrew: MutableMap<CrewType, HashSet<Requirement>>? = null

    private var commonRequirements: HashSet<Requirement>? = null

    /**
     * Returns the value of the stored element equal to requirement, or else requirement's own
     * value; with a null or empty set it is always its own.
     */
    private fun findValue(set: HashSet<Requirement>?, requirement: Requirement): Requirement.Value {
        if (set != null && !set.isEmpty()) {
            for (stored in set) {
                if (stored == requirement) {
                    return stored.value
                }
            }
        }

        return requirement.value
    }

    fun put(crewType: CrewType, requirement: Requirement) {
        if (requirementsByCrew == null) {
            requirementsByCrew = HashMap()
        }
        val map = requirementsByCrew!!
        // Stores a new Requirement built from the argument, not the argument itself. remove comes
        // first because HashSet.add keeps an existing equal element, so without it the old entry
        // and its value would stay.
        val set: HashSet<Requirement>? = map[crewType] as HashSet<Requirement>?
        if (set == null) {
            val hashSet = HashSet<Requirement>()
            hashSet.add(Requirement(requirement))
            requirementsByCrew!![crewType] = hashSet
        } else {
            set.remove(requirement)
            set.add(Requirement(requirement))
        }
    }

    /**
     * Any old set for the crew is dropped. A non-null list becomes a new set holding the list's
     * own objects, with equal items collapsed to one; a null list leaves the crew with no entry.
     */
    fun replaceAll(crewType: CrewType, list: List<Requirement>?) {
        if (requirementsByCrew == null) {
            requirementsByCrew = HashMap()
        }

        var value = requirementsByCrew!![crewType] as HashSet<Requirement>?
        if (value != null) {
            requirementsByCrew!!.remove(crewType)
        }

        if (list != null) {
            value = HashSet(list)
            requirementsByCrew!![crewType] = value
        }

    }

    /**
     * Empties the set but keeps it, so getChangedCommon returns null until addCommon adds items
     * again.
     */
    fun clearCommon() {
        commonRequirements?.clear()
    }

    /**
     * A null crew type clears the sets of all crews.
     */
    fun clearCrew(crewType: CrewType?) {
        requirementsByCrew?.apply {
            if (crewType != null) {
                remove(crewType)
            } else {
                clear()
            }
        }
    }

    /**
     * Does nothing unless the map and both crews are non-null. Each listed item equal to one in
     * the source set takes the stored value: a listed item valued B whose equal in the source
     * holds A ends valued A. The list then replaces the target's set. The source entry is removed
     * even for a null or empty list, which leaves the target untouched.
     */
    fun moveRequirements(
        crewTypeFrom: CrewType?,
        crewTypeTo: CrewType?,
        list: List<Requirement>?
    ) {
        if (requirementsByCrew != null && crewTypeFrom != null && crewTypeTo != null) {
            if (list != null && !list.isEmpty()) {
                var set = requirementsByCrew!![crewTypeFrom] as HashSet<Requirement>?
                if (set != null && !set.isEmpty()) {
                    for (requirement in list) {
                        if (set.contains(requirement)) {
                            requirement.value = findValue(set, requirement)
                        }
                    }
                }

                set = HashSet(list)
                requirementsByCrew!![crewTypeTo] = set
            }

            requirementsByCrew!!.remove(crewTypeFrom)
        }
    }

    /**
     * Null when the common set is missing or empty; otherwise every common item, or only those
     * whose value reports a change, in the set's iteration order.
     */
    fun getChangedCommon(onlyChanged: Boolean): List<Requirement>? {
        return commonRequirements?.let {
            if (it.isEmpty()) return@let null

            // The list of Unit only pairs with the items by position; only the second element of
            // each pair is kept.
            val commonList = MutableList(it.size) { _ ->  }
                .zip(it.toList())
                .filter {
                    if (onlyChanged) {
                        it.second.value.isValueChanged
                    } else {
                        true
                    }
                }

            return@let commonList.map {
                it.second
            }
        }
    }

    /**
     * A null crew type, or one never stored, finds no set and gives null. Only items with a
     * requirementId above zero are kept (ids 0, 3 and 7 leave 3 and 7), then they are filtered by
     * change; if none pass, the result is an empty list.
     */
    fun getChangedForCrew(crewType: CrewType?, onlyChanged: Boolean): List<Requirement>? {
        val requirements = requirementsByCrew

        // No requirements map
        if (requirements == null) {
            return null
        }


        val list = requirements[crewType] as MutableSet<Requirement>?
        // Empty crew's requirement set
        if (list == null || list.isEmpty()) {
            return null
        }

        // Copy of the crew's requirement set
        val copy = ArrayList(list)
        // Requirements with a positive id
        val withId: MutableList<Requirement> = ArrayList()
        val copyIterator = copy.iterator()

        while (copyIterator.hasNext()) {
            val item = copyIterator.next()
            if (item.requirementId > 0L) {
                withId.add(item)
            }
        }

        // Filter changed
        val result: MutableList<Requirement> = ArrayList()
        val withIdIterator = withId.iterator()

        while (withIdIterator.hasNext()) {
            val item = withIdIterator.next()
            if (if (onlyChanged) item.value.isValueChanged else true) {
                result.add(item)
            }
        }

        return result
    }

    /**
     * Calls restoreDefault on the crew's stored objects that equal a listed item, so the stored
     * values change, not the list's; null or empty input, or no set for the crew, does nothing.
     */
    fun restoreDefaults(vtmGroupId: CrewType?, toRestore: List<Requirement>?) {
        if (toRestore != null && !toRestore.isEmpty()) {
            val requirements = requirementsByCrew ?: return
            if (!requirements.isEmpty()) {
                val list = requirements[vtmGroupId]
                if (list != null) {
                    val collection = list as Collection<Requirement>
                    for (requirement in collection) {
                        if (toRestore.contains(requirement)) {
                            requirement.restoreDefault()
                        }
                    }
                }
            }

        }
    }

    /**
     * Creates the common set even for an empty list. addAll keeps an existing equal element, so a
     * re-added requirement keeps the stored object and its value.
     */
    fun addCommon(list: List<Requirement>) {
        if (commonRequirements == null) {
            commonRequirements = HashSet()
        }

        if (!list.isEmpty()) {
            commonRequirements!!.addAll(list)
        }
    }
}
