package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import address.AddressManager;
import address.history.HistoryAddress;

import app.order2.Order;
import app.payment.PaymentManager;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payment.PaymentRemoteSource;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardStatusRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.TransactionInfo;


import server.Server;

import testing.Sessions;


@RunWith(RobolectricTestRunner.class)
public class OrderCoreTest {
    private static final long STEP = 60_000L;

    private Server server;

    @Before
    public void start() throws Exception {
        server = Sessions.startSignedIn("+79005556677", STEP);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void aCreatedOrderComesBackWithItsIdAndItsStateMovesOn() {
        OrderForCreatingResponse created = Sessions.createOrder();
        assertTrue(created.isSuccess());
        assertNotNull(created.getOrderId());

        OrderManager manager = OrderManager.getInstance();
        Order order = manager.getCurrentOrder();
        assertEquals(created.getOrderId().longValue(), order.getOrderId());
        assertEquals("new", order.getState());

        server.advance(STEP);
        manager.loadOrders().blockingAwait();
        assertEquals("crew_assigned", manager.getCurrentOrder().getState());

        // The order's addresses are the user's recent ones now.
        assertEquals(1, recentTitled("Arbat 10").size());
    }

    private static List<HistoryAddress> recentTitled(String title) {
        // Room reads off the main thread only.
        List<HistoryAddress> recent = Single.fromCallable(AddressManager::getRecentAddresses)
                .subscribeOn(Schedulers.newThread()).blockingGet();
        List<HistoryAddress> titled = new ArrayList<>();
        for (HistoryAddress address : recent) {
            if (title.equals(address.getTitle())) {
                titled.add(address);
            }
        }
        return titled;
    }

    @Test
    public void aUsedAddressComesBackInTheRecentListOnce() {
        AddressManager.saveRecentAddress(Sessions.address("Lubyanka 2", 55.760, 37.626)).blockingAwait();
        assertEquals(1, recentTitled("Lubyanka 2").size());

        AddressManager.saveRecentAddress(Sessions.address("Lubyanka 2", 55.760, 37.626)).blockingAwait();
        List<HistoryAddress> recent = recentTitled("Lubyanka 2");
        assertEquals(1, recent.size());
        assertEquals(1, recent.get(0).getVisits());
        assertEquals(55.760, recent.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void aCardPaymentOfTheOrderIsAnsweredNotPaid() throws Exception {
        Sessions.createOrder();

        TransactionInfo payment = PaymentRemoteSource.payBonus("card-1", 300);
        assertFalse(payment.isSuccess());
        assertFalse(PaymentManager.getInstance().checkCardStatusForOrder(new CardStatusRequest(payment.getPaymentId())).blockingGet());
    }
}
