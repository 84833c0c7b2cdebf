package screens;

/**
 * Where the payment options list is shown: the main menu, the finish-order screen or the edit of
 * a created order.
 */
public enum PaymentOptionsScreen {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN,
    ORDER_EDIT
}
