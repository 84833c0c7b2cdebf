/*
 * Reports user actions and errors to AppMetrica through YandexMetrica and mirrors each reported
 * name into ErrorReporter's log. Every public method fixes an event name and, where the event has
 * parameters, fills a fresh HashMap, then hands off to sendEvent, sendEventWithParams or
 * reportErrorEvent. Those three send nothing while Settings is disabled;
 * MetricaSetup.activateMetrica turns it on after activating the SDK. Shared parameters kept in
 * Settings go with every normal event, either as the whole map for parameterless events or merged
 * into the event's own map, where they replace keys of the same name.
 */
package app.analytics;

import android.text.TextUtils;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import app.order.OrderManager;

import settings.AppSettings;

import app.metrica.Settings;

import logging.ErrorReporter;

public class AnalyticsEvents
{
    /**
     * Parameterless events differ only in the literal passed; changing a literal changes the name
     * that reaches AppMetrica and the log.
     */
    public static void reportAcceleratedOrderClicked() {
        sendEvent("Accelerate_Order_Clicked");
    }

    public static void reportAddDriverToBlackList() {
        sendEvent("Add_Driver_To_Black_List");
    }

    public static void reportAddDriverToFavoriteList() {
        sendEvent("Add_Driver_To_Favorite_List");
    }

    public static void reportAddFavoriteAddress() {
        sendEvent("Add_Favorite_Address");
    }

    public static void reportAddStopClicked() {
        sendEvent("Add_Stop_Clicked");
    }

    public static void reportAddressSearchMapOpen() {
        sendEvent("AddressSearch_Map_Open");
    }

    public static void reportArrivalMarkerClicked() {
        sendEvent("Arrival_Marker_Clicked");
    }

    public static void reportStopMarkerClicked() {
        sendEvent("Stop_Marker_Clicked");
    }

    public static void reportStopScreenAddAddressClicked() {
        sendEvent("Stop_Screen_Add_Address_Clicked");
    }

    public static void reportStopScreenEntered() {
        sendEvent("Stop_Screen_Entered");
    }

    public static void reportStopScreenDoneClicked() {
        sendEvent("Stop_Screen_Done_Btn_Clicked");
    }

    public static void reportStopScreenRemoveClicked() {
        sendEvent("Stop_Screen_Remove_Btn_Clicked");
    }

    public static void reportStopScreenAddressMoved() {
        sendEvent("Stop_Screen_Address_Moved");
    }

    public static void reportClientIsComingClicked() {
        sendEvent("Client_Is_Coming_Clicked");
    }

    public static void reportCrewAutoselect() {
        sendEvent("CrewSelection_Crew_Autoselect");
    }

    public static void reportCrewGroupOpened() {
        sendEvent("Crew_group_opened");
    }

    public static void reportCrewSelect() {
        sendEvent("CrewSelection_Crew_Select");
    }

    public static void reportCrewSelectInList() {
        sendEvent("CrewSelection_Crew_Select_InList");
    }

    public static void reportDeleteStopClicked() {
        sendEvent("Delete_Stop_Clicked");
    }

    public static void reportDepartureMarkerClicked() {
        sendEvent("Departure_Marker_Clicked");
    }

    public static void reportDiscountShow() {
        sendEvent("Discount_Show");
    }

    /**
     * Goes through reportErrorEvent, so AppMetrica gets the throwable while ErrorReporter logs
     * only the fixed text App_Error, not the exception.
     */
    public static void reportAppError(Throwable throwable) {
        reportErrorEvent("App_Error", throwable);
    }

    public static void reportFavoriteAddressClicked() {
        sendEvent("Favorite_Address_Clicked");
    }

    public static void reportMenuAboutCompanyOpen() {
        sendEvent("Menu_AboutCompany_Open");
    }

    public static void reportMenuBalanceInfoOpen() {
        sendEvent("Menu_BalanceInfo_Open");
    }

    public static void reportMenuCityVtmSelectionOpen() {
        sendEvent("Menu_CityVTMSelection_Open");
    }

