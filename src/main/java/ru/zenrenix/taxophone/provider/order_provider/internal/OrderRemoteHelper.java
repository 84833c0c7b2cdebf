/*
 * Builds the JSON bodies for creating, updating and cancelling orders and for contacting the
 * driver, sends them through ApiClient with the stored auth token, and turns each response's code
 * field into a return value or an exception, with code 0 marking success wherever the code is
 * checked. Inputs are read at call time from app-wide singletons: OrderManager for the draft,
 * current and preliminary orders, PaymentManager for payment choices, CrewTypeManager and
 * RequirementsManager for crew types and requirement templates, and PromoManager for referral and
 * partner data. Requirement values are written into JSON arrays in three modes: raw values,
 * defaults for untouched values, or a null marker for untouched values. The class also checks
 * draft route points and payment cards, and keeps acceleration and requirements strings in
 * Preferences under keys built from order ids.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import analytics.Analytics;

import api.ApiClient;

import app.city.CityInfo;

import clientinfo.ClientInfoProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.crew.CrewTypeManager;

import features.FeatureFlags;

import mapmodel.GeoPoint2;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.order2.Order2;
import app.order2.Order;
import app.order2.PreliminaryOrder;
import app.storage.OrderApi;

import app.order.OrderManager;

import partner.PartnerCode;
import partners.PartnerInfo;

import app.payment.PaymentManager;

import app.address2.AddressRepository;

import yf.SavedAddress;

import prefs.Preferences;

import promo.PromoManager;

import referral.ReferralInfo;

import logging.ErrorReporter;

import requirements.RequirementsManager;

import requirementvalues.RequirementValue;

import retrofit2.Response;

import app.address3.AddressBeforeCreating;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSet;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;

import settings.AppSettings;

import app.util.NumberUtils;

import vtm.VtmGroupProvider;

/**
 * Holds no fields, so two calls can give different results when the draft, payment options or crew
 * selection change in between. The static requirement helpers can be used without an instance.
 */
public class OrderRemoteHelper {
    /**
     * buildOrderJson uses this both to pick the unauthorized PreliminaryOrder copy and to leave
     * nulls out of the serialized order.
     */
    private boolean isUnauthorized() {

        return (!AppSettings.getInstance().isAuthorized());
    }

    /**
     * Looks at the order OrderManager holds as current, not at the order being serialized, and
     * gives false when there is none. buildOrderJson treats true as the signal to send only the
     * order's exposed fields, with no requirements attached.
     */
    private boolean isCurrentOrderInStateSet() {

        boolean result = false;

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            result = Order.statesDriverRefused().contains(order.getState());
        }

