package ru.zenrenix.taxophone.view.adapters;

/**
 * Modes the requirement and attribute lists are shown in.
 */
public final class AdapterConfig {

    private AdapterConfig() {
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
