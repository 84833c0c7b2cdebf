/*
 * Static setters that inject six dependencies into a FavoriteAddressesPresenter's fields. Each
 * setter's name differs from the field it writes: for example, setNavigator stores Analytics in
 * analyticsProvider and setLocationProvider stores ServiceState in geocodingProvider, so go by the
 * target field rather than the method name.
 */
package addresses;

import preferences.AppPreferences;

import logging.ErrorReporter;

import analytics.Analytics;

import app.service.ServiceState;

import app.order.OrderManager;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public final class FavoriteFieldBinder {

  public static void setNavigator(FavoriteAddressesPresenter presenter, Analytics field) {
    presenter.analyticsProvider = field;
  }

  public static void setLocationProvider(FavoriteAddressesPresenter presenter, ServiceState field) {
    presenter.geocodingProvider = field;
  }

  public static void setLogger(FavoriteAddressesPresenter presenter, ErrorReporter field) {
    presenter.loggingProvider = field;
  }

  public static void setSession(FavoriteAddressesPresenter presenter, OrderManager field) {
    presenter.orderProvider = field;
  }

  public static void setSavedAddressesProvider(FavoriteAddressesPresenter presenter,
      SavedAddressesProvider field) {
    presenter.savedAddressProvider = field;
  }

  public static void setSettings(FavoriteAddressesPresenter presenter, AppPreferences field) {
    // AppPreferences ends up in the field named specialTransportProvider.
    presenter.specialTransportProvider = field;
  }
}