    public static void reportMenuFavoriteOpen() {
        sendEvent("Menu_Favorite_Open");
    }

    public static void reportMenuGuideOpen() {
        sendEvent("Menu_Guide_Open");
    }

    public static void reportMenuHistoryOpen() {
        sendEvent("Menu_History_Open");
    }

    public static void reportMenuLanguageSelectionOpen() {
        sendEvent("Menu_LanguageSelection_Open");
    }

    public static void reportMenuNewsOpen() {
        sendEvent("Menu_News_Open");
    }

    public static void reportMenuReferralCodeOpen() {
        sendEvent("Menu_My_Referral_Code_Open");
    }

    public static void reportMenuTariffsOpen() {
        sendEvent("Menu_Tariffs_Open");
    }

    public static void reportOrderAborted() {
        sendEvent("OrderProcessing_Order_Aborted");
    }

    /**
     * HashMap accepts null values, so a null orderState is put into the map as null rather than
     * failing here.
     */
    public static void reportOrderCanceled(String orderState) {
        Map<String, Object> params = new HashMap<>();
        params.put("order_state", orderState);

        sendEventWithParams("OrderProcessing_Order_Canceled", params);
    }

    /**
     * The promo and referral flags are tested only against 0, so any non-zero value counts as
     * used. Their keys are added in pairs: promo_code_used 0 with a value drops both promo keys,
     * while 1 with a value sends both.
     */
    public static void reportOrderCreate(int is_time_now,
                                         int addresses_count,
                                         int requirements_count,
                                         int is_crew_group_set,
                                         int is_comment_set,
                                         int promo_code_used,
                                         String promo_code_value,
                                         int referral_code_used,
                                         String referral_code_value) {
        Map<String, Object> params = new HashMap<>();
        params.put("is_time_now", is_time_now);
        params.put("addresses_count", addresses_count);
        params.put("requirements_count", requirements_count);
        params.put("is_crew_group_set", is_crew_group_set);
        params.put("is_comment_set", is_comment_set);
        if (promo_code_used != 0) {
            params.put("promo_code_used", promo_code_used);
            params.put("promo_code_value", promo_code_value);
        }
        if (referral_code_used != 0) {
            params.put("referral_code_used", referral_code_used);
            params.put("referral_code_value", referral_code_value);
        }
        // Computed from the current OrderManager and AppSettings phones at send time, not passed
        // in by the caller.
        params.put("friend_number_used", friendNumberUsed());

        sendEventWithParams("Order_Create", params);
    }

    public static void reportOrderDetailsRequirementsChanged() {
        sendEvent("OrderDetails_Requirements_Changed");
    }

    /**
     * Same shape as reportOrderCanceled but a different event name, so state changes and
     * cancellations stay separate in reports.
     */
    public static void reportOrderStateChanged(String orderState) {
        Map<String, Object> params = new HashMap<>();
        params.put("order_state", orderState);

        sendEventWithParams("OrderProcessing_State_Changed", params);
    }

    public static void reportOrderStopsChanged() {
        sendEvent("OrderDetails_Stops_Changed");
    }

    public static void reportOrderTimeChanged() {
        sendEvent("OrderDetails_Time_Changed");
    }

    public static void reportOrderRouteClicked() {
        sendEvent("Order_Route_Clicked");
    }

    /**
     * All eleven keys are always put, null strings included; the key VTM is upper-case unlike the
     * rest. If Settings' shared map holds a key such as city or VTM, the merge in
     * sendEventWithParams replaces the value given here.
     */
    public static void reportOrderStarred(String vtm,
                                          double bank_card_sum,
                                          double bonus_sum,
                                          double cash_sum,
                                          boolean cashless,
                                          double cashless_sum,
                                          String city,
                                          boolean client_use_bonus,
                                          boolean client_use_card,
                                          String crew_group_name,
                                          int star_count) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("bank_card_sum", bank_card_sum);
        params.put("bonus_sum", bonus_sum);
        params.put("cash_sum", cash_sum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashless_sum);
        params.put("city", city);
        params.put("client_use_bonus", client_use_bonus);
        params.put("client_use_card", client_use_card);
        params.put("crew_group_name", crew_group_name);
        // star_count is sent unchecked; no range is enforced here.
        params.put("star_count", star_count);

