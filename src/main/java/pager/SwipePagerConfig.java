package pager;

import app.selection.CrewSelectionListener;

/**
 * What the crew offers' pages share: the container their picture loads go to.
 */
public class SwipePagerConfig {
    private final CrewSelectionListener loads = new CrewSelectionListener();

    public CrewSelectionListener getLoads() {
        return loads;
    }
}
