package ru.zenrenix.taxophone.provider.special_transport_provider.models;

/**
 * What a new bundle of special-transport orders is sent with.
 */
public class CreateOrderBundleRequest {
    /**
     * Sent as a requirement's value to clear it.
     */
    public static final String NULL_VALUE = "null";
}
