/*
 * Runs the order flow for a signed-in session on a local test server whose order state moves on by
 * a fixed step. The tests create an order from two addresses, follow its state, save recent
 * addresses and try a card payment. Before each test the RxJava hooks are reset, City Taxi is
 * picked as on a first start, and Rx work is moved to the calling thread. After each test the
 * hooks are reset again and the server stops.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import address.AddressManager;
import address.history.HistoryAddress;

import app.address3.AddressBeforeCreating;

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


import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import testing.Sessions;


@RunWith(RobolectricTestRunner.class)
public class OrderCoreTest {
    /**
     * One minute in milliseconds. The server starts with this step and is advanced by it, so in
     * the first test one advance takes the order from new to crew_assigned.
     */
    private static final long STEP = 60_000L;

    private Server server;

    @Before
    public void start() throws Exception {
        server = Sessions.startSignedIn("+79005556677", STEP);
        // The user's first start in Moscow picked City Taxi, the company the orders go to.
        Sessions.rxReset();
        StartSequenceTest.pickCityTaxi(55.75, 37.61);
        Sessions.rxInCallingThread();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void aCreatedOrderComesBackWithItsIdAndItsStateMovesOn() {
        // The manager's create, as the main screen's order button calls it, of an order from Tverskaya to Arbat.
        OrderManager manager = OrderManager.getInstance();
        manager.setAddress(0, new AddressBeforeCreating(Sessions.address("Tverskaya 1", 55.757, 37.613)));
        manager.setAddress(1, new AddressBeforeCreating(Sessions.address("Arbat 10", 55.751, 37.596)));
        manager.generateOrderToken();
        OrderForCreatingResponse created = manager.createOrder().blockingGet();
        // The manager's current order, read below, is filled by loading orders after the create.
        manager.loadOrders().blockingAwait();
        assertTrue(created.isSuccess());
        assertNotNull(created.getOrderId());

        Order order = manager.getCurrentOrder();
        // The response's id is a boxed Long and is unboxed to compare with the order's primitive
        // id.
        assertEquals(created.getOrderId().longValue(), order.getOrderId());
        assertEquals("new", order.getState());

        // Advancing the server clock and then reloading shows the state the server moved the order
        // to.
        server.advance(STEP);
        manager.loadOrders().blockingAwait();
        assertEquals("crew_assigned", manager.getCurrentOrder().getState());

        // The order's addresses are the user's recent ones now.
        assertEquals(1, recentTitled("Arbat 10").size());
    }

    /**
     * Reads the recent addresses on a new thread and blocks until they arrive. It then keeps only
     * those whose title equals the given one, so an address with a null title is skipped.
     */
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

        // Saving the same title and point again must not add a second entry. The visit count is
        // still expected to be 1, and the latitude must match within 1e-9.
        AddressManager.saveRecentAddress(Sessions.address("Lubyanka 2", 55.760, 37.626)).blockingAwait();
        List<HistoryAddress> recent = recentTitled("Lubyanka 2");
        assertEquals(1, recent.size());
        assertEquals(1, recent.get(0).getVisits());
        assertEquals(55.760, recent.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void aCardPaymentOfTheOrderIsAnsweredNotPaid() throws Exception {
        Sessions.runningOrder(server, "+79005556677");

        // Pays 300 with card-1 against the running order. The reply is not a success, and the
        // status check for its payment id also comes back false.
        TransactionInfo payment = PaymentRemoteSource.payBonus("card-1", 300);
        assertFalse(payment.isSuccess());
        assertFalse(PaymentManager.getInstance().checkCardStatusForOrder(new CardStatusRequest(payment.getPaymentId())).blockingGet());
    }
}
