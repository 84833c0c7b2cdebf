package app.api2;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/**
 * Both setters take a TaxophoneApiService; each writes only its own field.
 */
public final class ApiClientSecondInjector {
    public static void setTaxophoneApi(ApiClientSecond client, TaxophoneApiService taxophoneApi) {
        client.taxophoneApi = taxophoneApi;
    }

    public static void setTaxophoneSecondApi(ApiClientSecond client, TaxophoneApiService taxophoneSecondApi) {
        client.taxophoneSecondApi = taxophoneSecondApi;
    }
}
