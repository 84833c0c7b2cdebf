package currentorders;

import java.util.List;

import app.order2.Order;

import ij.TabType;

import callbacks.Callback1;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The current orders screen's list: the orders or the bundles, a tap giving the row's position.
 */
public interface CurrentOrdersViewContract {

    /**
     * Sets the top bar's title for what the screen lists and its back button.
     */
    void initialize(TopBarView topBarView, BackCallback backCallback, TabType displayType);

    void showOrders(List<Order> orders, Callback1<? super Integer, Unit> onSelected);

    void showBundles(List<OrderBundle> bundles, Callback1<? super Integer, Unit> onSelected);
}
