/*
 * Checks whether a bundle in the saved bundle-to-orders map still holds some other live order.
 * Both ids arrive as strings and are parsed to longs. The bundle is found by scanning the map's
 * keys by id, and its order list is then searched. Null or empty input, an absent map, bundle or
 * list, and unparsable numbers all give false.
 */
package app.orders;

import android.text.TextUtils;

import preferences.AppPreferences;

import logging.ErrorReporter;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

public class OrderChecker {
    /**
     * Returns true only when some order in the bundle is non-null, not finished and has an id
     * other than orderId.
     */
    public static boolean checkOrderBundle(String bundleId, String orderId) {
        if (!TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(orderId))
            try {
                long bundleIdLong = Long.parseLong(bundleId);
                long orderIdLong = Long.parseLong(orderId);
                ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> map = AppPreferences.getInstance().getOrdersByBundle();
                if (map != null) {
                    OrderBundle key = null;
                    // The key is found by id rather than by map lookup, so only the first key with
                    // a matching getId counts.
                    Set<OrderBundle> bundles = ((AbstractMap<OrderBundle, List<SpecialTransportOrder>>) map).keySet();
                    Iterator<OrderBundle> bundleIterator = bundles.iterator();

                    while (bundleIterator.hasNext()) {
                        OrderBundle bundle = bundleIterator.next();
                        if (bundle != null && bundle.getId() == bundleIdLong) {
                            key = bundle;
                            break;
                        }
                    }

                    if (key != null) {
                        List<SpecialTransportOrder> orders = map.get(key);
                        if (orders != null) {
                            Iterator<SpecialTransportOrder> orderIterator = orders.iterator();

                            SpecialTransportOrder order;
                            // Skips null orders, the given order itself and finished ones. With
                            // orders 5 (finished) and 7 (active), orderId 7 skips both and returns
                            // false, while orderId 9 stops at 7 and returns true.
                            do {
                                if (!orderIterator.hasNext()) {
                                    return false;
                                }

                                order = orderIterator.next();
                            } while (order == null || order.getId() == orderIdLong || order.isFinished());

                            return true;
                        }
                    }

                    return false;
                }
            } catch (NumberFormatException e) {
                // A non-numeric id is logged and falls through to false instead of propagating.
                ErrorReporter.getInstance().logException(e);
            }

        return false;
    }
}
