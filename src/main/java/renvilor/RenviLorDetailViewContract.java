/*
 * Operations a presenter uses to drive the bundle detail screen: showing or hiding a bundle,
 * listing its orders, setting button and payment visibility, asking for confirmation, and storing
 * the display mode. User actions return through the callbacks passed in, such as back, order
 * selection, sender detail and confirmation.
 */
package renvilor;

import callbacks.Callback0;
import callbacks.Callback1;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import mvp.BackCallback;

import hi.BundleItem;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView;

public interface RenviLorDetailViewContract {

    void hideBundleDetail();

    void setPaymentsVisible(boolean visible);

    /**
     * Receives the selected bundle with its orders, the configurations to display and a map from
     * bundles to their orders, plus callbacks for going back and for opening sender details by a
     * Long id.
     */
    void showBundleOrders(BundleItem bundle, List<? extends SpecialTransportOrder> orders, Callback0<Unit> backCallback, SpecialTransportConfig orderAllInfo, List<? extends SpecialTransportConfig> displayedConfigList, ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> mapOrdersBundles, Callback1<? super Long, Unit> showSenderDetailCallback);

    void setButtonsState(boolean showTrack, boolean isGetBonusVisible);

    void showBundle(BackCallback fjCallback);

    void showEmptyBundle();

    void showOrderList(List<? extends BundleItem> list, Callback1<? super Integer, Unit> onOrderSelected, Callback0<Unit> onBack);

    void showConfirmDialog(String title, String msg, Callback0<Unit> okListener);

    /**
     * Paired with getAnimationState, which reports the display mode stored here.
     */
    void setAnimationState(RenviLorDetailView.DisplayMode displayMode);

    RenviLorDetailView.DisplayMode getAnimationState();
}
