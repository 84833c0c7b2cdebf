/*
 * Rebuilds the current order draft and related selections from an order-history item, so a past
 * ride can be repeated or reversed. The restore methods write into shared singletons: the route
 * goes into OrderManager's draft, payment choices into PaymentManager's options, the client into
 * ClientInfoProvider, and crew type and requirements into CrewTypeManager and RequirementsManager.
 * Call order matters. resolveCrewType and restorePaymentMethod read the current client, so
 * restoreClientInfo changes what they pick. restoreRouteFromTitle edits whatever departure the
 * draft already holds.
 */
package app.history;

import android.text.TextUtils;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import app.util.NumberUtils;

import app.order.OrderManager;

import app.crew.CrewTypeManager;

import app.order2.Order2;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;

import crewmodels.CrewTypeList;

import il.SavedAddressType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import requirementvalues.RequirementValue;

import requirements.RequirementsManager;

import features.FeatureFlags;

public class OrderRestorer {

    /**
     * Picks the crew type for the item's crew group, returning a DefaultCrewType when the item has
     * no group or no crew types are loaded. Without a client filter a matching id is taken at
     * once; with a filter it is taken only if the client's group ids include it. Example: group 5
     * with loaded types 3 and 5. No filter gives 5; a filter that allows only 3 gives 3 through
     * the fallback below.
     */
    private CrewType resolveCrewType(OrdersHistoryItem item) {
        CrewType defaultCrewType = new DefaultCrewType();

        CrewType groupCrew = item.getCrewGroup();
        if (groupCrew == null) {
            return defaultCrewType;
        }

        int crewId = groupCrew.getId();
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();

        // Without a current client there is no filter and the id list is empty.
        boolean isFilteredCrews = clientInfo != null && clientInfo.hasCrewGroupFilter();
        List<Integer> crewIds;

        if (clientInfo != null) {
            crewIds = clientInfo.getCrewGroupIds();
        } else {
            crewIds = new ArrayList<>();
        }

        CrewTypeList crewTypeList = CrewTypeManager.getInstance().getCurrentState();
        if (crewTypeList == null) {
            return defaultCrewType;
        }

        List<CrewType> crewTypes = Collections.unmodifiableList(crewTypeList.getCrewTypes());
        if (crewTypes.isEmpty()) {
            return defaultCrewType;
        }

        CrewType currentType = defaultCrewType;

        for (CrewType crewType : crewTypes) {

            if (!crewType.getId().equals(crewId)) {
                continue;
            }

            if (!isFilteredCrews) {
                currentType = crewType;
                break;
            }

            // With a filter the loop does not break, so the last accepted match is kept.
            if (crewIds != null && crewIds.contains(crewId)) {
                currentType = crewType;
            }

        }

        // When no match is accepted, the first loaded type is used instead of the default.
        if (currentType instanceof DefaultCrewType && !crewTypes.isEmpty()) {
            currentType = crewTypes.get(0);
        }

        return currentType;
    }

    /**
     * True exactly when CrewTypeManager reports its option as not enabled.
     */
    public boolean isCarSelectionAllowed() {
        return !CrewTypeManager.getInstance().hasOptionEnabled();
    }

    public boolean isOrderAllowed() {
        return CrewTypeManager.getInstance().isCrewFeatureEnabled();
    }

    /**
     * OrderManager's comment setting decides which flag applies: the departure flag when it is on,
     * the destination flag otherwise. restoreAddresses uses the result to accept stops and end
     * points that are not valid.
     */
    public boolean isPreOrderAllowed() {
        if (OrderManager.getInstance().isCommentEnabled()) {
            return FeatureFlags.isAnyDepartureAllowed();
        } else {
            return FeatureFlags.isAnyDestinationAllowed();
        }
    }

    public boolean isDepartureEnabled() {
        return FeatureFlags.isAnyDepartureAllowed();
    }

