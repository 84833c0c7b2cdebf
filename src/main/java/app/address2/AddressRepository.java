/*
 * Caches, in one process-wide instance, a city address list and the last price fetched from
 * AddressApi, and forwards availability checks to its own RemoteApi. Both caches are written only
 * by storeLastValue and storeAddresses, which requestPrice and loadAddresses pass into the chains
 * they return instead of calling directly.
 */
package app.address2;

import java.util.List;

import app.city.CityInfo;

import app.order.OrderManager;

import app.order2.Order;

import vtm.VtmGroupProvider;

import p8.b_2;
import p8.t_2;

import app.api.AddressApi;
import app.api.RemoteApi;

import settings.AppSettings;

public class AddressRepository
{
    private static AddressRepository instance;
    private final RemoteApi api;
    /**
     * -1 means no price stored yet; getLastValue reports it as 0.
     */
    private double lastValue = -1;
    private List<CityInfo> addresses;

    private AddressRepository() {
        this.api = new RemoteApi();
    }

    /**
     * The inner null check, under the lock, keeps two threads that both passed the outer check
     * from creating two instances.
     */
    public static AddressRepository getInstance() {
        if (instance == null) {
            synchronized (AddressRepository.class) {
                if (instance == null) {
                    instance = new AddressRepository();
                }
            }
        }

        return instance;
    }

    public void clearInstance() {
        instance = null;
    }

    public double getLastValue() {
        return Math.max(lastValue, 0);
    }

    public List<CityInfo> getAddresses() {
        return addresses;
    }

    public boolean isAvailable() {
        return api.isAvailable();
    }

    /**
     * With no current order, returns false without querying the API; otherwise a preorder also
     * needs isPreorderDue to be true.
     */
    public boolean isOrderActive() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) return false;

        boolean available = api.isAvailableForOrder();
        return (available && !order.isPreorder())
                || (available && order.isPreorder() && order.isPreorderDue());
    }

    public t_2<Double> requestPrice(long orderId) {
        String token = AppSettings.getInstance().getToken();
        String orderAlias = String.valueOf(orderId);
        String vtmName = VtmGroupProvider.getInstance().getVtmName();

        return t_2.o(() -> fetchPrice(token, orderAlias, vtmName))
                .r(this::storeLastValue);
    }

    public b_2 loadAddresses() {
        // A non-empty cache skips the fetch; null or an empty list fetches again.
        if (addresses != null && !addresses.isEmpty()) {
            return b_2.h();
        }

        String token = AppSettings.getInstance().getToken();

        return t_2.o(() -> fetchAddresses(token))
                .r(this::storeAddresses)
                .p();
    }
    private static Double fetchPrice(String token, String orderAlias, String vtmName) throws Exception {
        return AddressApi.getPrice(token, orderAlias, vtmName);
    }

    private Double storeLastValue(Double price) throws Exception {
        // Negative prices are stored as 0 but returned unchanged, e.g. -5 stores 0 and returns -5.
        lastValue = Math.max(price, 0);
        return price;
    }

    private static List fetchAddresses(String token) throws Exception {
        return AddressApi.getAddresses(token);
    }

    private List storeAddresses(List list) throws Exception {
        addresses = list;
        return list;
    }
}
