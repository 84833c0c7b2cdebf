package storage;

import clientinfo.ClientInfoProvider;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * The current client's account balance, which a cashless payment may take from.
 */
public class PaymentBalance {

    /** 0 without a current client. */
    public static double getBalance() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null ? client.getBalance() : 0;
    }
}
