package analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import app.analytics.MetricaSetup;
import app.zones.CityZone;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import logging.ErrorReporter;

import screens.Screen;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * The app's usage events, "on_"-prefixed snake-case names with a bundle of parameters, sent to
 * Metrica once the start sequence enables tracking and dropped while it is off. Session values
 * (whether the crew type changed, where the order came from) go along with every event until a
 * reset.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    private final Bundle session = new Bundle();
    private boolean trackingEnabled;
    private boolean metricaActivated;

    public static Analytics getInstance() {
        return instance;
    }

    public static Analytics instance() {
        return instance;
    }

    public void enableTracking() {
        trackingEnabled = true;
    }

    public void disableTracking() {
        trackingEnabled = false;
    }

    public void logEvent(String name, Bundle params) {
        if (!trackingEnabled) {
            return;
        }
        Map<String, Object> attributes = new HashMap<>();
        for (Bundle bundle : new Bundle[]{params, session}) {
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    attributes.put(key, bundle.get(key));
                }
            }
        }
        YandexMetrica.reportEvent(name, attributes);
        ErrorReporter.getInstance().log(Analytics.class, name);
    }

    public void logEvent(String name) {
        logEvent(name, new Bundle());
    }

    public void trackEvent(String name, Bundle params) {
        logEvent(name, params);
    }

    public void logEventWithParams(String name, Bundle params) {
        logEvent(name, params);
    }

    private void logValue(String name, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        logEvent(name, params);
    }

    public void setCrewTypeChanged(boolean changed) {
        session.putBoolean("crew_type_changed", changed);
    }

    public void setOrderSource(String source) {
        session.putString("order_source", source);
    }

    /**
     * The stars the client gave a trip go along with the events after it.
     */
    public void setRating(int rating) {
        session.putInt("rating", rating);
    }

    /**
     * The finished order's cost goes along with the events after it.
     */
    public void setOrderCost(double cost) {
        session.putDouble("order_cost", cost);
    }

    /**
     * Sends the events held so far now rather than later.
     */
    public void flush() {
        if (trackingEnabled) {
            YandexMetrica.sendEventsBuffer();
        }
    }

    /**
     * Forgets the session values, as after logout or a finished order.
     */
    public void reset() {
        session.clear();
    }

    public void resetAnalytics() {
        reset();
    }

    public void resetSession() {
        reset();
    }

    public void resetSessionCounters() {
        reset();
    }

    public void sendAppVersion() {
        logValue("on_app_version", "version", ApplicationProvider.getInstance().getVersionName());
    }

    public void sendDeviceInfo() {
        Bundle params = new Bundle();
        params.putString("model", Build.MODEL);
        params.putInt("sdk", Build.VERSION.SDK_INT);
        logEvent("on_device_info", params);
    }

    public void sendUserInfo() {
        Bundle params = new Bundle();
        params.putBoolean("authorized", AppSettings.getInstance().isAuthorized());
        logEvent("on_user_info", params);
    }

    public void sendVtmInfo() {
        logValue("on_vtm_info", "vtm", VtmGroupProvider.getInstance().getVtmKey());
    }

    /**
     * The current account's kind (personal, company, family...).
     */
    public void sendClientInfo() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        logValue("on_client_info", "client_type", client != null ? String.valueOf(client.getClientType()) : null);
    }

    /**
     * Metrica starts with the build's key at the first of the start's tracking calls; from then on
     * it follows sessions, screens, errors, events and push opens alike.
     */
    public void initSessionTracking() {
        if (!metricaActivated) {
            metricaActivated = true;
            MetricaSetup.activateMetrica();
        }
    }

    public void initScreenTracking() {
        initSessionTracking();
    }

    public void initErrorTracking() {
        initSessionTracking();
    }

    public void initEventTracking() {
        initSessionTracking();
    }

    public void initPushTracking() {
        initSessionTracking();
    }

    public void sendLocationInfo() {
        CityZone zone = VtmGroupProvider.getInstance().getCurrentZone();
        logValue("on_location_info", "city", zone != null ? zone.getZoneName() : null);
    }

    public void logRateApp(String action) {
        logValue("on_rate_app", "action", action);
    }

    public void logCardsCount(int count) {
        Bundle params = new Bundle();
        params.putInt("cards_count", count);
        logEvent("on_cards_count", params);
    }

    public void trackOrderScreen(boolean paymentOptionsEnabled) {
        Bundle params = new Bundle();
        params.putBoolean("payment_options_enabled", paymentOptionsEnabled);
        logEvent("on_order_screen", params);
    }

    public void trackStartupFinished() { logEvent("on_startup_finished"); }
    public void trackGuidesShown() { logEvent("on_guides_shown"); }
    public void logAnonymousSignIn() { logEvent("on_anonymous_sign_in"); }
    public void logFirstLaunchSignIn() { logEvent("on_first_launch_sign_in"); }
    public void logAccelerateTap() { logEvent("on_accelerate_tap"); }
    public void logAddressEdit() { logEvent("on_address_edit"); }
    public void logCompletionShown() { logEvent("on_completion_shown"); }
    public void logCrewAtPlaceTap() { logEvent("on_crew_at_place_tap"); }
    public void logCrewTypeOpened() { logEvent("on_crew_type_opened"); }
    public void logDriverBlacklisted() { logEvent("on_driver_blacklisted"); }
    public void logDriverFavorited() { logEvent("on_driver_favorited"); }
    public void logFavoriteAdded() { logEvent("on_favorite_added"); }
    public void logFramePartnerOpened() { logEvent("on_frame_partner_opened"); }
    public void logGooglePayOrder() { logEvent("on_google_pay_order"); }
    public void logOrderClosed() { logEvent("on_order_closed"); }
    public void logOrderCreated() { logEvent("on_order_created"); }
    public void logOrderDone() { logEvent("on_order_done"); }
    public void logOrderFinished() { logEvent("on_order_finished"); }
    public void logOrderTrackOpened() { logEvent("on_order_track_opened"); }
    public void logPartnerOpened() { logEvent("on_partner_opened"); }
    public void logPaymentOptionsShown() { logEvent("on_payment_options_shown"); }
    public void logPaymentStarted() { logEvent("on_payment_started"); }
    public void logPaymentSuccess() { logEvent("on_payment_success"); }
    public void logPromoOrder() { logEvent("on_promo_order"); }
    public void logSharingShown() { logEvent("on_sharing_shown"); }
    public void logTrackChanged() { logEvent("on_track_changed"); }
    public void logTrackListClosed() { logEvent("on_track_list_closed"); }
    public void logTrackMoved() { logEvent("on_track_moved"); }
    public void logTrackScreen() { logEvent("on_track_screen"); }
    public void onAccountSectionClick() { logEvent("on_account_section_click"); }
    public void onFavoritesClick() { logEvent("on_favorites_click"); }
    public void onNewsClick() { logEvent("on_news_click"); }
    public void onOrderStateChanged() { logEvent("on_order_state_changed"); }
    public void onPaymentOptionsClick() { logEvent("on_payment_options_click"); }
    public void onPreOrderTabSelected() { logEvent("on_pre_order_tab_selected"); }
    public void onRequirementsTabSelected() { logEvent("on_requirements_tab_selected"); }
    public void onSharingClick() { logEvent("on_sharing_click"); }
    public void onTariffsClick() { logEvent("on_tariffs_click"); }
    public void onTaxiCompanyClick() { logEvent("on_taxi_company_click"); }
    public void reportEditAddress() { logEvent("on_edit_address"); }
    public void reportFavorite() { logEvent("on_favorite"); }
    public void trackAddressDeleted() { logEvent("on_address_deleted"); }
    public void trackBackPressed() { logEvent("on_back_pressed"); }
    public void trackCardAdded() { logEvent("on_card_added"); }
    public void trackDefaultScreen() { logEvent("on_default_screen"); }
    public void trackOrderMenu() { logEvent("on_order_menu"); }
    public void trackPreScreenSubmit() { logEvent("on_pre_screen_submit"); }
    public void trackStopAdd() { logEvent("on_stop_add"); }

    /**
     * Counts a visit of the host's screen, under the name of its activity class like the other
     * screens' visits.
     */
    public void navigate(Context host, Screen screen, Class<?> target, Bundle params) {
        logEvent("on_screen_" + target.getSimpleName(), params);
    }

    /** The finished order's payment type goes along with the events after it. */
    public void setPaymentType(String type) {
        session.putString("payment_type", type);
    }

    /** The client put the trip's driver on the black list; it goes along with the events after it. */
    public void onAddToBlackList() {
        session.putString("crew_list_type", "black");
    }

    /** The client made the trip's driver a favourite; it goes along with the events after it. */
    public void onAddToFavourite() {
        session.putString("crew_list_type", "favourite");
    }

    public void logFooterButtonClick() {
        logEvent("on_footer_button_click", new Bundle());
    }
}
