package hi;

import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

/**
 * One row of the bundles history: a bundle and the orders made in it.
 */
public class BundleItem {
    private final OrderBundle bundle;
    private final List<SpecialTransportOrder> orders;

    public BundleItem(OrderBundle bundle, List<SpecialTransportOrder> orders) {
        this.bundle = bundle;
        this.orders = orders;
    }

    public OrderBundle getBundle() {
        return bundle;
    }

    public List<SpecialTransportOrder> getOrders() {
        return orders;
    }
}
