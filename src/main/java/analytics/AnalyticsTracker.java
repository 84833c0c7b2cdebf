/*
 * Collects app state from the order, crew type, promo, payment and VTM group singletons and
 * forwards it to AnalyticsEvents reporting calls, and can activate metrics through MetricaSetup.
 * Every method is static and the class keeps no fields, so each call reads the singletons at that
 * moment: the values sent reflect whatever draft, current order, crew type and payment options
 * exist when the caller fires it. Most public methods pass straight through to one report call.
 * The rest derive flags or names first, and some skip reporting when a needed draft, address, crew
 * type or promo code is absent.
 */
package analytics;

import android.text.TextUtils;

import app.address3.AddressBeforeCreating;
import app.analytics.AnalyticsEvents;
import app.analytics.MetricaSetup;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.order2.Order;
import app.order2.Order2;
import app.payment.PaymentManager;
import app.service.ServiceState;
import app.zones.CityZone;
import app.zones.VtmInfo;

import java.util.List;

import promo.PromoManager;

import vtm.VtmGroupProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import requirements.RequirementsManager;

public class AnalyticsTracker
{
  /**
   * Instances carry nothing, since every method is static and there are no fields.
   */
  public AnalyticsTracker() {}
  
  /**
   * Each one-line method below forwards a single report to AnalyticsEvents. The event sent is
   * decided by the call inside, so match on that call rather than on the method name when wiring a
   * method to a UI action.
   */
  public static void sendStartEvent()
  {
    AnalyticsEvents.reportMenuGuideOpen();
  }
  
  public static void sendStopEvent()
  {
    AnalyticsEvents.reportMenuHistoryOpen();
  }
  
  public static void sendPauseEvent()
  {
    AnalyticsEvents.reportMenuLanguageSelectionOpen();
  }
  
  public static void sendResumeEvent()
  {
    AnalyticsEvents.reportMenuNewsOpen();
  }
  
  public static void sendCancelEvent()
  {
    AnalyticsEvents.reportMenuReferralCodeOpen();
  }
  
  public static void sendCompleteEvent()
  {
    AnalyticsEvents.reportMenuTariffsOpen();
  }
  
  public static void sendErrorEvent()
  {
    AnalyticsEvents.reportOrderAborted();
  }
  

  public static void sendStateEvent()
  {
    // Reads the current order (Order), not the draft (Order2) that the order-creation methods
    // read.
    Order order = OrderManager.getInstance().getCurrentOrder();
    

    // A missing current order is reported with the literal status "new" rather than being skipped.
    String status = order != null ? order.getState() : "new";
    AnalyticsEvents.reportOrderCanceled(status);
  }
  
  public static void sendOrderEvent()
  {
    Order2 order = OrderManager.getInstance().getDraft();
    if (order == null) {
      return;
    }
    

    // Holds the draft's preorder flag. The report receives 0 when this is true and 1 otherwise.
    boolean isCurrentOrder = order.isPreorder();
    int stopsNumber = order.getStopsCount();
    CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
    // Stays null when no crew type is selected, and the report then sends a requirement count of
    // 0. The two flags passed to getRequirements are fixed as true and false.
    List<Requirement> allRequirements = null;
    if (crewType != null) {
      allRequirements = RequirementsManager.getInstance().getRequirements(crewType, true, false);
    }
    // A DefaultCrewType instance yields the same 0 as a null crew type; any other crew type yields
    // 1.
    boolean isCrewType = (crewType != null) && (!(crewType instanceof DefaultCrewType));
    // Set from the draft's comment: true when the comment is non-null and non-empty, false when it
    // is null or empty.
    boolean isPointRoute = !TextUtils.isEmpty(order.getComment());
    boolean paymentActionIsShowDialog = PromoManager.getInstance().isPaymentActionShowDialog();
    String paymentButtonText = PromoManager.getInstance().getPaymentButtonText();
    // True only when PromoManager is both enabled and available.
    boolean useYandexMetric = isUseYandexMetricFlag();
    int scenarioType = PromoManager.getInstance().getScenarioType();
    
    // Each boolean is sent as 1 or 0, and the scenario type is sent as its decimal string. For
    // example, a non-preorder draft with 2 stops, no crew type and scenario type 3 sends 1, 2, 0,
    // 0, and so on, ending with "3".
    AnalyticsEvents.reportOrderCreate(isCurrentOrder ? 0 : 1, stopsNumber, allRequirements != null ? allRequirements.size() : 0, isCrewType ? 1 : 0, isPointRoute ? 1 : 0, paymentActionIsShowDialog ? 1 : 0, paymentButtonText, useYandexMetric ? 1 : 0, String.valueOf(scenarioType));
  }
  
