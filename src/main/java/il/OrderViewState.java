package il;

/**
 * What the order screen's content is doing: offering the free crews to choose, searching a car for
 * the order itself, or following the order with its crew.
 */
public enum OrderViewState {
    SELECTING_AVAILABLE_CREW,
    ORDER_AUTO_SEARCH,
    UPDATING_CREATED_ORDER_STATE
}