    /**
     * Returns the input unchanged when either list is null or empty. Otherwise each
     * non-acceleration requirement that shares an id with a value yields a copy with that value
     * applied. Originals are then appended when Requirement.equals finds them absent from the
     * result. Copies come first, so the order can change, and two values with the same id give two
     * copies.
     */
    public List<Requirement> mergeRequirements(List<Requirement> requirements, List<RequirementValue> values) {
        if (requirements == null || requirements.isEmpty() || values == null || values.isEmpty()) {
            return requirements;
        }

        List<Requirement> updatedRequirements = new ArrayList<>(requirements.size());

        for (Requirement requirement : requirements) {

            for (RequirementValue value : values) {
                if (requirement != null && value != null && !requirement.isAcceleration() && requirement.getRequirementId() == value.getRequirementId()) {
                    // Only the copy is changed; the requirement passed in keeps its value.
                    Requirement currentRequirement = new Requirement(requirement);
                    Requirement.Value requirementValue = currentRequirement.getValue();

                    // A requirement without a value object gets no copy here and is only appended
                    // by the final loop.
                    if (requirementValue != null) {

                        Object newValue;
                        double max;
                        double min;

                        switch (requirementValue.getValueType()) {
                            case BOOL:
                                if (value.getBoolValue() != null) {
                                    newValue = value.getBoolValue();
                                    requirementValue.setCurrentValue(newValue);
                                }
                                break;

                            case NUM:
                                if (value.getNumValue() == null) {
                                    break;
                                }

                                min = requirementValue.getTypeNumMinValue();
                                max = requirementValue.getTypeNumMaxValue();

                                // Decimal values are rounded to the number of fraction digits the
                                // requirement supports. They are applied only when they differ
                                // from the current value and lie within min and max, inclusive.
                                // Example: 2.345 with two supported digits has three digits, so
                                // NumberUtils.round cuts it to two, and it is set if it lies
                                // within the range.
                                if(requirementValue.isDecimalValue()){
                                    //double
                                    int fraction = NumberUtils.getFractionDigits(value.getNumValue().floatValue());
                                    //Количество знаков которое поддерживает дополнительная услуга
                                    int fractionLimit = requirementValue.getTypeNumFracLen();
                                    // Digits are counted on the float form of the value, but the
                                    // double form is what gets rounded and stored.
                                    double receivedValue = value.getNumValue();

                                    //Если количество получаемых знаков действительно больше
                                    //чем поддерживает услуга - просто уменьшаем их количество
                                    //иначе оставляем как есть
                                    receivedValue = (fraction > fractionLimit) ? NumberUtils.round(receivedValue, fractionLimit): receivedValue;

                                    //Если данные отличаются, устанавливаем новые значения
                                    if(requirementValue.getDecimalValue() != receivedValue){
                                        //Value не больше или равен максимальному
                                        //И не меньше или равен минимальному
                                        if((receivedValue <= max) && (receivedValue >= min)){
                                            newValue = receivedValue;
                                            requirementValue.setCurrentValue(newValue);
                                        }
                                    }
                                } else {
                                    //Int
                                    //Если данные отличаются
                                    long receivedValue = value.getNumValue().longValue();
                                    // longValue drops the fraction, so 3.7 becomes 3 before the
                                    // range check. With min 1 and max 4, a value of 5 is ignored
                                    // and the current value stays.
                                    if(requirementValue.getNumberValue() != (receivedValue)){
                                        //Value не больше или равен максимальному
                                        //И не меньше или равен минимальному
                                        if((receivedValue <= max) && (receivedValue >= min)){
                                            newValue = receivedValue;
                                            requirementValue.setCurrentValue(newValue);
                                        } else {
                                            //Выходят значения за лимиты, не применяем дополнительную услугу
                                        }
                                    }
                                }
                                break;

                            case NUM_LIST:

                                if (value.getNumValue() == null) {
                                    break;
                                }
                                // The number is applied only when it equals an allowed entry
                                // exactly as a double. Example: allowed entries 1.0 and 2.5 accept
                                // 2.5 but not 2.4.
                                double triggerValue;
                                if (value.getNumValue() != null) {
                                    triggerValue = value.getNumValue();
                                } else {
                                    triggerValue = 0;
                                }
                                List<Double> numbsList = requirementValue.getTypeNumListValues();

                                if (numbsList != null && !numbsList.isEmpty()) {
                                    for (Double number : numbsList) {
                                        if (number != null && number == triggerValue) {
                                            requirementValue.setCurrentValue(triggerValue);
                                        }
                                    }
                                }
                                break;

                            case ENUM:

                                if (value.getNumValue() == null) {
                                    break;
                                }

                                // The number is truncated to an index. Example: with three
                                // options, 1 selects the second string and 3 leaves the value
                                // unchanged.
                                int pos;

                                if (value.getNumValue() != null) {
                                    pos = value.getNumValue().intValue();
                                } else {
                                    pos = 0;
                                }

                                //Приходит число это индекс в списке возможных значений
                                List<String> typeStrListValues = requirementValue.getTypeStrListValues();
                                if ((typeStrListValues != null) && (typeStrListValues.size() > pos)) {
                                        newValue = typeStrListValues.get(pos);
                                        requirementValue.setCurrentValue(newValue);
                                }
                                break;

                            // The text is set only when it differs from the current string; either
                            // way the copy is added below.
                            case STR:
                                //Строка
                                if (value.getStringValue() != null) {
                                    String string = value.getStringValue();
                                    newValue = string;

                                    //Проверяем отличаются ли значения
                                    if (!string.equals(requirementValue.getStringValue())) {
                                        requirementValue.setCurrentValue(newValue);
                                    }
                                }
                                break;

                            default:
                                //Нет такого типа
                                break;
                        }

                        // The copy is added even when nothing was applied, for example when the
                        // saved value was null or out of range.
                        updatedRequirements.add(currentRequirement);
                    }
                }
            }
        }

        // Appends the requirements that got no copy, in their original order, after the copies.
        for (Requirement requirement : requirements) {
            if (!updatedRequirements.contains(requirement)) {
                updatedRequirements.add(requirement);
            }
        }

        return updatedRequirements;
    }

