/*
 * Checks PromoManager against the server. A code the server knows sets the promo price ahead of
 * the pre-order price once it is checked. A code the server does not know makes the check fail,
 * and the code is still found afterwards with type promo.
 */
package promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.signIn(server, "+79001112233");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aCheckedPromoCodesPriceGoesBeforeThePreOrderPrice() {
        PromoManager promo = PromoManager.getInstance();
        // The code is set in lower case, and later it is found as FIX199.
        promo.setPromoCode("fix199");
        assertFalse(promo.isPreOrderPriceOverridden());

        // The override is false before the check, so the check is what turns it on.
        promo.checkCode(promo.findPromoCode(promo.getCurrentPromoCodeId())).blockingGet();

        assertTrue(promo.isPromoCodeApplied());
        assertEquals("199", promo.findPromoCode("FIX199").getPrice());
        assertTrue(promo.isPreOrderPriceOverridden());
    }

    @Test
    public void aCodeTheServerDoesNotKnowIsRefused() {
        PromoManager promo = PromoManager.getInstance();
        promo.setPromoCode("NOSUCH");
        try {
            // blockingGet rethrows the failed check as a RuntimeException, and the catch below
            // expects it.
            promo.checkCode(promo.findPromoCode("NOSUCH")).blockingGet();
            fail("an unknown code was taken");
        } catch (RuntimeException refused) {
            assertEquals("promo", promo.findPromoCode("NOSUCH").getType());
        }
    }
}
