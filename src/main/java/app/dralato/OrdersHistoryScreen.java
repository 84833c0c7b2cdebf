package app.dralato;

/**
 * Screens of the orders history flow. The current screen is read and set through
 * OrdersHistoryView.getScreen and setScreen.
 */
public enum OrdersHistoryScreen {
    ORDERS_LIST,
    ORDER_DETAIL,

    /**
     * Экран трека заказа.
     */
    ORDER_TRACK,

    /**
     * Экран чата.
     */
    ORDER_CHAT,

    /**
     * Экран с картой чата.
     */
    ORDER_CHAT_MAP,

    /**
     * Форма отзыва по заказу.
     */
    ORDER_FEEDBACK,

    /**
     * Форма комментария к заказу.
     */
    ORDER_COMMENT,
}