        sendEventWithParams("OrderFinish_Order_Starred", params);
    }

    public static void reportPartnerFrameOpened() {
        sendEvent("Partner_Frame_Opened");
    }

    /**
     * Carries the same payment keys as reportOrderStarred, with partner_type in place of
     * star_count.
     */
    public static void reportPartnerOrderFinished(String vtm,
                                                  double bank_card_sum,
                                                  double bonus_sum,
                                                  double cash_sum,
                                                  boolean cashless,
                                                  double cashless_sum,
                                                  String city,
                                                  boolean client_use_bonus,
                                                  boolean client_use_card,
                                                  String crew_group_name,
                                                  String partner_type) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("bank_card_sum", bank_card_sum);
        params.put("bonus_sum", bonus_sum);
        params.put("cash_sum", cash_sum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashless_sum);
        params.put("city", city);
        params.put("client_use_bonus", client_use_bonus);
        params.put("client_use_card", client_use_card);
        params.put("crew_group_name", crew_group_name);
        params.put("partner_type", partner_type);

        sendEventWithParams("Partner_Order_Finished", params);
    }

    public static void reportPartnerScreenOpened() {
        sendEvent("Partner_Screen_Opened");
    }

    public static void reportPartnerSiteOpened() {
        sendEvent("Partner_Site_Opened");
    }

    /**
     * Puts the ten payment keys shared with reportOrderStarred and reportPartnerOrderFinished,
     * without a rating or partner field.
     */
    public static void reportPaymentCompletion(String vtm,
                                               double bank_card_sum,
                                               double bonus_sum,
                                               double cash_sum,
                                               boolean cashless,
                                               double cashless_sum,
                                               String city,
                                               boolean client_use_bonus,
                                               boolean client_use_card,
                                               String crew_group_name) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("bank_card_sum", bank_card_sum);
        params.put("bonus_sum", bonus_sum);
        params.put("cash_sum", cash_sum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashless_sum);
        params.put("city", city);
        params.put("client_use_bonus", client_use_bonus);
        params.put("client_use_card", client_use_card);
        params.put("crew_group_name", crew_group_name);

        sendEventWithParams("Payment_Completion", params);
    }

    public static void reportPaymentConfirmationClicked() {
        sendEvent("Payment_Confirmation_Clicked");
    }

    public static void reportPaymentDistributeShow() {
        sendEvent("Payment_Distribute_Show");
    }

    /**
     * Both booleans are put as given; the event is sent even when payment_method_changed is false,
     * so the flag, not the event name, tells whether the method changed.
     */
    public static void reportPaymentMethodChanged(boolean payment_method_changed, boolean payment_method_have_order) {
        Map<String, Object> params = new HashMap<>();
        params.put("payment_method_changed", payment_method_changed);
        params.put("payment_method_have_order", payment_method_have_order);

        sendEventWithParams("OrderDetails_Payment_Method_Changed", params);
    }

    public static void reportPaymentMethodShow() {
        sendEvent("Payment_Method_Show");
    }

    public static void reportPreScreenFavoriteClicked() {
        sendEvent("PreScreen_Favorite_Clicked");
    }

    public static void reportPreScreenWhereClicked() {
        sendEvent("PreScreen_Where_Clicked");
    }

    public static void reportAddressDestination(String type, String obtained_from) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("obtained_from", obtained_from);

        sendEventWithParams("Address_Destination", params);
    }

    /**
     * Adds entrance_set to the type and obtained_from pair that reportAddressDestination sends.
     */
    public static void reportAddressSource(String type, String obtained_from, boolean entrance_set) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("obtained_from", obtained_from);
        params.put("entrance_set", entrance_set);

        sendEventWithParams("Address_Source", params);
    }

    /**
     * VTM and city are sent per call; if the same keys exist among the shared Settings params,
     * those values win.
     */
    public static void reportAppStart(String vtm, String city) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("city", city);

        sendEventWithParams("App_Start", params);
    }

    /**
     * The event is sent whether crew_group_changed is true or false; only the flag tells them
     * apart.
     */
    public static void reportCrewGroupSelected(boolean crew_group_changed, String crew_group_name) {
        Map<String, Object> params = new HashMap<>();
        params.put("crew_group_changed", crew_group_changed);
        params.put("crew_group_name", crew_group_name);

        sendEventWithParams("Crew_group_selected", params);
    }

    /**
     * action is passed through unchecked, so any string, null or empty included, is put into the
     * map.
     */
    public static void reportRateAppDialog(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);

        sendEventWithParams("Rate_App_Dialog", params);
    }

    public static void reportMyReferralCodeShow() {
        sendEvent("My_Referral_Code_Show");
    }

    public static void reportShareReferralCode(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);

        sendEventWithParams("Share_Referral_Code", params);
    }

    /**
     * The argument goes under the key action, not a key named from_FAB.
     */
    public static void reportSetCrewClicked(String from_FAB) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", from_FAB);

        sendEventWithParams("Set_Crew_Clicked", params);
    }

    /**
     * AppMetrica receives the message and throwable; ErrorReporter gets only the message, and only
     * when it is neither null nor empty, as TextUtils.isEmpty treats both alike.
     */
    private static void reportErrorEvent(String message, Throwable throwable) {
        if (Settings.getInstance().isEnabled()) {
            YandexMetrica.reportError(message, throwable);

            if (!TextUtils.isEmpty(message)) {
                ErrorReporter.getInstance().log(AnalyticsEvents.class, message);
            }
        }
    }

    /**
     * Passes Settings' shared map object itself to YandexMetrica, making no copy here, so the
     * event carries exactly the current shared params.
     */
    private static void sendEvent(String eventName) {
        // The enabled check comes first, so nothing, not even the log line, is written before
        // AppMetrica is switched on.
        if (Settings.getInstance().isEnabled()) {
            Map<String, Object> params = Settings.getInstance().getParams();

            YandexMetrica.reportEvent(eventName, params);

            // Every caller in this class passes a non-empty literal, so this guard only matters if
            // a new caller passes an empty or null name.
            if (!TextUtils.isEmpty(eventName)) {
                ErrorReporter.getInstance().log(AnalyticsEvents.class, eventName);
            }
        }
    }

    /**
     * Mutates the caller's map: putAll runs after the event keys are set, so a shared key
     * overwrites an event key of the same name, e.g. event city A with shared city B sends city B.
     * The map is only changed when Settings is enabled.
     */
    private static void sendEventWithParams(String eventName, Map<String, Object> eventParams) {
        if (Settings.getInstance().isEnabled()) {
            eventParams.putAll(Settings.getInstance().getParams());

            YandexMetrica.reportEvent(eventName, eventParams);

            if (!TextUtils.isEmpty(eventName)) {
                ErrorReporter.getInstance().log(AnalyticsEvents.class, eventName);
            }
        }
    }

    /**
     * Returns 1 only when the order's passenger phone and the client phone are both non-empty and
     * differ ignoring case, e.g. 123 against 456 gives 1; if either is empty or they match, the
     * result is 0.
     */
    private static int friendNumberUsed() {
        String tmOrderPhone = OrderManager.getInstance().getPassengerPhone();
        String otherOrderPhone = AppSettings.getInstance().getClientPhone();
        if (!TextUtils.isEmpty(tmOrderPhone) && !TextUtils.isEmpty(otherOrderPhone) && !tmOrderPhone.equalsIgnoreCase(otherOrderPhone)) {
            return 1;
        } else {
            return 0;
        }
    }
}