  public static void sendOrderCancelEvent()
  {
    AnalyticsEvents.reportOrderRouteClicked();
  }
  
  public static void sendOrderStateEvent(int status)
  {
    // The VTM company name, zone name and crew type name each fall back to "" when their source
    // object is null, so the report always receives strings for these.
    VtmInfo vtmInfo = VtmGroupProvider.getInstance().getVtmInfo();
    String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";
    
    CityZone zone = VtmGroupProvider.getInstance().getCityZone();
    String zoneName = zone != null ? zone.getZoneName() : "";
    
    CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
    String crewTypeName = crewType != null ? crewType.getName() : "";
    
    // The three locals hold, in order, the cashless-payment flag, the use-bonus flag and the
    // client-bank-card flag.
    boolean isQrcodeActive = PaymentManager.getInstance().getPaymentOptions().isCashlessPayment();
    

    boolean paymentActionIsShowDialog = PaymentManager.getInstance().getPaymentOptions().isUseBonus();
    boolean isComboCompatible = PaymentManager.getInstance().getPaymentOptions().isClientUseBankCard();
    
    // The card, bonus, cash and cashless amounts are taken from separate getPaymentOptions calls
    // and interleaved with the flags in this fixed order. The status argument goes last,
    // unchanged.
    AnalyticsEvents.reportOrderStarred(vtmName, 
      PaymentManager.getInstance().getPaymentOptions().getCardSum(), 
      PaymentManager.getInstance().getPaymentOptions().getBonusToUse(), 
      PaymentManager.getInstance().getPaymentOptions().getCashSum(), 
      isQrcodeActive, 
      PaymentManager.getInstance().getPaymentOptions().getCashlessSum(), 
      zoneName, paymentActionIsShowDialog, isComboCompatible, 
      

      crewTypeName, status);
  }
  
  public static void sendFinishEvent()
  {
    Order order = OrderManager.getInstance().getCurrentOrder();
    

    String status = order != null ? order.getState() : "new";
    
    // A "finished" state is never sent from here; sendFinishedState sends that state. A null
    // current order still reports "new".
    if ("finished".equals(status))
    {
      return;
    }
    
    AnalyticsEvents.reportOrderStateChanged(status);
  }
  
  public static void sendFinishedState()
  {
    AnalyticsEvents.reportOrderStateChanged("finished");
  }
  
  public static void sendSearchEvent()
  {
    AnalyticsEvents.reportPartnerFrameOpened();
  }
  
  public static void sendRouteEvent()
  {
    String promoCode = PromoManager.getInstance().getPromoCode();
    // Nothing is reported when the promo code is null or empty. Otherwise the code goes out as the
    // last argument, after the same VTM, payment, zone and crew values that sendOrderStateEvent
    // sends.
    if (TextUtils.isEmpty(promoCode))
    {
      return;
    }
    
    VtmInfo vtmInfo = VtmGroupProvider.getInstance().getVtmInfo();
    String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";
    
    CityZone zone = VtmGroupProvider.getInstance().getCityZone();
    String zoneName = zone != null ? zone.getZoneName() : "";
    
    CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
    String crewTypeName = crewType != null ? crewType.getName() : "";
    

    boolean isQrcodeActive = PaymentManager.getInstance().getPaymentOptions().isCashlessPayment();
    boolean paymentActionIsShowDialog = PaymentManager.getInstance().getPaymentOptions().isUseBonus();
    boolean isComboCompatible = PaymentManager.getInstance().getPaymentOptions().isClientUseBankCard();
    
    AnalyticsEvents.reportPartnerOrderFinished(vtmName, 
      PaymentManager.getInstance().getPaymentOptions().getCardSum(), 
      PaymentManager.getInstance().getPaymentOptions().getBonusToUse(), 
      PaymentManager.getInstance().getPaymentOptions().getCashSum(), 
      isQrcodeActive, 
      PaymentManager.getInstance().getPaymentOptions().getCashlessSum(), 
      zoneName, paymentActionIsShowDialog, isComboCompatible, 
      crewTypeName, promoCode);
  }
  
