/*
 * Reads from AppConfig how many orders to show and whether order ids are shown, inverting the
 * hide_order_id flag.
 */
package app.history;

import config.AppConfig;

public class OrderPreferences {

    public int getOrdersCount() {
        return AppConfig.getInstance().getInt("orders_count");
    }

    public boolean isOrderIdVisible() {
        return !AppConfig.getInstance().getBoolean("hide_order_id");
    }
}