    /**
     * A client id of 0 is treated as no client and gives null; any other id is looked up through
     * ClientInfoProvider. The item's details must not be null.
     */
    public ClientInfo resolveClientInfo(OrdersHistoryItem item) {
        if (item == null) {
            return null;
        }

        int clientId = item.getHistoryItemDetails().getClientId();

        if (clientId != 0) {
            return ClientInfoProvider.getInstance().getClientById(clientId);
        }

        return null;
    }

    /**
     * Builds a start address and fills entrance, apartment and comment from the raw-title text
     * after the asterisk. If any part is found, entrance needs isFeatureAvailable and apartment
     * needs isCardPayEnabled, and each must give NumberUtils.toInt a result other than -1. A
     * non-empty comment is set as is. If no part is found but detail text exists, the whole text
     * becomes the comment when either flag is on. Empty detail text changes nothing.
     */
    public AddressBeforeCreating createAddressState(AddressData address) {
        if (address == null) {
            return null;
        }

        OrderManager orderManager = OrderManager.getInstance();

        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);

        String addressWithDetails = addressBeforeCreating.extractAfterAsterisk(address.getRawTitle());
        String entrance = AddressBeforeCreating.extractEntrance(addressWithDetails);
        String appartment = AddressBeforeCreating.extractApartment(addressWithDetails);
        String comment = AddressBeforeCreating.extractComment(addressWithDetails);

        if ((entrance != null && !entrance.isEmpty()) || (appartment != null && !appartment.isEmpty()) || (comment != null && !comment.isEmpty()) || (addressWithDetails == null || addressWithDetails.isEmpty())) {
            if ((entrance != null && !entrance.isEmpty()) || (appartment != null && !appartment.isEmpty()) || (comment != null && !comment.isEmpty())) {
                // -1 is read as "not a number", so an entrance written as -1 is skipped as well.
                if (NumberUtils.toInt(entrance) != -1 && orderManager.isFeatureAvailable()) {
                    addressBeforeCreating.setEntranceNumber(entrance);
                }
                if (NumberUtils.toInt(appartment) != -1 && orderManager.isCardPayEnabled()) {
                    addressBeforeCreating.setApartmentNumber(appartment);
                }
                if (comment != null && !comment.isEmpty()) {
                    addressBeforeCreating.setComment(comment);
                }
            }

        } else {
            if (orderManager.isFeatureAvailable() || orderManager.isCardPayEnabled()) {
                addressBeforeCreating.setComment(addressWithDetails);
            }
        }

