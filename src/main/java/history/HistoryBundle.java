package history;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A past bundle as the bundles history shows it: the attributes it was ordered with.
 */
public class HistoryBundle {
    private final List<Requirement> requirements;

    public HistoryBundle(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }
}
