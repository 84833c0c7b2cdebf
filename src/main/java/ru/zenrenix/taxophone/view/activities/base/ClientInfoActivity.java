/*
 * Base activity with two lookups used around the splash flow. hasActiveOrder matches an id string
 * against the order list held by OrderManager. restoreClientFromPush reads a client id from
 * PushHelper's payload and makes the matching ClientInfoProvider client current. Both methods read
 * shared singletons, return quietly on bad input and report number format errors to ErrorReporter.
 */
package ru.zenrenix.taxophone.view.activities.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import clientinfo.ClientInfoProvider;

import push.PushHelper;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.order.OrderManager;

import logging.ErrorReporter;

import splash.BaseSplashActivity;

import app.order2.Order;

public abstract class ClientInfoActivity extends BaseSplashActivity {

    /**
     * Проверяет наличие заказа среди заказов с заданным состоянием.
     *
     * @param id идентификатор заказа.
     * @return true - найден такой заказ, false - не найден
     */
    protected boolean hasActiveOrder(String id) {
        if (id != null && !id.isEmpty()) {
            // Stays -1 when parsing fails, so the negative check below returns false. For example,
            // "abc" is reported and gives false, and "-5" parses but also gives false.
            long loclOrderId = -1L;

            try {
                loclOrderId = Long.parseLong(id);
            } catch (NumberFormatException ex) {
                ErrorReporter.getInstance().report(ex);
            }

            if (loclOrderId < 0L) return false;

            List<Order> orders = OrderManager.getInstance().getOrdersList();

            List<Order> activeOrders = new ArrayList<>();

            // Keeps only orders with a positive id and a non-empty state. An order whose id
            // matches but whose state is null or empty never counts as active.
            for (Order order : orders) {
                if (order != null
                        && order.getOrderId() > 0L
                        && order.getState() != null
                        && !order.getState().isEmpty())
                    activeOrders.add(order);
            }

            for (Order order : activeOrders) {
                if (order != null && order.getOrderId() == loclOrderId)
                    return true;
            }
        }
        return false;
    }

    /**
     * Если приложение открыто из push-уведомления, находим клиента из данных уведомления в списке
     * собственных и делаем его текущим.
     */
    protected void restoreClientFromPush() {
        if (PushHelper.getInstance().hasPushData()) {
            Map payload = PushHelper.getInstance().getPushData();
            if (payload == null) {
                return;
            }
            // The cast assumes the payload stores client_id as a String.
            String clientIdString = (String) payload.get("client_id");
            if (clientIdString == null || clientIdString.isEmpty()) {
                return;
            }
            int clientId;
            try {
                clientId = Integer.parseInt(clientIdString);
            } catch (NumberFormatException e) {
                ErrorReporter.getInstance().report(e);
                return;
            }
            // Zero and negative ids are ignored, so a client_id of "0" leaves the current client
            // unchanged, while "17" looks up client 17.
            if (clientId <= 0) {
                return;
            }
            ClientInfo clientInfo = ClientInfoProvider.getInstance().findClient(clientId);
            // When no client matches, the current client stays as it was.
            if (clientInfo != null) {
                ClientInfoProvider.getInstance().setCurrentClient(clientInfo);
            }
        }
    }
}