  public static void sendDriverEvent()
  {
    AnalyticsEvents.reportPartnerScreenOpened();
  }
  
  public static void sendStatusEvent()
  {
    AnalyticsEvents.reportPartnerSiteOpened();
  }
  
  public static void sendAddressEvent()
  {
    // Sends the same VTM, payment, zone and crew values as sendOrderStateEvent, but without a
    // status or promo code and with no early exit.
    VtmInfo vtmInfo = VtmGroupProvider.getInstance().getVtmInfo();
    String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";
    
    CityZone zone = VtmGroupProvider.getInstance().getCityZone();
    String zoneName = zone != null ? zone.getZoneName() : "";
    
    CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
    String crewTypeName = crewType != null ? crewType.getName() : "";
    
    boolean isQrcodeActive = PaymentManager.getInstance().getPaymentOptions().isCashlessPayment();
    boolean paymentActionIsShowDialog = PaymentManager.getInstance().getPaymentOptions().isUseBonus();
    boolean isComboCompatible = PaymentManager.getInstance().getPaymentOptions().isClientUseBankCard();
    
    AnalyticsEvents.reportPaymentCompletion(vtmName, 
      PaymentManager.getInstance().getPaymentOptions().getCardSum(), 
      PaymentManager.getInstance().getPaymentOptions().getBonusToUse(), 
      PaymentManager.getInstance().getPaymentOptions().getCashSum(), 
      isQrcodeActive, 
      PaymentManager.getInstance().getPaymentOptions().getCashlessSum(), 
      zoneName, paymentActionIsShowDialog, isComboCompatible, 
      

      crewTypeName);
  }
  
  public static void sendPaymentEvent()
  {
    AnalyticsEvents.reportPaymentConfirmationClicked();
  }
  
  public static void sendPaymentOptionsEvent()
  {
    AnalyticsEvents.reportPaymentMethodShow();
  }
  
  public static void sendNetworkEvent(boolean isOnline)
  {
    List<Order> orders = OrderManager.getInstance().getOrdersList();
    
    // The second flag is true only for a non-null list holding at least one order. A null list and
    // an empty list both send false.
    AnalyticsEvents.reportPaymentMethodChanged(isOnline, orders != null && (!orders.isEmpty()));
  }
  
  public static void sendSettingsEvent()
  {
    AnalyticsEvents.reportPaymentDistributeShow();
  }
  
  public static void sendLoginEvent()
  {
    AnalyticsEvents.reportPreScreenFavoriteClicked();
  }
  
  public static void sendLogoutEvent()
  {
    AnalyticsEvents.reportPreScreenWhereClicked();
  }
  
  public static void sendScreenEvent(String screenName)
  {
    AnalyticsEvents.reportRateAppDialog(screenName);
  }
  
  public static void sendProfileEvent()
  {
    AnalyticsEvents.reportMyReferralCodeShow();
  }
  
  public static void initTracker()
  {
    AnalyticsEvents.reportAcceleratedOrderClicked();
  }
  
  public static void sendCrewEvent(String code)
  {
    AnalyticsEvents.reportShareReferralCode(code);
  }
  
  public static void initYandexMetrica()
  {
    boolean isYandexMetricaActive = TaxophoneApplication.instance().getResources().getBoolean(R.bool.yandex_metrica_active);
    // Metrics activate when either the resource flag or the VTM group check is true.
    // isYandexMetricEnabled returns true when no group info is loaded, so without group info
    // activation happens whatever the resource says.
    if ((isYandexMetricEnabled()) || (isYandexMetricaActive))
    {
      MetricaSetup.activateMetrica();
    }
  }
  
