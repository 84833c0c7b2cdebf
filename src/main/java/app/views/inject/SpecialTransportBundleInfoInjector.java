package app.views.inject;

import app.address.AddressRepository;

import ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2;

import time.TimeProvider;

/**
 * Each method assigns one SpecialTransportBundleInfoView2 field directly; calling it again replaces
 * the earlier value.
 */
public final class SpecialTransportBundleInfoInjector {

    public static void injectTimeProvider(SpecialTransportBundleInfoView2 instance, TimeProvider timeProvider) {
        instance.timeProvider = timeProvider;
    }

    public static void injectAddressRepository(SpecialTransportBundleInfoView2 instance, AddressRepository addressRepository) {
        instance.addressRepository = addressRepository;
    }
}