        return result;
    }

    /**
     * Always sends order_id and the penalty sum, then at most one of a reason id or a free-text
     * comment, both read from the object the order returns from getTariff(). A city id above zero
     * goes out as order_cancel_reason_id; otherwise a non-empty token goes out as client_comment.
     * Example: id 0 with token "late" gives client_comment "late"; id 5 gives
     * order_cancel_reason_id 5 and the token is ignored. A null tariff adds neither field.
     */
    private JsonObject buildCancelOrderParams(Order order, double orderCancelPenaltySum) {
        JsonObject result = null;

        try {
            result = new JsonObject();

            CityInfo reason = order.getTariff();
            int orderCancelReasonId = 0;
            result.addProperty("order_id", order.getOrderId());
            result.addProperty("cancel_order_penalty_sum", orderCancelPenaltySum);

            if (reason != null) {

                orderCancelReasonId = reason.getCityId();

                if (orderCancelReasonId > 0) {
                    result.addProperty("order_cancel_reason_id", orderCancelReasonId);
                } else {
                    if(!TextUtils.isEmpty(reason.getToken())){
                        result.addProperty("client_comment", reason.getToken());
                    }
                }
            }

        } catch (JsonSyntaxException e) {
            ErrorReporter.getInstance().reportError(e);
            result = null;
        }

        return result;
    }

    /**
     * Produces a body holding only order_id, used by notifyDriver and connectWithDriver; the id is
     * sent as given, with no range check here.
     */
    private JsonObject buildOrderIdJson(long orderId) {
        JsonObject result = null;

        try {
            result = new JsonObject();

            result.addProperty("order_id", orderId);

        } catch (JsonSyntaxException e) {
            ErrorReporter.getInstance().reportError(e);
            result = null;
        }

        return result;
    }

    /**
     * Order of steps matters: the default route point is stored in OrderManager before the request
     * object is built from the draft, and each apply step writes into the same request object,
     * with applyBonusOptions reading the preliminary cost from it. Returns null when the
     * serialized request cannot be parsed back, which createOrder turns into an
     * IllegalStateException.
     */
    private JsonObject buildCreateOrderJson(Order2 draftOrder) {
        JsonObject result = null;
        ensureDefaultRoutePoint(draftOrder);
        OrderForCreatingRequest resultOrder = new OrderForCreatingRequest(draftOrder);
        resultOrder = applyReferralAndPromo(resultOrder);
        resultOrder = applyCrewSettings(draftOrder, resultOrder);
        resultOrder = applyPhoneToDial(resultOrder);
        resultOrder = applyPaymentSettings(resultOrder);
        resultOrder = applyBonusOptions(resultOrder);
        resultOrder = applyCustomValidation(resultOrder);

        // A plain Gson instance leaves fields holding null out of the JSON, unlike the
        // serializeNulls path in buildOrderJson.
        String orderJsonString = new Gson().toJson(resultOrder);

        try {
            JsonElement orderElement = JsonParser.parseString(orderJsonString);

            if (orderElement != null) {

                // Requirements of the current crew type go under attribute_values in raw mode,
                // with no null markers and no defaults. With no requirements the order object
                // comes back without that array; if any requirement lacks a value or value type,
                // the array helper returns null and the array is also left out.
                List<Requirement> requirements = getCurrentCrewRequirements();
                result = addRequirementsToJson(orderElement, requirements, "attribute_values",null, false, false);
            }

        } catch (JsonParseException e) {
            ErrorReporter.getInstance().reportError(e);
        }

        return result;
    }

    /**
     * Same body as buildOrderIdJson, but the id is read from the order; cancelOrderSimple uses it.
     */
    private JsonObject buildOrderIdJsonFromOrder(Order order) {
        JsonObject result = null;

        try {
            result = new JsonObject();

            result.addProperty("order_id", order.getOrderId());

        } catch (JsonSyntaxException e) {
            ErrorReporter.getInstance().reportError(e);
            result = null;
        }

        return result;
    }

    /**
     * Fired only after a cancel that succeeded with a penalty sum above zero.
     */
    private void notifyPenaltyOrderCancel() {
        Analytics.getInstance().logEvent("on_penalty_order_cancel", new Bundle());
    }

    /**
     * When the draft has no route points, stores as the draft start an AddressBeforeCreating made
     * from an empty SavedAddress and "map", through OrderManager.setDraftStart. A null draft, or a
     * draft that already has points, is left alone.
     */
    private void ensureDefaultRoutePoint(Order2 draftOrder) {
        if (draftOrder == null) {
            return;
        }

        List<AddressBeforeCreating> addresses = draftOrder.getAddresses();

        if (addresses == null || addresses.size() == 0) {
            SavedAddress place = new SavedAddress("");
            AddressBeforeCreating routePoint = new AddressBeforeCreating(place, "map");
            OrderManager.getInstance().setDraftStart(routePoint);
        }
    }

    /**
     * Nothing changes unless bonus use is on. An amount of exactly 0 sets only the
     * client-use-bonus flag; a positive amount is sent as the bonus sum, capped at the request's
     * preliminary cost: bonus 300 with cost 250 sends 250, bonus 100 with cost 250 sends 100. A
     * negative amount sets neither field.
     */
    private OrderForCreatingRequest applyBonusOptions(OrderForCreatingRequest orderForCreatingRequest) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        double bonusSum = paymentOptions.getBonusToUse();

        if (paymentOptions.isUseBonus()) {
            if (paymentOptions.getBonusToUse() == 0) {
                orderForCreatingRequest.setClientUseBonus(true);
            } else if (paymentOptions.getBonusToUse() > 0) {
                orderForCreatingRequest.setBonusSum(Math.min(bonusSum, orderForCreatingRequest.getPreliminaryCost()));
            }
        }

        return orderForCreatingRequest;
    }

    /**
     * Sets the crew group from the selected crew type, or from a fallback type, and the crew id
     * from the draft's crew choice.
     */
    private OrderForCreatingRequest applyCrewSettings(Order2 draftOrder, OrderForCreatingRequest orderForCreatingRequest) {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        List<CrewType> availableCrews = CrewTypeManager.getInstance().getSortedCrewTypes();

        // With the default crew type selected, fall back to the first available type
        // when none of the available types has a price
        if (availableCrews != null && !availableCrews.isEmpty()
                && crewType instanceof DefaultCrewType) {
            // A type counts as priced only when it is non-null, has a price and the price is not
            // hidden. Example: available types [A with no price, B with a hidden price] leave the
            // flag true, so A, the first sorted type, is used; adding a type C with a visible
            // price keeps the default type.
            boolean noPriceCrewsOnly = true;

            for (CrewType type : availableCrews) {
                if (type != null && !type.hasNoPrice() && !type.isPriceHidden()) {
                    noPriceCrewsOnly = false;
                    break;
                }
            }

            if (noPriceCrewsOnly) {
                crewType = availableCrews.get(0);
            }
        }

        // With no crew type at all, the request's crew group is left unchanged.
        if (crewType != null) {
            orderForCreatingRequest.setCrewGroup(crewType.getCrewGroupId());
        }

        // Any-crew mode sends crew id 0, a specific crew sends its own id, and with neither the
        // crew id is left unchanged.
        if (draftOrder.isAnyCrew()) {
            orderForCreatingRequest.setCrewId(0);
        } else if (draftOrder.getCrew() != null) {
            orderForCreatingRequest.setCrewId(draftOrder.getCrew().getId());
        }

        return orderForCreatingRequest;
    }

    /**
     * Fills client id, cashless flag, bank-card flag and at most one auto-payment from
     * PaymentManager's current options.
     */
    private OrderForCreatingRequest applyPaymentSettings(OrderForCreatingRequest orderForCreatingRequest) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The account the order is made on, as the cost request sends it.
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        // Missing client info leaves the client id null.
        orderForCreatingRequest.setClientId(client != null ? Integer.valueOf(client.getId()) : null);
        orderForCreatingRequest.setCashless(paymentManager.getPaymentOptions().isCashlessPayment());
        OrderForCreatingRequest.AutoPaymentForCreating autoPayment = null;
        String selectedCardId = paymentManager.getPaymentOptions().getSelectedCardId();
        // Card payment counts only when the card option is on, a card id is chosen and that id is
        // among the current client's cards, so a chosen card absent from the client's list does
        // not count as selected.
        boolean cardPaymentSelected = (paymentManager.getPaymentOptions().isCardPayment()
                && !TextUtils.isEmpty(selectedCardId)
                && containsPaymentCard(selectedCardId, getClientPaymentMethods()));
        // gpay needs both the option and PaymentManager reporting it enabled; QR needs the option
        // and cashless payment being allowed. Any one of the three marks the order as using a bank
        // card.
        boolean gpayPaymentSelected = (paymentManager.getPaymentOptions().isGpayPayment() && paymentManager.isGpayEnabled());
        boolean qrPaymentSelected = (paymentManager.getPaymentOptions().isQrPayment() && paymentManager.isCashlessAllowed());
        orderForCreatingRequest.setClientUseBankCard(cardPaymentSelected
                || gpayPaymentSelected
                || qrPaymentSelected);

        // The auto-payment is tried in order card, gpay, qr, and at most one is built. Card also
        // needs the payment to be unpaid; gpay needs a pending gpay state and a transaction with a
        // card id, and when gpay is pending but the transaction has no card id, no auto-payment is
        // made even if qr is selected; qr carries no card id.
        if (paymentManager.isPaymentUnpaid() && !TextUtils.isEmpty(selectedCardId) && cardPaymentSelected) {
            autoPayment = new OrderForCreatingRequest.AutoPaymentForCreating(selectedCardId,
                    paymentManager.getTransactionMode(),
                    "card");

        } else if (paymentManager.isGpayPending() && gpayPaymentSelected) {
            GpayTransaction gpayTransaction = paymentManager.getPaymentOptions().getGpayTransaction();

            if (gpayTransaction != null && !TextUtils.isEmpty(gpayTransaction.getCardId())) {
                autoPayment = new OrderForCreatingRequest.AutoPaymentForCreating(gpayTransaction.getCardId(),
                        paymentManager.getTransactionMode(),
                        "gpay");
            }

        } else if (qrPaymentSelected) {
            autoPayment = new OrderForCreatingRequest.AutoPaymentForCreating(null,
                    paymentManager.getTransactionMode(),
                    "qr");
        }


        // Set only when one was built, so a request with no matching method keeps whatever
        // auto-payment it already held.
        if (autoPayment != null) {
            orderForCreatingRequest.setAutoPayment(autoPayment);
        }

        return orderForCreatingRequest;
    }

    /**
     * Sends the passenger phone only when it is non-empty and AppSettings accepts it as valid;
     * otherwise the field is left as it was and no error is raised.
     */
    private OrderForCreatingRequest applyPhoneToDial(OrderForCreatingRequest orderForCreatingRequest) {
        String phoneToDial = OrderManager.getInstance().getPassengerPhone();

        if (!TextUtils.isEmpty(phoneToDial)) {

            if (AppSettings.getInstance().isPhoneValid(phoneToDial)) {
                orderForCreatingRequest.setPhoneToDial(phoneToDial);
            }
        }

        return orderForCreatingRequest;
    }

    private OrderForCreatingRequest applyReferralAndPromo(OrderForCreatingRequest orderForCreatingRequest) {
        // Order referral initial code
        String referralCode = PromoManager.getInstance().getReferralCode();

        // The referral code falls through three sources, each tried only when the previous one
        // gave null or empty: PromoManager's code, the app default code, then the stored referral
        // info. It is set on the request even when all three are empty.
        if (referralCode == null || referralCode.isEmpty()) {
            referralCode = AppSettings.getInstance().getDefaultReferralCode();
        }

        if (referralCode == null || referralCode.isEmpty()) {
            ReferralInfo referralInfo = AppSettings.getInstance().getReferralInfo();
            if (referralInfo != null) {
                referralCode = referralInfo.getCode();
            }
        }

        orderForCreatingRequest.setReferralCode(referralCode);

        // Order promo code
        orderForCreatingRequest.setPromoCode(PromoManager.getInstance().getPromoCode());

        // Order partner from partner info
        if (PromoManager.getInstance().hasPartnerInfo()) {
            PartnerInfo partnerInfo = PromoManager.getInstance().getPartnerInfo();
            orderForCreatingRequest.setPartnerId(partnerInfo.getPartnerId());
            orderForCreatingRequest.setPartnerInternalCode(partnerInfo.getInternalCode());
        }

        // Order partner from partner code
        if (PromoManager.getInstance().hasPartnerCode()) {
            // Applied after the partner info, so when both exist the partner code's id and
            // internal code overwrite those taken from the info.
            PartnerCode partnerCode = PromoManager.getInstance().getPartnerCode();
            orderForCreatingRequest.setPartnerId(partnerCode.getPartnerId());
            orderForCreatingRequest.setPartnerInternalCode(partnerCode.getInternalCode());
        }

        return orderForCreatingRequest;
    }

    /**
     * Reads the draft from OrderManager, not the draft passed to buildCreateOrderJson; with no
     * draft the flag stays unchanged.
     */
    private OrderForCreatingRequest applyCustomValidation(OrderForCreatingRequest orderForCreatingRequest) {
        Order2 draftOrder = OrderManager.getInstance().getDraft();

        if (draftOrder != null) {
            orderForCreatingRequest.setNeedCustomValidate(draftOrder.isCustomValidationNeeded());
        }

        return orderForCreatingRequest;
    }

    /**
     * True when any requirement lists the order's crew group among its crew groups. A null crew
     * group becomes -1, which matches only a requirement listing -1. A null order or a null or
     * empty list gives false. The break leaves only the inner loop, but once true the result never
     * goes back to false.
     */
    private boolean hasMatchingCrewGroupRequirement(PreliminaryOrder order, List<Requirement> requirements) {
        boolean result = false;

        if (requirements != null && !requirements.isEmpty()
                && order != null) {
            int preferredCrewGroup = (order.getCrewGroup() != null) ? order.getCrewGroup() : -1;

            for (Requirement requirement : requirements) {
                if (requirement != null) {

                    List<Integer> typeGroups = requirement.getCrewGroups();

                    if (typeGroups != null && !typeGroups.isEmpty()) {
                        for (Integer groupId : typeGroups) {
                            if (groupId == preferredCrewGroup) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The prefix is followed directly by both ids with no separator: order "12" and offer "7" give
     * current_acceleration127.
     */
    private String buildAccelerationKey(String orderId, String offerId) {
        return "current_acceleration" + orderId + offerId;
    }

    /**
     * Cards of the logged-in client: the client-specific list when the client uses client cards,
     * otherwise PaymentManager's general list. With no client info this returns a new empty list
     * rather than null.
     */
    private List<BankCard> getClientPaymentMethods() {
        List<BankCard> result;

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo != null) {

            if(clientInfo.usesClientCards()){
                String clientId = clientInfo.getClientId();
                result = PaymentManager.getInstance().getCardsForClient(clientId);
            }else{
                result = PaymentManager.getInstance().getCardsList();
            }
        } else {
            result = new ArrayList<BankCard>();
        }

        return result;
    }

    /**
     * Unchecked; connectWithDriver throws it when the server answers with a non-zero code, which
     * keeps that case apart from missing tokens, empty responses and parse errors, which end in
     * IOException.
     */
    public static class DriverConnectException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }


    /**
     * Requirements for the crew type currently selected in CrewTypeManager; buildCreateOrderJson
     * sends these as attribute_values.
     */
    public static List<Requirement> getCurrentCrewRequirements() {

        CrewType newDraftCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        return RequirementsManager.getInstance().getRequirementsByCrewType(newDraftCrewType, false, false);
    }

    /**
     * Builds copies of requirement templates filled with the order's values. Values already on the
     * order first take bool, num and str from a required value with the same id; then missing
     * required values are added and excluded values removed, on the list getRequirementValues
     * returned. Each remaining value is matched against the crew type's templates plus the extra
     * templates, and every match yields a copy carrying the value. Returns null for a null order
     * or when no values remain, otherwise a list that may be empty.
     */
    public static List<Requirement> buildOrderRequirements(PreliminaryOrder order) {
        List<Requirement> result = null;

        if (order != null) {

            CrewType currentCrew = order.getCrewType();
            List<RequirementValue> currentRequirementValues = order.getRequirementValues();
            List<RequirementValue> requiredValues = order.getRequiredValues();
            List<RequirementValue> excludedValues = order.getExcludedValues();

            if (currentRequirementValues != null && !currentRequirementValues.isEmpty()) {
                if (requiredValues != null && !requiredValues.isEmpty()) {

                    for (RequirementValue currentValue : currentRequirementValues) {
                        for (RequirementValue requiredValue : requiredValues) {
                            if (currentValue.getId() == requiredValue.getId()) {
                                currentValue.setBoolValue(requiredValue.getBoolValue());
                                currentValue.setNumValue(requiredValue.getNumValue());
                                currentValue.setStrValue(requiredValue.getStrValue());
                            }
                        }
                    }
                }
            }

            List<Requirement> orderTypeRequirements = RequirementsManager.getInstance().getTypeRequirements(currentCrew);
            List<Requirement> orderExtraRequirements = RequirementsManager.getInstance().getExtraTypeRequirements(currentCrew);

            // When both lists exist, the extra templates are appended to the list the manager
            // returned for the type; when only extras exist, they are used alone.
            if (orderTypeRequirements != null) {
                if (orderExtraRequirements != null && !orderExtraRequirements.isEmpty()) {
                    orderTypeRequirements.addAll(orderExtraRequirements);
                }
            } else {
                if (orderExtraRequirements != null && !orderExtraRequirements.isEmpty()) {
                    orderTypeRequirements = orderExtraRequirements;
                }
            }

            List<Requirement> orderRequirements = new ArrayList<>(); // add list of order requirement templates


            // A list is created only when there are required or excluded values to apply, so the
            // loops below can add and remove; when all three lists are null, the value list stays
            // null and the method returns null.
            if (currentRequirementValues == null) {
                if ((requiredValues != null && !requiredValues.isEmpty())
                        || (excludedValues != null && !excludedValues.isEmpty())) {
                    currentRequirementValues = new ArrayList<>();
                }
            }

            if (requiredValues != null && !requiredValues.isEmpty()) {
                for (RequirementValue requiredValue : requiredValues) {
                    if (requiredValue != null) {
                        // contains relies on RequirementValue equality, so a value equal to one
                        // already present is not added a second time.
                        if (!currentRequirementValues.contains(requiredValue)) {
                            currentRequirementValues.add(requiredValue);
                        }
                    }
                }
            }

            if (excludedValues != null && !excludedValues.isEmpty()) {
                for (RequirementValue excludeValue : excludedValues) {
                    if (excludeValue != null) {
                        currentRequirementValues.remove(excludeValue);
                    }
                }
            }

            if (currentRequirementValues != null && !currentRequirementValues.isEmpty()) {
                for (RequirementValue currentValue : currentRequirementValues) {
                    // A value can match several templates, and each match adds its own copy.
                    if (currentValue != null && orderTypeRequirements != null && !orderTypeRequirements.isEmpty()) {
                        for (Requirement typeRequirement : orderTypeRequirements) {
                            if (typeRequirement != null && currentValue.matchesRequirement(typeRequirement)) {

                                Requirement orderRequirement = new Requirement(typeRequirement);
                                Requirement.Value requirementValue = orderRequirement.getValue();

                                if (requirementValue != null) {
                                    // The copy takes its value from the field that fits its type;
                                    // NUM and NUM_LIST both read the numeric value.
                                    switch (requirementValue.getValueType()) {

                                        case BOOL:
                                            requirementValue.setCurrentValue(currentValue.getBoolValue());
                                            break;
                                        case STR:
                                            requirementValue.setCurrentValue(currentValue.getStrValue());
                                            break;
                                        case NUM:
                                        case NUM_LIST:
                                            requirementValue.setCurrentValue(currentValue.getNumValue());
                                            break;
                                        case ENUM:
                                            List<Requirement.EnumValue> enumValues = requirementValue.getTypeEnumValues();

                                            if (enumValues != null && !enumValues.isEmpty()) {
                                                // The numeric value is an index into the template's
                                                // enum list, and that entry's first element becomes
                                                // the current value. Example: 2.0 with three entries
                                                // selects the third; 3.0 selects nothing and the
                                                // copy keeps the value it was copied with. A missing
                                                // numeric value means index 0.
                                                int typeId = 0;
                                                if (currentValue.getNumValue() != null) {
                                                    typeId = currentValue.getNumValue().intValue();
                                                }
                                                if (typeId < enumValues.size()) {
                                                    requirementValue.setCurrentValue(enumValues.get(typeId).first);
                                                }
                                            }

                                            break;
                                    }
                                }

                                orderRequirements.add(orderRequirement);
                            }
                        }
                    }
                }

                result = orderRequirements;
            }
        }

        return result;
    }

    /**
     * Casts the order element to JsonObject and adds the array into that same object, which is
     * also returned. sendNull sends untouched values as the NULL_VALUE marker;
     * sendDefaultWhenEmpty, used only when sendNull is false, sends defaults for untouched values.
     * values lists requirement values that are sent as null markers when no entry in requirements
     * covers them. When the array comes back null the object is returned unchanged; a null order
     * gives null.
     */
    public static JsonObject addRequirementsToJson(JsonElement order,
                                                   List<Requirement> requirements,
                                                   String arrayName,
                                                   List<RequirementValue> values,
                                                   boolean sendNull,
                                                   boolean sendDefaultWhenEmpty) {

        JsonObject result = null;

        if (order != null) {
            result = (JsonObject) order;
            JsonArray requirementsJson = buildRequirementsArray(requirements, values, sendNull, sendDefaultWhenEmpty);

            if (requirementsJson != null) {
                result.add(arrayName, requirementsJson);
            }
        }

        return result;
    }

    /**
     * Emits one JSON object per non-null requirement with its id and one of str_value, num_value
     * or bool_value. If any requirement has no value or no value type, the whole method returns
     * null, dropping entries already built. A null or empty requirement list also gives null, and
     * the trailing pass over values is then skipped.
     */
    private static JsonArray buildRequirementsArray(List<Requirement> requirements,
                                                    List<RequirementValue> values,
                                                    boolean sendNull,
                                                    boolean sendDefaultWhenEmpty) {

        JsonArray result = null;

        if (requirements != null && !requirements.isEmpty()) {

            result = new JsonArray();
            Number numberValToAdd;

            for (Requirement requirement : requirements) {

                if (requirement != null) {
                    JsonObject requirementJson = new JsonObject();
                    requirementJson.addProperty("id", requirement.getRequirementId());

                    Requirement.Value value = requirement.getValue();

                    if (value != null && value.getValueType() != null) {
                        switch (value.getValueType()) {

                            case STR:

                                String stringValueToAdd;

                                // In null mode the string is sent only when changed, otherwise the
                                // marker; outside it, the string is sent when changed or when
                                // defaults are off, and the default string when untouched with
                                // defaults on.
                                if (sendNull) {
                                    if (value.isValueChanged()) {
                                        stringValueToAdd = value.getStringValue();
                                    } else {
                                        stringValueToAdd = CreateOrderBundleRequest.NULL_VALUE;
                                    }
                                } else {

                                    if (value.isValueChanged() || !sendDefaultWhenEmpty) {
                                        stringValueToAdd = value.getStringValue();
                                    } else {
                                        stringValueToAdd = value.getStringDefaultValue();
                                    }
                                }

                                requirementJson.addProperty("str_value", stringValueToAdd);
                                break;

                            case NUM:
                                if (sendNull) {
                                    if (value.isValueChanged()) {

                                        // A non-zero decimal wins over the integer value, which
                                        // wins over 0: decimal 0 with integer 3 sends 3, decimal
                                        // 2.5 with integer 3 sends 2.5. The same rule picks
                                        // between the default decimal and integer when defaults
                                        // are sent.
                                        numberValToAdd = value.getDecimalValue() != 0 ?
                                                (Number) value.getDecimalValue() : value.getNumberValue() != 0 ?
                                                (Number) value.getNumberValue() : (Number) 0;
                                    } else {
                                        requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                        // This break ends the switch right after the marker, so
                                        // the num_value write below is skipped.
                                        break;
                                    }
                                } else {

                                    if (sendDefaultWhenEmpty){
                                        if (value.isValueChanged()) {
                                            numberValToAdd = value.getDecimalValue() != 0 ?
                                                    (Number) value.getDecimalValue() : value.getNumberValue() != 0 ?
                                                    (Number) value.getNumberValue() : (Number) 0;
                                        } else {
                                            numberValToAdd = value.getDecimalDefaultValue() != 0 ?
                                                    (Number) value.getDecimalDefaultValue() : value.getNumberDefaultValue() != 0 ?
                                                    (Number) value.getNumberDefaultValue() : (Number) 0;
                                        }
                                    } else {
                                        numberValToAdd = value.getDecimalValue() != 0 ?
                                                (Number) value.getDecimalValue() : value.getNumberValue() != 0 ?
                                                (Number) value.getNumberValue() : (Number) 0;
                                    }
                                }

                                requirementJson.addProperty("num_value", numberValToAdd);
                                break;

                            // Dates go out as num_value timestamps. When defaults are used and the
                            // default is not a Number, 0 is sent.
                            case DATE_TIME:
                            case DATE:

                                if (sendNull) {
                                    if (value.isValueChanged()) {
                                        numberValToAdd = value.getTimeStampValue();
                                    } else {
                                        requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                        break;
                                    }
                                }
                                else {

                                    if (value.isValueChanged() || !sendDefaultWhenEmpty) {
                                        numberValToAdd = value.getTimeStampValue();
                                    } else {
                                        if (value.getDefaultValue() instanceof Number){
                                            numberValToAdd = (Number) value.getDefaultValue();
                                        }
                                        else {
                                            numberValToAdd = 0;
                                        }
                                    }
                                }

                                requirementJson.addProperty("num_value", numberValToAdd);

                                break;

                            case BOOL:

                                boolean booleanValToAdd;
                                if (sendNull) {
                                    // In null mode the test is the boolean itself, not whether it
                                    // changed: true is sent as true, and false is sent as the
                                    // marker.
                                    if (value.getBooleanValue()) {
                                        booleanValToAdd = value.getBooleanValue();
                                    } else {
                                        requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                                        break;
                                    }
                                } else {
                                    // Outside null mode, an untouched value is replaced by the
                                    // default when defaults are requested.
                                    if (sendDefaultWhenEmpty && !value.isValueChanged()) {
                                        booleanValToAdd = value.getBooleanDefaultValue();
                                    } else {
                                        booleanValToAdd = value.getBooleanValue();
                                    }
                                }

                                requirementJson.addProperty("bool_value", booleanValToAdd);
                                break;

                            // The number is picked in steps, each overriding the last: the
                            // decimal, kept as is or cast to int when NumberUtils.wholeFlag
                            // returns 0; then the current value when set, or 0 when it is not a
                            // Number; otherwise the first entry of the type's number list. Only
                            // when both later sources are missing does the decimal-based number
                            // stay. Example: current value 4 beats decimal 2.5; with no current
                            // value and list [1.0, 2.0], 1.0 is sent. The defaults branch does the
                            // same with default values.
                            case NUM_LIST:
                                Object stringListValue;

                                if (sendNull) {
                                    if (value.isValueChanged()) {
                                        stringListValue = NumberUtils.wholeFlag((float) value.getDecimalValue()) != 0 ?
                                                (Number) value.getDecimalValue() :
                                                (Number) (int) value.getDecimalValue();

                                        if (value.getCurrentValue() != null) {
                                            if (value.getCurrentValue() instanceof Number){
                                                stringListValue = (Number) value.getCurrentValue();
                                            }
                                            else {
                                                stringListValue = (Number)(0);
                                            }
                                        } else {
                                            List<Double> numListValues = value.getTypeNumListValues();
                                            if (numListValues != null && !numListValues.isEmpty()) {
                                                stringListValue = numListValues.get(0);
                                            }
                                        }
                                    }
                                    else {
                                        requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                        break;
                                    }
                                }
                                else {

                                    if (sendDefaultWhenEmpty && !value.isValueChanged()) {

                                        stringListValue = NumberUtils.wholeFlag((float) value.getDecimalDefaultValue()) != 0 ?
                                                (Number) value.getDecimalDefaultValue() :
                                                (Number) (int) value.getDecimalDefaultValue();

                                        if (value.getDefaultValue() != null) {
                                            if (value.getDefaultValue() instanceof Number){
                                                stringListValue = (Number) value.getDefaultValue();
                                            }
                                            else {
                                                stringListValue = (Number)(0);
                                            }
                                        } else {
                                            List<Double> numListValues = value.getTypeNumListValues();
                                            if (numListValues != null && !numListValues.isEmpty()) {
                                                stringListValue = numListValues.get(0);
                                            }
                                        }
                                    } else {

                                        stringListValue = NumberUtils.wholeFlag((float) value.getDecimalValue()) != 0 ?
                                                (Number) value.getDecimalValue() :
                                                (Number) (int) value.getDecimalValue();

                                        if (value.getCurrentValue() != null) {
                                            if (value.getCurrentValue() instanceof Number){
                                                stringListValue = (Number) value.getCurrentValue();
                                            }
                                            else {
                                                stringListValue = (Number)(0);
                                            }
                                        } else {
                                            List<Double> numListValues = value.getTypeNumListValues();
                                            if (numListValues != null && !numListValues.isEmpty()) {
                                                stringListValue = numListValues.get(0);
                                            }
                                        }
                                    }
                                }

                                requirementJson.addProperty("num_value", (Number) stringListValue);
                                break;

                            // Enums go out as num_value, looked up by name from the current or the
                            // default value.
                            case ENUM:

                                if (sendNull) {
                                    if (value.isValueChanged()) {
                                        numberValToAdd = value.getValueByName();
                                    } else {
                                        requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                        break;
                                    }
                                }
                                else if (sendDefaultWhenEmpty && !value.isValueChanged()) {
                                    numberValToAdd = value.getDefaultValueByName();
                                } else {
                                    numberValToAdd = value.getValueByName();
                                }

                                requirementJson.addProperty("num_value", numberValToAdd);
                                break;
                        }
                    } else {
                        return null;
                    }

                    result.add(requirementJson);
                }
            }

            // Values without a matching requirement in the list are sent as null
            if (values != null && !values.isEmpty()) {
                // Each value is checked against every requirement in the passed list; a match
                // means it was already written above. An unmatched value is looked up in the
                // global requirements set and, when found with a value type, gets an entry holding
                // the marker in its type's field. A value with no template in that set is dropped.
                int typeRequirementsSize = requirements.size();

                for (RequirementValue value : values) {
                    boolean containsRequirement = false;

                    for (int i = 0; i < typeRequirementsSize; i++) {
                        Requirement requirement = requirements.get(i);

                        if (requirement != null && value.matchesRequirement(requirement)) {

                            containsRequirement = true;
                            break;
                        }
                    }

                    if (!containsRequirement) {
                        RequirementsSet set = RequirementsManager.getInstance().getRequirementsSet();

                        if (set != null) {
                            Requirement extraRequirement = value.findRequirement(set.getRequirements());

                            if (extraRequirement != null) {
                                Requirement.Value requirementValue = extraRequirement.getValue();

                                if (requirementValue != null && requirementValue.getValueType() != null) {
                                    JsonObject requirementJson = new JsonObject();
                                    requirementJson.addProperty("id", extraRequirement.getRequirementId());

                                    switch (requirementValue.getValueType()) {

                                        case STR:
                                            requirementJson.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                                            break;
                                        case NUM:
                                        case NUM_LIST:
                                        case ENUM:
                                        case DATE:
                                        case DATE_TIME:
                                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                            break;
                                        case BOOL:
                                            requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                                            break;
                                    }

                                    result.add(requirementJson);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Used by buildOrderJson when no requirements are known: the same in-place cast and add as
     * addRequirementsToJson, but the array holds null markers for the preliminary order's values.
     */
    public static JsonObject addOrderRequirementsToJson(JsonElement order, String arrayName) {
        JsonObject result = null;

        if (order != null) {
            result = (JsonObject) order;
            JsonArray requirementsJson = buildNullRequirementsArray();

            if (requirementsJson != null) {
                result.add(arrayName, requirementsJson);
            }
        }

        return result;
    }

    /**
     * Matches each of the preliminary order's values to the first fitting template in the global
     * set and emits the id with a marker in the field for its type. Returns null when the set, its
     * templates, the order or its values are missing or empty, when nothing matches, or when every
     * match was skipped.
     */
    private static JsonArray buildNullRequirementsArray() {
        JsonArray result = null;

        RequirementsSet set = RequirementsManager.getInstance().getRequirementsSet();
        if (set == null) {
            return result;
        }

        List<Requirement> templates = set.getRequirements();
        if (templates == null || templates.isEmpty()) {
            return result;
        }

        PreliminaryOrder order = OrderManager.getInstance().getPreliminaryOrder();
        if (order == null) {
            return result;
        }

        List<RequirementValue> values = order.getRequirementValues();
        if (values == null || values.isEmpty()) {
            return result;
        }

        List<Requirement> requirements = new ArrayList<>();

        for (RequirementValue value : values) {
            for (Requirement requirement : templates) {
                if (value.matchesRequirement(requirement)) {
                    requirements.add(new Requirement(requirement));
                    break;
                }
            }
        }

        if (requirements.isEmpty()) {
            return result;
        }

        result = new JsonArray();

        for (Requirement requirement : requirements) {

            Requirement.Value value = requirement.getValue();

            if (value != null && value.getValueType() != null) {

                JsonObject requirementJson = new JsonObject();
                requirementJson.addProperty("id", requirement.getRequirementId());

                switch (value.getValueType()) {

                    case STR:
                        requirementJson.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                        break;

                    case NUM:
                    case NUM_LIST:
                    case ENUM:
                        requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        break;

                    case BOOL:
                        requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                        break;

                    // Types without a case here, such as DATE and DATE_TIME, get no entry and the
                    // loop moves on.
                    default:
                        continue;
                }

                result.add(requirementJson);
            }
        }

        if (result.size() <= 0) {
            result = null;
        }

        return result;
    }

    /**
     * True only when all four hold: gpay is chosen, bonuses are not used, gpay is not ready, and
     * OrderManager reports the order as paid.
     */
    public boolean isCashlessOnlyPaymentAllowed() {
        boolean result = false;

        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.getPaymentOptions().isGpayPayment()
                && !paymentManager.getPaymentOptions().isUseBonus()
                && !paymentManager.isGpayReady()
                && OrderManager.getInstance().isOrderPaid()) {

            result = true;
        }

        return result;
    }

    /**
     * A null draft gives false; otherwise departure and destination must both exist and have
     * coordinates. Intermediate points are not checked here.
     */
    public boolean hasValidRouteEndpoints() {
        boolean result = false;

        Order2 draftOrder = OrderManager.getInstance().getDraft();
        if (draftOrder == null) {
            return result;
        }

        AddressBeforeCreating startAddress = OrderManager.getInstance().getDraft().getDeparture();
        AddressBeforeCreating finishAddress = OrderManager.getInstance().getDraft().getDestination();

        if (startAddress != null && finishAddress != null) {

            if (startAddress.hasCoordinates() && finishAddress.hasCoordinates()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Expects a draft with a non-null address list. True when any non-null point, first and last
     * included, lacks coordinates; null points are skipped.
     */
    public boolean hasInvalidRoutePoint() {
        boolean result = false;

        List<AddressBeforeCreating> routePoints = Collections.unmodifiableList(OrderManager.getInstance().getDraft().getAddresses());
        AddressBeforeCreating point;
        int pointsTotal = routePoints.size();

        for (int i = 0; i < pointsTotal; i++) {
            point = routePoints.get(i);

            if (point != null) {
                if (!point.hasCoordinates()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Checks only indexes 1 to size minus 2, leaving out the first and last points. Example: four
     * points check indexes 1 and 2, three points check index 1, and two or fewer return false at
     * once.
     */
    public boolean hasInvalidMiddleRoutePoint() {
        boolean result = false;

        List<AddressBeforeCreating> routePoints = Collections.unmodifiableList(OrderManager.getInstance().getDraft().getAddresses());
        AddressBeforeCreating point;
        int pointsTotal = routePoints.size() - 1;

        if (pointsTotal <= 1) {
            return result;
        }

        for (int i = 1; i < pointsTotal; i++) {
            point = routePoints.get(i);

            if (point != null) {
                if (!point.hasCoordinates()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Exact string match on card ids; null cards are skipped, and an empty id or an empty or null
     * list gives false.
     */
    public boolean containsPaymentCard(String cardId, List<BankCard> cards) {
        boolean result = false;

        if (TextUtils.isEmpty(cardId)) {
            return result;
        }

        if (cards != null && !cards.isEmpty()) {
            for (BankCard card : cards) {
                if (card != null && card.getCardId().equals(cardId)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public JsonObject buildOrderJson(long orderId, int crewGroup) {
        JsonObject result = null;

        if (orderId <= 0) {
            return result;
        }

        OrderManager orderManager = OrderManager.getInstance();
        PreliminaryOrder processingOrder = orderManager.getPreliminaryOrder();

        // A new PreliminaryOrder for orderId is made only when OrderManager holds none.
        if (processingOrder == null) {
            processingOrder = new PreliminaryOrder(orderId);
        }

        boolean currentStateCancelable = isCurrentOrderInStateSet();
        boolean unauthorized = isUnauthorized();

        // In either case a copy built with the unauthorized flag replaces the order before it is
        // serialized.
        if (currentStateCancelable || unauthorized) {
            processingOrder = new PreliminaryOrder(processingOrder, unauthorized);
        }

        GsonBuilder orderBuilder = new GsonBuilder();
        orderBuilder.excludeFieldsWithoutExposeAnnotation();

        // Nulls are written only for an authorized order outside the driver-refused states, so
        // fields holding null are sent explicitly in that case.
        if (!currentStateCancelable && !unauthorized) {
            orderBuilder.serializeNulls();
        }

        Gson gson = orderBuilder.create();
        String orderJsonString = gson.toJson(processingOrder);

        try {
            JsonElement orderElement = JsonParser.parseString(orderJsonString);

            if (orderElement != null) {

                if (currentStateCancelable) {
                    if (orderElement.isJsonObject()) {
                        result = (JsonObject) orderElement;
                    }
                } else {

                    List<Requirement> requirements = null;

                    // Authorized users get requirements for the order's crew type, unauthorized
                    // users get the full list. sendNull is on when OrderManager has a crew-group
                    // option, so untouched values then go out as markers; otherwise untouched
                    // values send their defaults.
                    if (AppSettings.getInstance().isAuthorized()) {
                        requirements = RequirementsManager.getInstance().getRequirementsForOrder(processingOrder.getCrewType(), false);
                    } else {
                        requirements = RequirementsManager.getInstance().getAllRequirements(false);
                    }

                    if (requirements != null && !requirements.isEmpty()) {
                        result = addRequirementsToJson(orderElement, requirements, "requirements", processingOrder.getRequirementValues(),orderManager.hasRequirementOption(PreliminaryOrder.OrderParamKey.CREW_GROUP), true);
                    } else {
                        result = addOrderRequirementsToJson(orderElement, "requirements");
                    }

                    // The passed crew group is set on a copy only when the order has none; the
                    // JSON is already built at this point, so it affects only the crew-group check
                    // below.
                    if (processingOrder.getCrewGroup() == null) {
                        processingOrder = new PreliminaryOrder(processingOrder, unauthorized);
                        processingOrder.setCrewGroup(crewGroup);
                    }

                    // Drop the requirements when the first one has no values or none fits the crew group
                    if (result != null) {
                        JsonElement requirementsElement = result.get("requirements");

                        if (requirementsElement != null && requirementsElement.isJsonArray()) {
                            JsonArray requirementArray = requirementsElement.getAsJsonArray();

                            if (requirementArray != null && !requirementArray.isEmpty()
                                    && requirementArray.get(0) != null) {

                                JsonObject requirementElement = (JsonObject) requirementArray.get(0);

                                if (requirementElement != null) {
                                    Set<String> valueKeys = requirementElement.keySet();

                                    // The crew-group check runs on the requirement templates with
                                    // the order that may now carry the passed crew group, not on
                                    // the JSON entries.
                                    if (valueKeys == null || valueKeys.isEmpty()
                                            || !hasMatchingCrewGroupRequirement(processingOrder, requirements)) {
                                        result.remove("requirements");
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (JsonParseException e) {
            ErrorReporter.getInstance().reportError(e);
        }

        return result;
    }

    /**
     * True when any of five things holds: cash is not blocked, pre-orders are on, comments are on,
     * ordering for someone else is on, or the current crew type has type requirements. A null crew
     * type counts as having no requirements.
     */
    public boolean isOrderFormNeeded() {
        boolean result = false;

        boolean bonusPaymentAllowed = PaymentManager.getInstance().isCashNotBlocked();
        boolean promoEnabled = OrderManager.getInstance().isPreOrderEnabled();
        boolean isOrderCommentEnabled = OrderManager.getInstance().isCommentEnabled();
        boolean friendOrderOptionEnabled = OrderManager.getInstance().isOrderForOtherEnabled();

        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean haveRequirements = false;

        if (crewType != null) {
            List<Requirement> requirements = RequirementsManager.getInstance().getTypeRequirements(crewType);

            if (requirements != null && !requirements.isEmpty()) {
                haveRequirements = true;
            }
        }

        if (bonusPaymentAllowed || promoEnabled || isOrderCommentEnabled
                || friendOrderOptionEnabled || haveRequirements) {

            result = true;
        }

        return result;
    }

    public void clearAccelerationValue(String orderId, String offerId) {

        // Does nothing unless both ids are non-empty.
        if (orderId != null && !orderId.isEmpty()
                && offerId != null && !offerId.isEmpty()) {
            Preferences.remove(buildAccelerationKey(orderId, offerId));
        }
    }

    /**
     * Unlike the get and clear calls, saving checks neither id.
     */
    public void saveAccelerationValue(String value, String orderId, String offerId) {
        Preferences.putString(buildAccelerationKey(orderId, offerId), value);
    }

    /**
     * Returns normally only when the server answers code 0. A missing token, an unusable response,
     * a non-zero code or a parse error all end in IOException, with parse errors reported first.
     */
    public void notifyDriver(long orderId) throws IOException {

        String authToken = AppSettings.getInstance().getAuthToken();

        if (authToken != null && !authToken.isEmpty()) {

            JsonObject param = buildOrderIdJson(orderId);
            if (param != null) {
                Response<JsonObject> response = ApiClient.getInstance().notifyDriver(authToken, param);

                if (response != null && response.body() != null) {
                    JsonObject responseJson = response.body();

                    try {
                        int code = responseJson.get("code").getAsInt();

                        if (code != 0) {
                            // Thrown inside the try but not one of the caught types, so it leaves
                            // the method at once.
                            throw new IOException();
                        }
                        return;

                    } catch (JsonParseException | IllegalStateException e) {
                        ErrorReporter.getInstance().reportError(e);
                    }
                } else {
                    ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
                }
            }
        } else {
            ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
        }

        throw new IOException();
    }

    /**
     * Null params or an empty token throw IllegalStateException; everything after the request
     * becomes an OrderUpdateResult instead of an exception.
     */
    public PreliminaryOrder.OrderUpdateResult updateOrder(JsonObject updateParams) throws IllegalStateException {
        if (updateParams == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        String authToken = AppSettings.getInstance().getAuthToken();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("auth token cannot be null");
        }

        Response<JsonObject> response = ApiClient.getInstance().updateOrderParams(authToken, updateParams);

        PreliminaryOrder.OrderUpdateResult orderUpdateResult;

        if (response != null && response.body() != null) {
            JsonObject responseJson = response.body();

            try {
                int code = responseJson.get("code").getAsInt();
                orderUpdateResult = new PreliminaryOrder.OrderUpdateResult();
                orderUpdateResult.code = code;

                // Code 0 yields a result with only the code set. A non-zero code copies message,
                // incorrect_field and can_create_order from data when each is present; absent ones
                // keep their defaults.
                if (code != 0) {
                    JsonElement dataElement = responseJson.get("data");
                    if (dataElement != null && dataElement.isJsonObject()) {

                        JsonElement messageElement = dataElement.getAsJsonObject().get("message");
                        JsonElement incorrectFieldElement = dataElement.getAsJsonObject().get("incorrect_field");
                        JsonElement canCreateOrderElement = dataElement.getAsJsonObject().get("can_create_order");

                        if (messageElement != null) {
                            orderUpdateResult.message = messageElement.getAsString();
                        }

                        if (incorrectFieldElement != null) {
                            orderUpdateResult.incorrectField = incorrectFieldElement.getAsString();
                        }

                        if (canCreateOrderElement != null) {
                            orderUpdateResult.canCreateOrder = canCreateOrderElement.getAsBoolean();
                        }
                    }
                }

                return orderUpdateResult;

            } catch (JsonParseException | IllegalStateException e) {
                // A parse error falls through to the ERROR_CODE result with an empty message
                // below.
                ErrorReporter.getInstance().reportError(e);
            }
        }
        ErrorReporter.getInstance().log(OrderRemoteHelper.class, "Не удалось выполнить метод обновления заказа, response или response.body null");
        orderUpdateResult = new PreliminaryOrder.OrderUpdateResult();
        orderUpdateResult.code = PreliminaryOrder.ERROR_CODE;
        orderUpdateResult.message = "";

        return orderUpdateResult;
    }

    /**
     * Cancels with a penalty sum taken from AddressRepository's last value. Success is code 0, and
     * the analytics event fires only then and only for a sum above zero. Every other path, a
     * missing token included, throws IOException.
     */
    public void cancelOrder(Order orderToCancel) throws IOException {

        String authToken = AppSettings.getInstance().getAuthToken();
        double orderCancelPenaltySum = AddressRepository.getInstance().getLastValue();

        if (authToken != null && !authToken.isEmpty()) {

            JsonObject param = buildCancelOrderParams(orderToCancel, orderCancelPenaltySum);

            if (param != null) {
                Response<JsonObject> response = ApiClient.getInstance().cancelOrderWithPenalty(authToken, param);

                if (response != null && response.body() != null) {
                    JsonObject responseJson = response.body();

                    try {
                        int code = responseJson.get("code").getAsInt();

                        // A non-zero code throws an IOException with no message, which the catch
                        // below does not take.
                        if (code != 0) {
                            throw new IOException();
                        }

                        if (orderCancelPenaltySum > 0) {
                            notifyPenaltyOrderCancel();
                        }

                        return;

                    } catch (JsonParseException | IllegalStateException e) {
                        ErrorReporter.getInstance().reportError(e);
                    }
                } else {
                    ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить метод отмены заказа, response или response.body null");
                }
            } else {
                ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            }
        }
        throw new IOException("request param error");
    }

    /**
     * Same flow as cancelOrder without a penalty sum or analytics; a non-zero code throws with
     * request unsuccessful, and other failures with request param error.
     */
    public void cancelOrderSimple(Order orderToCancel) throws IOException {

        String authToken = AppSettings.getInstance().getAuthToken();

        if (authToken != null && !authToken.isEmpty()) {
            JsonObject param = buildOrderIdJsonFromOrder(orderToCancel);

            if (param != null) {
                Response<JsonObject> response = ApiClient.getInstance().cancelOrderRequest(authToken, param);

                if (response != null && response.body() != null) {
                    JsonObject responseJson = response.body();

                    try {
                        int code = responseJson.get("code").getAsInt();

                        if (code != 0) {
                            throw new IOException("request unsuccessful");
                        }

                        return;

                    } catch (JsonParseException | IllegalStateException e) {
                        ErrorReporter.getInstance().reportError(e);
                    }
                } else {
                    ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить метод отмены заказа, response или response.body null");
                }
            } else {
                ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            }
        }
        throw new IOException("request param error");
    }

    /**
     * A non-zero code throws DriverConnectException instead of IOException; a missing token, an
     * unusable response or a parse error ends in IOException.
     */
    public void connectWithDriver(Order order) throws IOException, OrderRemoteHelper.DriverConnectException {

        String authToken = AppSettings.getInstance().getAuthToken();

        if (authToken != null && !authToken.isEmpty()) {

            JsonObject param = buildOrderIdJson(order.getOrderId());
            if (param != null) {
                Response<JsonObject> response = ApiClient.getInstance().connectDriverRequest(authToken, param);

                if (response != null && response.body() != null) {
                    JsonObject responseJson = response.body();

                    try {
                        int code = responseJson.get("code").getAsInt();

                        if (code != 0) {
                            throw new OrderRemoteHelper.DriverConnectException();
                        }
                        return;

                    } catch (JsonParseException | IllegalStateException e) {
                        ErrorReporter.getInstance().reportError(e);
                    }
                } else {
                    ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
                }
            }
        } else {
            ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
        }

        throw new IOException();
    }

    /**
     * Checks the token, the order and its creation token before building the body, each with
     * IllegalStateException, and sends the creation token's string form next to the body. A parsed
     * response is returned whatever its code; an empty response or a syntax error gives a response
     * with code -1.
     */
    public OrderForCreatingResponse createOrder(String authToken, Order2 order) throws JsonParseException, IllegalStateException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (order == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (order.getOrderToken() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject orderJson = buildCreateOrderJson(order);

        if (orderJson == null) {
            throw new IllegalStateException("request param error");
        }

        Response<JsonObject> response = ApiClient.getInstance().createOrderRequest(authToken, order.getOrderToken().toString(), orderJson);
        OrderForCreatingResponse result;

        if (response != null && response.body() != null) {
            JsonObject responseJson = response.body();

            try {
                // The parser skips final, transient and static fields of the response class.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        )
                        .create();

                result = gson.fromJson(responseJson, OrderForCreatingResponse.class);

                return result;

            } catch (JsonSyntaxException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
        ErrorReporter.getInstance().log(OrderRemoteHelper.class, "Не удалось выполнить метод создания заказа, response или response.body null");
        result = new OrderForCreatingResponse();
        result.setCode(-1);

        return result;
    }

    /**
     * Null when either id is null or empty, or when nothing is stored under the key.
     */
    public String getAccelerationValue(String orderId, String offerId) {

        String result = null;

        if ((orderId != null && !orderId.isEmpty())
                && (offerId != null && !offerId.isEmpty())) {

            result = Preferences.getString(buildAccelerationKey(orderId, offerId));
        }

        return result;
    }

    /**
     * Like getClientPaymentMethods, but for the client attached to the current order and looked up
     * by its id; no order, an id of zero or below, or an unknown client give a new empty list.
     */
    public List<BankCard> getCurrentOrderPaymentMethods() {

        List<BankCard> result;

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {

                ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfoById(clientId);

                if (clientInfo != null) {

                    if(clientInfo.usesClientCards()){
                        String clientIdString = clientInfo.getClientId();
                        result = PaymentManager.getInstance().getCardsForClient(clientIdString);
                    }else{
                        result = PaymentManager.getInstance().getCardsList();
                    }
                } else {
                    result = new ArrayList<BankCard>();
                }

            } else {
                result = new ArrayList<BankCard>();
            }
        } else {
            result = new ArrayList<BankCard>();
        }

        return result;
    }

    /**
     * Sets the route on the passed response and returns that same object; when getOrderRoute
     * throws, the route is left unchanged.
     */
    public OrderForStateResponse fillOrderRoute(OrderForStateResponse order) throws IOException, IllegalArgumentException {
        order.setRoute(getOrderRoute(order.getOrderId()));
        return order;
    }

    /**
     * Checks the id, then the token, each with IllegalArgumentException. Code 0 parses data.route
     * into points; codes 116 and 104 give an empty list; any other code throws IOException. Parse
     * and state errors are reported and end in the final IOException.
     */
    public ArrayList<GeoPoint2> getOrderRoute(long orderId) throws IOException, IllegalArgumentException {
        String authToken = AppSettings.getInstance().getAuthToken();

        if (orderId <= 0) {
            throw new IllegalArgumentException("order id cannot be empty");
        }

        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("unauthorized access");
        }

        String vtmGroup = VtmGroupProvider.getInstance().getVtmKey();
        Response<JsonObject> response = ApiClient.getInstance().fetchOrderRoute(orderId, authToken, vtmGroup);
        ArrayList<GeoPoint2> result = null;

        if (response != null && response.body() != null) {
            JsonObject responseJson = response.body();

            try {
                int code = responseJson.get("code").getAsInt();

                if (code == 0) {
                    JsonArray points = responseJson.get("data").getAsJsonObject().get("route").getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC
                            )
                            .create();

                    // The TypeToken keeps the GeoPoint2 element type so Gson builds GeoPoint2
                    // objects rather than maps.
                    result = gson.fromJson(points, new TypeToken<ArrayList<GeoPoint2>>() {
                    }.getType());

                } else if (code == 116 || code == 104) {
                    result = new ArrayList<>();
                } else {
                    throw new IOException("unsuccessful request");
                }
                return result;
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
        throw new IOException("request body = null");
    }

    /**
     * Same index range as hasInvalidMiddleRoutePoint, testing isFavorite instead of coordinates.
     */
    public boolean hasFlaggedIntermediatePoint() {
        boolean result = false;

        List<AddressBeforeCreating> routePoints = Collections.unmodifiableList(OrderManager.getInstance().getDraft().getAddresses());
        AddressBeforeCreating point;
        int pointsTotal = routePoints.size() - 1;

        if (pointsTotal <= 1) {
            return result;
        }

        for (int i = 1; i < pointsTotal; i++) {
            point = routePoints.get(i);

            if (point != null) {
                if (point.isFavorite()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * A real crew type answers from its own flag; a null type or the default type falls back to
     * the default-crew feature flag.
     */
    public boolean isCurrentCrewFlagSet() {
        boolean result = false;

        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();

        if (type != null && !(type instanceof DefaultCrewType)) {
            result = type.isFlagSet();
        } else {
            result = FeatureFlags.isDefaultCrewFeatureOn();
        }

        return result;
    }

    /**
     * Same rule as isCurrentCrewFlagSet, applied to the given type.
     */
    public boolean isCrewTypeFlagSet(CrewType crewType) {
        boolean result;

        if (crewType != null && !(crewType instanceof DefaultCrewType)) {
            result = crewType.isFlagSet();
        } else {
            result = FeatureFlags.isDefaultCrewFeatureOn();
        }

        return result;
    }

    /**
     * Sends the order's current change form to the order server.
     */
    public PreliminaryOrder.OrderUpdateResult updateOrder(Order order) {
        // buildOrderJson returns null for an id of zero or below or on a parse failure, and the
        // update then throws IllegalStateException.
        return updateOrder(buildOrderJson(order.getOrderId(), order.getCrewGroupId()));
    }

    /**
     * The client is done with the order: it is no longer followed live.
     */
    public void finishOrder(Order order) {
        OrderApi.removeActiveOrderId(order.getOrderId());
    }

    /**
     * Forgets what the device remembered about the order.
     */
    public void resetOrderCache(long orderId) {
        OrderApi.removeOrderMarks(String.valueOf(orderId));
    }

    /**
     * Order id and token are joined with underscores: order "12" and token "ab" give
     * order_requirements_12_ab.
     */
    private String buildRequirementsKey(String orderId, String token) {
        return "order_requirements_" + orderId + "_" + token;
    }

    /**
     * Keeps the requirements JSON the order was sent with.
     */
    public void saveRequirements(String json, String orderId, String token) {
        Preferences.putString(buildRequirementsKey(orderId, token), json);
    }

    /**
     * Null when none were kept.
     */
    public String getRequirementsJson(String orderId, String token) {
        return Preferences.getString(buildRequirementsKey(orderId, token));
    }

    /**
     * Removes the entry saved under the same order id and token.
     */
    public void clearRequirements(String orderId, String token) {
        Preferences.remove(buildRequirementsKey(orderId, token));
    }

    /**
     * The current order is over and waits for its payment (pay_type_defined) or the client's rating.
     */
    public boolean isFeedbackPending() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && (order.isRatingAllowed() || order.isPayTypeDefined());
    }

    /**
     * Tips can be left on an order of a known tariff when the company takes them.
     */
    public boolean isTipsAvailable(Integer crewGroup) {
        return crewGroup != null && FeatureFlags.isTipsAllowed();
    }
}