  public static void sendCrewStatusEvent()
  {
    AnalyticsEvents.reportOrderDetailsRequirementsChanged();
  }
  
  public static void sendAppStartEvent()
  {
    AnalyticsEvents.reportAddDriverToBlackList();
  }
  
  public static void sendOrderStartEvent()
  {
    Order2 draft = OrderManager.getInstance().getDraft();
    // A missing draft or a draft without a destination sends nothing.
    AddressBeforeCreating address = draft != null ? draft.getDestination() : null;
    if (address == null)
    {
      return;
    }
    
    String idPointAddress = address.getObtainedFrom();
    boolean isRecognized = address.isPrecise();
    // A precise address is labelled with the current provider's name from getSourceName, and an
    // imprecise one with "unrecognized". The getObtainedFrom value is sent in both cases.
    AnalyticsEvents.reportAddressDestination(isRecognized ? getSourceName() : "unrecognized", idPointAddress);
  }
  
  public static void sendAppStopEvent()
  {
    Order2 draft = OrderManager.getInstance().getDraft();
    // Works like sendOrderStartEvent, but for the departure address.
    AddressBeforeCreating address = draft != null ? draft.getDeparture() : null;
    if (address == null)
    {
      return;
    }
    
    String idPointAddress = address.getObtainedFrom();
    // Adds whether the departure carries a non-empty comment; a null comment counts as no comment.
    boolean hasComment = !TextUtils.isEmpty(address.getComment());
    boolean isRecognized = address.isPrecise();
    AnalyticsEvents.reportAddressSource(isRecognized ? getSourceName() : "unrecognized", idPointAddress, hasComment);
  }
  
  public static void sendMapEvent()
  {
    AnalyticsEvents.reportAddDriverToFavoriteList();
  }
  
  public static void sendMessageEvent()
  {
    AnalyticsEvents.reportAddFavoriteAddress();
  }
  
  public static void sendGpsEvent(String value)
  {
    AnalyticsEvents.reportSetCrewClicked(value);
  }
  
  public static void sendCustomEvent(String tag, String event)
  {
    // Stores the pair as a MetricaSetup setting instead of sending an AnalyticsEvents report.
    MetricaSetup.putSetting(tag, event);
  }
  
  public static void sendBalanceEvent()
  {
    AnalyticsEvents.reportAddStopClicked();
  }
  
  public static void sendDriverStateEvent()
  {
    AnalyticsEvents.reportAddressSearchMapOpen();
  }
  
  public static void sendCityZoneEvent()
  {
    VtmInfo vtmInfo = VtmGroupProvider.getInstance().getVtmInfo();
    String vtmName = vtmInfo != null ? vtmInfo.getCompanyName() : "";
    
    CityZone zone = VtmGroupProvider.getInstance().getCityZone();
    // Sends only the VTM company name and the zone name, each "" when its source is missing.
    AnalyticsEvents.reportAppStart(vtmName, zone != null ? zone.getZoneName() : "");
  }
  
  public static void sendErrorLogEvent()
  {
    AnalyticsEvents.reportArrivalMarkerClicked();
  }
  
  public static void sendRatingEvent()
  {
    AnalyticsEvents.reportStopMarkerClicked();
  }
  
  // Enabled when no VTM group is known; otherwise follows the group's options
  private static boolean isYandexMetricEnabled()
  {
    VtmGroupInfo vtmGroupInfo = VtmGroupProvider.getInstance().getVtmGroupInfo();
    if (vtmGroupInfo == null)
    {
      return true;
    }
    
    VtmGroupInfo.Options options = vtmGroupInfo.getOptions();
    // Group info without an options object disables metrics, which is the opposite of the result
    // when no group info exists at all.
    if (options == null)
    {
      return false;
    }
    
    return options.isUseYandexMetric();
  }
  