        return addressBeforeCreating;
    }

    // helpers

    public String getCrewTypeName(int id) {
        return CrewTypeManager.getInstance().getCrewTypeNames().get(id);
    }

    /**
     * Strips every square bracket and splits on commas with limit -1, so trailing empty fields
     * survive. Example: "[2],[15]," gives "2", "15" and "", three parts. Null or empty input gives
     * null.
     */
    public String[] splitAddressParts(String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }

        address = address.replaceAll("\\[", "");
        address = address.replaceAll("\\]", "");

        return address.split(",", -1);
    }

    // Processing

    public void restoreAddresses(OrdersHistoryItem item, boolean forward) {
        // Replaces the draft's route from the item. Forward keeps the item's order: departure is
        // the start, then the stops, then arrival as destination, or as the last stop if the item
        // had stops. Backward makes arrival the start, runs the stops reversed and ends with the
        // departure. The draft's stop list is cleared in place, set back at the end, and saved
        // addresses are cleared afterwards.
        if (item == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        Order2 order = orderManager.getDraft();

        List<AddressBeforeCreating> stops = order.getStops();
        if (stops == null) {
            stops = new ArrayList<>();
        } else {
            stops.clear();
        }

        if (forward) {

            // The preliminary info is reset before any address of the draft is changed.
            orderManager.setPreliminaryInfo(null);

            // Поехали
            AddressData orderDepartureAddress = item.getDepartureAddress();

            if (orderDepartureAddress != null && !TextUtils.isEmpty(orderDepartureAddress.getTitle())) {
                // Equivalent to isDepartureEnabled() or a valid address: an invalid departure is
                // accepted only when departures are enabled.
                if (isDepartureEnabled() || (!isDepartureEnabled() && orderDepartureAddress.isValid())) {
                    AddressBeforeCreating drainageAddress = createAddressState(orderDepartureAddress);
                    orderManager.setDraftStart(drainageAddress);

                    // The start now comes from history, so any saved departure selection is
                    // dropped.
                    SavedAddressesProvider.getInstance().clearSelection(SavedAddressType.DEPARTURE);
                }
            }

            // Stops need isOrderCountable() and a non-null list from the item. Each stop is kept
            // when it has a title and either isPreOrderAllowed() is true or the address is valid.
            List<AddressData> orderStopsAddresses = item.getStopsAddress();

            // Остановки

            if (OrderManager.getInstance().isOrderCountable() && !orderStopsAddresses.isEmpty()) {
                for (AddressData address : orderStopsAddresses) {
                    if (address != null && !TextUtils.isEmpty(address.getTitle())) {
                        if (isPreOrderAllowed() || (!isPreOrderAllowed() && address.isValid())) {
                            stops.add(new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            // The arrival is used only when isCrewSelectEnabled() is true and it has a title.
            AddressData orderDestinationAddress = item.getArrivalAddress();

            // Пункт назначения
            if (OrderManager.getInstance().isCrewSelectEnabled() && orderDestinationAddress != null && !TextUtils.isEmpty(orderDestinationAddress.getTitle())) {
                if (isPreOrderAllowed() || (!isPreOrderAllowed() && orderDestinationAddress.isValid())) {
                    // trimDetails changes the item's own address object before it is wrapped.
                    orderDestinationAddress.trimDetails();

                    AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(orderDestinationAddress);

                    // The check uses the item's stop list, not the filtered stops, so the arrival
                    // goes into stops whenever the item had any, even if all of them were
                    // rejected.
                    if (orderStopsAddresses.isEmpty()) {
                        order.setDestination(addressBeforeCreating);
                    } else {
                        stops.add(addressBeforeCreating);
                    }
                }
            }
        } else {

            OrderManager.getInstance().setPreliminaryInfo(null);

            // Поехали

            AddressData orderDestinationAddress = item.getArrivalAddress();
            if (orderDestinationAddress != null && !TextUtils.isEmpty(orderDestinationAddress.getTitle())) {
                if (isDepartureEnabled() || (!isDepartureEnabled() && orderDestinationAddress.isValid())) {
                    orderDestinationAddress.trimDetails();

                    AddressBeforeCreating drainageAddress = createAddressState(orderDestinationAddress);
                    orderManager.setDraftStart(drainageAddress);

                    SavedAddressesProvider.getInstance().clearSelection(SavedAddressType.DEPARTURE);
                }
            }

            // Copied so that reversing does not reorder the item's own list.
            List<AddressData> orderStopsAddresses = new ArrayList<>(item.getStopsAddress());

            // Остановки

            if (OrderManager.getInstance().isOrderCountable() && !orderStopsAddresses.isEmpty()) {
                Collections.reverse(orderStopsAddresses);

                for (AddressData address : orderStopsAddresses) {
                    if (address != null && !TextUtils.isEmpty(address.getTitle())) {
                        if (isPreOrderAllowed() || (!isPreOrderAllowed() && address.isValid())) {
                            stops.add(new AddressBeforeCreating(address));
                        }
                    }
                }
            }

            AddressData orderDepartureAddresses = item.getDepartureAddress();

            // Пункт назначения
            if (OrderManager.getInstance().isCrewSelectEnabled() && orderDepartureAddresses != null && !TextUtils.isEmpty(orderDepartureAddresses.getTitle())) {
                if (isPreOrderAllowed() || (!isPreOrderAllowed() && orderDepartureAddresses.isValid())) {
                    // Unlike the other addresses, the departure becomes the end point only when it
                    // is valid, even if isPreOrderAllowed() is true.
                    if (orderDepartureAddresses.isValid()) {
                        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(orderDepartureAddresses);
                        addressBeforeCreating.setEntranceNumber(null); //удаляем

                        if (orderStopsAddresses.isEmpty()) {
                            order.setDestination(addressBeforeCreating);
                        } else {
                            stops.add(addressBeforeCreating);
                        }
                    }
                }
            }
        }

        // Stores the rebuilt list, which is a new list when the draft had none.
        order.setStops(stops);

        OrderManager.getInstance().clearSavedAddresses();
    }

    /**
     * Runs only when the item has payment options; the item must not be null. Bonus use is turned
     * on only when the old order spent bonus (sum above 0) and isGpayReady() is true. The bonus
     * sum is reset to 0 either way.
     */
    public void restorePaymentOptions(OrdersHistoryItem item) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (item.getPaymentOptions() != null) {
            boolean isUseBonus = item.getPaymentOptions().getBonusSum() > 0;
            boolean isGooglePayReady = paymentManager.isGpayReady();

            if (isUseBonus && isGooglePayReady) {
                paymentOptions.setUseBonus(true);
            } else {
                paymentOptions.setUseBonus(false);
            }

            paymentOptions.setBonusSum(0);
        }
    }

    /**
     * Leaves the current client unchanged when the item records none or the lookup finds none.
     */
    public void restoreClientInfo(OrdersHistoryItem item) {
        ClientInfo clientInfo = resolveClientInfo(item);
        if (clientInfo != null) {
            ClientInfoProvider.getInstance().setCurrentClient(clientInfo);
        }
    }

    public void restoreCrewType(OrdersHistoryItem item) {
        CrewType crewType = resolveCrewType(item);
        CrewTypeManager.getInstance().selectCrewType(crewType);
    }

    /**
     * Reads entrance, apartment and comment from the departure title after its first asterisk and
     * writes them into the draft's current departure. That text must split into exactly three
     * comma-separated parts, so a comment containing a comma changes nothing. Example: "Main St
     * 1*2,15,ring" gives entrance 2, apartment 15 and comment ring.
     */
    public void restoreRouteFromTitle(OrdersHistoryItem item) {
        if (item == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        Order2 order = orderManager.getDraft();
        AddressData orderDepartureAddress = item.getDepartureAddress();
        if (orderDepartureAddress == null || !orderDepartureAddress.hasDetailsInTitle()) {
            return;
        }

        String orderTitle = orderDepartureAddress.getTitle();

        if (orderTitle == null || orderTitle.isEmpty() || !orderTitle.contains("*")) {
            return;
        }

        orderTitle = orderTitle.substring(orderTitle.indexOf("*") + 1);
        String[] splitedData = splitAddressParts(orderTitle);

        if (splitedData == null || splitedData.length != 3) {
            return;
        }

        String entrance = splitedData[0];
        String apartment = splitedData[1];
        String comment = splitedData[2];

        AddressBeforeCreating depatureAddress = order.getDeparture();
        if (depatureAddress != null) {
            if (NumberUtils.isNumber(entrance) && orderManager.isFeatureAvailable()) {
                depatureAddress.setEntranceNumber(entrance);
            }

            if (NumberUtils.isNumber(apartment) && orderManager.isCardPayEnabled()) {
                depatureAddress.setApartmentNumber(apartment);
            }
            // Parses as (non-empty comment and isFeatureAvailable) or isCardPayEnabled, so with
            // card payment enabled even an empty comment is written.
            if ((comment != null && !comment.isEmpty() && orderManager.isFeatureAvailable()) || orderManager.isCardPayEnabled()) {
                depatureAddress.setComment(comment);
            }
        }

        // Called even when the draft has no departure, in which case null is passed.
        orderManager.setDraftStart(depatureAddress);
    }

    /**
     * Chooses the payment method from the old order's type. Each case either selects a method and
     * returns, returns with the selection unchanged, or breaks to the final selectCash. Cash
     * becomes an empty type, which hits default and changes nothing, when cash is not allowed and
     * a client is current. For family-member orders, cashless may first turn into card and card
     * into cashless, depending on what the client allows.
     */
    public void restorePaymentMethod(OrdersHistoryItem item) {
        if (item == null) {
            return;
        }

        if (item.getPaymentOptions() == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // When isPaymentLocked is true, cash and plain card orders return early and keep the
        // current selection.
        boolean isTipsAvailable = PaymentManager.getInstance().isPaymentLocked();
        String paymentMethod = item.getPaymentOptions().getPaymentType();
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        boolean canConfigPayments = PaymentManager.getInstance().isCashAllowed();
        List<BankCard> cardsList;

        // Family-member orders with a current client use that client's cards; other orders use the
        // general card list.
        if (item.isFamilyMemberOrder() && clientInfo != null) {
            cardsList = PaymentManager.getInstance().getClientCards(clientInfo.getId());
        } else {
            cardsList = PaymentManager.getInstance().getCardsList();
        }

        if (paymentMethod.equalsIgnoreCase("cash") && !canConfigPayments && clientInfo != null) {
            paymentMethod = "";
        }

        if (item.isFamilyMemberOrder() && clientInfo != null) {
            if (paymentMethod.equalsIgnoreCase("cashless") && !clientInfo.isCashlessAllowed() && !paymentManager.getClientCards(clientInfo.getId()).isEmpty()) {
                // для Семейного аккаунта - загруженный способ оплаты является недоступным и пользователь имеет платежные карты
                paymentMethod = "card";
            }

            if (paymentMethod.equalsIgnoreCase("card") && (!clientInfo.isCardPaymentAllowed() || paymentManager.getClientCards(clientInfo.getId()).isEmpty()) && clientInfo.isCashlessAllowed()) {
                // пользователь НЕ имеет платежной карты и НЕ имеет доступа к картам от компании
                paymentMethod = "cashless";
            }
        }

        switch (paymentMethod) {
            case "cash":
                if (isTipsAvailable) {
                    return;
                }
                break;

            case "cashless":
            case "cashless_n_cash":
                // Parses as (client present and balance limited) ? balance > 0 : client present.
                // Example: a limited client with balance 0 falls through to cash, an unlimited
                // client selects cashless, and no client also falls to cash.
                if (clientInfo != null && clientInfo.isBalanceLimited() ? paymentManager.getClientBalance() > 0 : clientInfo != null) {
                    paymentOptions.selectCashless();
                    return;
                }
                break;

            case "card":

                // Google Pay is reselected only when it is enabled and available, otherwise the
                // order falls to cash; an Apple Pay order falls to cash as well.
                if (item.isGooglePayUsed()) {
                    if (paymentManager.isGpayEnabled() && paymentManager.isGooglePayAvailable()) {
                        paymentOptions.selectGpay();
                        return;
                    }
                } else if (item.isApplePayUsed()) {
                    break;
                } else if (isTipsAvailable) {
                    return;
                } else {
                    // Looks for the old card by id and falls back to the first listed card; the
                    // order falls to cash only when the list is empty.
                    String value = item.getPaymentOptions().getCardId();
                    BankCard orderCard = null;

                    for (BankCard card : cardsList) {
                        if (card.getCardId().equals(value)) {
                            orderCard = card;
                            break;
                        }
                    }

                    if (orderCard == null && !cardsList.isEmpty()) {
                        orderCard = cardsList.get(0);
                    }

                    if (orderCard != null) {
                        paymentOptions.selectCard(orderCard.getCardId());
                        return;
                    }
                }

                break;

            // QR is restored without further checks.
            case "qr":
                paymentOptions.selectQr();
                return;

            // Unknown types, and the empty type set above, keep the current selection.
            default:
                return;
        }

        paymentOptions.selectCash();
    }

    // requirements restoring

    public void restoreRequirements(OrdersHistoryItem item) {
        // Uses the crew type that resolveCrewType picks at this moment, which depends on the
        // current client. It merges the saved values into that type's requirements and stores the
        // result for the same type. Nothing is stored when either list is null or empty.
        List<RequirementValue> values = item.getRequirements();

        RequirementsManager requirementsManager = RequirementsManager.getInstance();
        CrewType crewType = resolveCrewType(item);
        List<Requirement> requirements = requirementsManager.getRequirements(crewType);

        if (requirements == null || requirements.isEmpty() || values == null || values.isEmpty()) {
            return;
        }

        List<Requirement> updatedRequirements = mergeRequirements(requirements, values);

        if (updatedRequirements != null) {
            requirementsManager.setRequirements(crewType, updatedRequirements);
        }
    }
}
