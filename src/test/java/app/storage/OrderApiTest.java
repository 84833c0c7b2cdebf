package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device asks the order server about the orders it knows, oldest first; an order the server
 * reports over is forgotten everywhere, with what was shown for it under each company.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderApiTest {

    @Test
    public void aFinishedOrderIsForgottenWithItsMarks() {
        OrderApi.saveOrderId(1002);
        OrderApi.saveOrderId(1001);
        OrderApi.saveActiveOrderId(1001);
        OrderApi.addHiddenOrderId("1001");
        OrderApi.markRatingShown("1001", "company-a");
        assertEquals(Arrays.asList(1001L, 1002L), OrderApi.getOrderIds());
        assertTrue(OrderApi.isRatingShown("1001", "company-a"));
        assertFalse(OrderApi.isRatingShown("1001", "company-b"));

        OrderApi.removeOrder(1001L);

        assertEquals(Arrays.asList(1002L), OrderApi.getOrderIds());
        assertTrue(OrderApi.getLiveOrderIds().isEmpty());
        assertTrue(OrderApi.getHiddenOrderIds().isEmpty());
        assertFalse(OrderApi.isRatingShown("1001", "company-a"));
        assertFalse(OrderApi.isOrderMarked("1001"));
    }
}