  public static void sendChatEvent()
  {
    AnalyticsEvents.reportStopScreenAddAddressClicked();
  }
  
  public static void sendBonusEvent()
  {
    AnalyticsEvents.reportClientIsComingClicked();
  }
  
  public static void sendPromoEvent()
  {
    AnalyticsEvents.reportStopScreenDoneClicked();
  }
  
  public static void sendDebugEvent()
  {
    AnalyticsEvents.reportCrewAutoselect();
  }
  
  public static void sendCallEvent()
  {
    AnalyticsEvents.reportStopScreenEntered();
  }
  
  public static void sendWaitEvent()
  {
    AnalyticsEvents.reportCrewGroupOpened();
  }
  
  public static void sendLongWaitEvent()
  {
    AnalyticsEvents.reportStopScreenAddressMoved();
  }
  
  public static void sendCrewSwitchEvent(boolean isOnline)
  {
    CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
    // With no current crew type nothing is reported, rather than an empty name being sent as the
    // other methods do.
    if (crewType == null) {
      return;
    }
    
    AnalyticsEvents.reportCrewGroupSelected(isOnline, crewType.getName());
  }
  
  public static void sendCancelReasonEvent()
  {
    AnalyticsEvents.reportStopScreenRemoveClicked();
  }
  
  public static void sendLaunchEvent()
  {
    AnalyticsEvents.reportCrewSelect();
  }
  
  public static void sendMultiOrderEvent()
  {
    Order2 order = OrderManager.getInstance().getDraft();
    if (order == null) {
      return;
    }
    
    // Reports only when the draft has more than two stops: 3 stops report, 2 do not. The stop
    // count itself is not sent.
    if (order.getStopsCount() > 2)
    {
      AnalyticsEvents.reportOrderStopsChanged();
    }
  }
  
  public static void sendSyncEvent()
  {
    AnalyticsEvents.reportCrewSelectInList();
  }
  
  public static void sendUpdateEvent()
  {
    AnalyticsEvents.reportOrderTimeChanged();
  }
  
  public static void sendPermissionEvent()
  {
    AnalyticsEvents.reportDeleteStopClicked();
  }
  
  public static void sendException(Throwable throwable)
  {
    // The throwable is passed unchanged; no filtering or null check happens here.
    AnalyticsEvents.reportAppError(throwable);
  }
  
  public static void sendExitEvent()
  {
    AnalyticsEvents.reportDepartureMarkerClicked();
  }
  
  public static void sendCrashEvent()
  {
    AnalyticsEvents.reportDiscountShow();
  }
  
  public static void sendArrivalEvent()
  {
    AnalyticsEvents.reportFavoriteAddressClicked();
  }
  
  private static String getSourceName()
  {
    // Maps the current geo provider type to the label used by the two address reports.
    switch (ServiceState.getInstance().getProviderType())
    {
    case YANDEX: 
      return "yandex";
    case LOCAL: 
      return "local_db";
    case TAXI_MASTER: 
      return "tm";
    case GOOGLE: 
      return "google";
    case DOUBLE_GIS: 
      return "2gis";
    case TM_GEO_SERVICE: 
      return "tmgeoservice";
    }
    // Reached by any provider type without a case above, giving the same label as an imprecise
    // address.
    return "unrecognized";
  }
  
  private static boolean isUseYandexMetricFlag()
  {
    // Reads only PromoManager state: true when it reports both enabled and available, false if
    // either is off.
    return (PromoManager.getInstance().isEnabled()) && (PromoManager.getInstance().isAvailable());
  }
  
  public static void sendHomeEvent()
  {
    AnalyticsEvents.reportMenuAboutCompanyOpen();
  }
  
  public static void sendStartOrderEvent()
  {
    AnalyticsEvents.reportMenuBalanceInfoOpen();
  }
  
  public static void sendAcceptEvent()
  {
    AnalyticsEvents.reportMenuCityVtmSelectionOpen();
  }
  
  public static void sendRejectEvent()
  {
    AnalyticsEvents.reportMenuFavoriteOpen();
  }
}
