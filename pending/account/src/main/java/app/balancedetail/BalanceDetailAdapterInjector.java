package app.balancedetail;

import android.content.Context;

import app.address.AddressRepository;
import app.payment.PaymentManager;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

/**
 * Each setter writes one of BalanceDetailAdapter's injected members.
 */
public final class BalanceDetailAdapterInjector {
    private BalanceDetailAdapterInjector() {
    }

    public static void setAddressRepository(BalanceDetailAdapter adapter, AddressRepository addressRepository) {
        adapter.localeProvider = addressRepository;
    }

    public static void setErrorReporter(BalanceDetailAdapter adapter, ErrorReporter errorReporter) {
        adapter.loggingProvider = errorReporter;
    }

    public static void setPaymentManager(BalanceDetailAdapter adapter, PaymentManager paymentManager) {
        adapter.paymentProvider = paymentManager;
    }

    public static void setContext(BalanceDetailAdapter adapter, Context context) {
        adapter.context = context;
    }
}
