/*
 * Runs sign-in and account flows against a local test server. These include requesting an SMS code
 * and confirming it with the code the server holds for the phone. They also cover the refusals for
 * a wrong code, a repeated request and deletion with an order on the way, plus loading the
 * client's own and family accounts. The client info provider singleton is cleared before each test
 * so loaded clients do not carry over. Blocking calls surface refusals as RuntimeExceptions, and
 * some tests check their AuthException cause.
 */
package clientinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import api.ApiClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthException;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import server.Server;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Written with spaces, brackets and dashes. The signed-in phone comes back as +79001234567,
     * and the client's phone as 79001234567 without the plus.
     */
    private static final String PHONE = "+7 (900) 123-45-67";

    private Server server;

    @Before
    public void start() throws IOException {
        server = Server.start(0);
        ClientInfoProvider.getInstance().clearClientInfo();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theSmsCodeTheServerSentSignsIn() {
        AppSettings settings = AppSettings.getInstance();
        assertEquals(4, (int) settings.requestCode(PHONE).blockingGet());

        // The code is read from the server's accounts, the same one it would have sent by SMS.
        settings.confirmCode(PHONE, server.accounts.smsCode(PHONE)).blockingGet();

        assertTrue(settings.isAuthorized());
        assertEquals("+79001234567", settings.getPhone());
    }

    @Test
    public void aWrongCodeIsRefused() {
        AppSettings settings = AppSettings.getInstance();
        settings.requestCode(PHONE).blockingGet();
        // Picks whichever of 0000 and 1111 differs from the real code, so the wrong code can never
        // match by chance.
        String wrong = server.accounts.smsCode(PHONE).equals("0000") ? "1111" : "0000";
        try {
            settings.confirmCode(PHONE, wrong).blockingGet();
            fail("a wrong code signed in");
        } catch (RuntimeException refused) {
            assertFalse(settings.isAuthorized());
        }
    }

    @Test
    public void aSecondCodeWithinAMinuteIsRefusedAsTooFrequent() {
        AppSettings.getInstance().requestCode(PHONE).blockingGet();
        try {
            AppSettings.getInstance().requestCode(PHONE).blockingGet();
            fail("a second code was sent at once");
        } catch (RuntimeException refused) {
            // blockingGet wraps the refusal, so the test checks the cause of the RuntimeException
            // rather than the exception itself.
            assertTrue(refused.getCause() instanceof AuthException.TooFrequent);
        }
    }

    @Test
    public void theClientsAccountsAreLoadedAndKept() {
        AppSettings.getInstance().requestCode(PHONE).blockingGet();
        AppSettings.getInstance().confirmCode(PHONE, server.accounts.smsCode(PHONE)).blockingGet();
        ClientInfoProvider provider = ClientInfoProvider.getInstance();

        provider.loadClients().blockingGet();
        // The server is stopped before the reads, so every value below must come from what the
        // provider kept.
        server.stop();

        ClientInfo own = provider.getClientInfo();
        assertEquals(1, provider.getClients().size());
        assertTrue(own.isIndividual());
        assertEquals("79001234567", own.getPhone());
        assertEquals(own, provider.getClientById(own.getId()));
    }

    @Test
    public void anAccountWithAnOrderOnTheWayIsNotDeleted() throws IOException {
        AppSettings settings = AppSettings.getInstance();
        settings.requestCode(PHONE).blockingGet();
        // confirmCode yields the session token, which is used here to create an order directly
        // through the API client.
        String token = settings.confirmCode(PHONE, server.accounts.smsCode(PHONE)).blockingGet();
        JsonArray route = new JsonArray();
        // Two route points at latitudes 55.75 and 55.76 on the same longitude.
        for (double lat : new double[]{55.75, 55.76}) {
            JsonObject point = new JsonObject();
            point.addProperty("lat", lat);
            point.addProperty("lon", 37.61);
            route.add(point);
        }
        JsonObject order = new JsonObject();
        order.add("addresses", route);
        ApiClient.dataOf(ApiClient.getApi().createOrderRequest(token, "g1", order));

        try {
            // In aDeletedAccountsSessionEnds this call returns true and loading clients fails
            // afterwards. Here it must be refused with ActiveOrder instead.
            settings.observeUser().blockingGet();
            fail("deleted with an order on the way");
        } catch (RuntimeException refused) {
            assertTrue(refused.getCause() instanceof AuthException.ActiveOrder);
        }
    }

    @Test
    public void aDeletedAccountsSessionEnds() {
        AppSettings settings = AppSettings.getInstance();
        settings.requestCode(PHONE).blockingGet();
        settings.confirmCode(PHONE, server.accounts.smsCode(PHONE)).blockingGet();

        assertTrue(settings.observeUser().blockingGet());

        try {
            ClientInfoProvider.getInstance().loadClients().blockingGet();
            fail("the deleted account's session still works");
        } catch (RuntimeException refused) {
            // A failed load leaves the provider with no clients.
            assertTrue(ClientInfoProvider.getInstance().getClients().isEmpty());
        }
    }

    /**
     * Requests a code for the phone and confirms it with the code the server holds for that phone.
     */
    private void signIn(String phone) {
        AppSettings.getInstance().requestCode(phone).blockingGet();
        AppSettings.getInstance().confirmCode(phone, server.accounts.smsCode(phone)).blockingGet();
    }

    @Test
    public void aFamilyMemberOrdersOnTheFamilyAccountWithWhatTheOwnerAllows() {
        String member = "+79005556677";
        signIn(PHONE);
        ClientInfoProvider provider = ClientInfoProvider.getInstance();
        String owner = provider.loadClients().blockingGet().get(0).getClientId();
        // The owner's client id, taken from the first loaded client, names the account that member
        // Anna is added to.
        provider.saveEmployee(ChangeEmployeeRequest.getForEmployeeCreate(owner, "Anna", member)).blockingGet();
        // The flags are positional. The assertions below expect cash to be off and card to be on
        // for the family account.
        provider.changeFamilyAccount(new ChangeFamilyAccountRequest(owner, false, false, true, true, false, null, false)).blockingGet();
        assertEquals("Anna", provider.loadClients().blockingGet().get(0).getEmployees().get(0).getName());

        // Clearing the provider before the member signs in keeps the owner's loaded clients out of
        // the member's list.
        provider.clearClientInfo();
        signIn(member);
        provider.loadClients().blockingGet();

        // The owner's client id is a string, so it is parsed to the int that getClientById takes.
        ClientInfo family = provider.getClientById(Integer.parseInt(owner));
        // The member sees two clients, one of them the owner's family account.
        assertEquals(2, provider.getClients().size());
        assertTrue(family.isFamily());
        assertFalse(family.isCashAllowed());
        assertTrue(family.isCardAllowed());
    }
}
