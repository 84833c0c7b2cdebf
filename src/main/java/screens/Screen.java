package screens;

/**
 * The screens a visit is counted for.
 */
public enum Screen {
    CURRENT_ORDERS,
    ORDERS_HISTORY,
    FINISH_ORDER
}
