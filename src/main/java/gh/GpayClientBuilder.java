package gh;

import app.payment2.PaymentSettings;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Builds the Google Pay client for the company's merchant, in Google's test environment while the
 * company's Google Pay is in test mode.
 */
public class GpayClientBuilder {
    private GpayConfig config;

    public void setConfig(GpayConfig config) {
        this.config = config;
    }

    public GpayConfig getConfig() {
        return config;
    }

    public PaymentsClient build() {
        Wallet.WalletOptions options = new Wallet.WalletOptions.Builder()
                .setEnvironment(PaymentSettings.isGpayTest() ? WalletConstants.ENVIRONMENT_TEST : WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), options);
    }
}
