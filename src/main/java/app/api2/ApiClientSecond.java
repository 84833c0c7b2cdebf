// Stands in for the second order-server client the application graph injects; nothing in the app creates it, so it holds only the two services the graph sets.
package app.api2;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

public class ApiClientSecond {
    TaxophoneApiService taxophoneApi;
    TaxophoneApiService taxophoneSecondApi;
}
