package ru.zenrenix.taxophone.view.adapters;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

/**
 * The special-transport attributes list: the requirement rows of a made order, without the
 * comment and phone link rows a new order's list has. Also holds the modes the requirement and
 * attribute lists are shown in.
 */
public class AdapterConfig extends RequirementsAdapter {

    public AdapterConfig() {
        setSortOrder(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
    }

    public void setItems(List<Requirement> items) {
        setRequirements(items);
    }

    public void setDisplayMode(ParamsDisplayMode displayMode) {
        setMode(displayMode);
    }

    public List<Requirement> getItems() {
        return getRequirements();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    /**
     * PARAMS lets the user edit the values of a new order; STATUS and HISTORY show them read-only
     * for an order in progress and a past one.
     */
    public enum ParamsDisplayMode {
        PARAMS,
        STATUS,
        HISTORY
    }

    /**
     * The way a numeric value's plus and minus buttons step it.
     */
    public enum StepDirection {
        ADD,
        SUB
    }
}
