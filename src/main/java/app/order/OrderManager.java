package app.order;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;
import app.address3.AddressStatus;
import analytics.Analytics;
import clientinfo.ClientInfoProvider;
import config.AppConfig;
import application.ApplicationProvider;
import app.crew.CrewTypeManager;
import crewmodels.CrewTypeList;
import logging.ErrorReporter;
import app.order2.PreliminaryOrder;
import app.order2.Order;
import app.order2.OrderCache;
import app.order2.Order2;
import app.order2.OrderDraftRepository;
import app.order2.OrderOption;
import app.payment.PaymentManager;
import preferences.AppPreferences;
import ni.PriceInfo;
import promo.PromoManager;
import referral.ReferralInfo;
import requirements.RequirementsManager;
import mapmodel.GeoPoint2;
import settings.AppSettings;
import features.FeatureFlags;
import app.storage.OrderApi;
import time.TimeProvider;
import app.util.Coordinate;
import app.util.DateParser;
import app.util.GeoUtils;
import app.util.NumberFormatUtils;
import app.util.NumberUtils;
import crew.Crew;
import app.version.AppVersion;
import vtm.VtmGroupProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import p8.t_2;
import p8.v_2;

import p9.b_2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteHelper;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRouteHelper;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateCache;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader2;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.internal.RatingSender;
import ru.zenrenix.taxophone.provider.order_provider.internal.UriParser;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import app.time.TimeUtils;

import s8.a_2;
import io.reactivex.schedulers.Schedulers;

// Главный класс управления заказами
public class OrderManager {
    /**
     * Created once by getInstance; volatile so that a thread reading it outside the lock sees the
     * instance only after its constructor has finished writing the fields.
     */
    private static volatile OrderManager instance;
    /**
     * Static so it outlives the draft it came from: cachePendingAddresses fills it, and the
     * constructor moves a non-empty list into the new draft and sets it back to null, so it is
     * used at most once.
     */
    private static List<AddressBeforeCreating> pendingAddresses;
    /**
     * Zone parked by cachePendingZone; the constructor applies it only together with a non-empty
     * pendingAddresses list and then clears it.
     */
    private static PriceInfo pendingZone;
    /**
     * Error text built by validateAddresses from the departure, stop and arrival labels; emptied
     * at the start of each validation and by resetState.
     */
    private String departureErrors = "";
    /**
     * Error text built by checkAddressesForCreation; each check starts it at a single line break
     * and appends one line per invalid address.
     */
    private String arrivalErrors = "";
    /**
     * Order that the feedback variants of the option, requirement and rating methods read and
     * write; updatePreliminaryFromBase rebuilds it from the selected order on each state update,
     * and setPreliminaryOrder decides whether orderSubject receives it.
     */
    private PreliminaryOrder preliminaryOrder;
    /**
     * Status set from outside through setPaymentStatus; isPaymentStatusPending falls back to it
     * when the selected order carries no payment status of its own.
     */
    private String paymentStatus;
    private boolean isLocked;
    private boolean isStarted;
    private boolean isBlocked;
    /**
     * Time stored by setLastUpdateTime and returned unchanged by getLastUpdateTime; resetState
     * puts it back to 0.
     */
    private long lastUpdateTime;
    /**
     * Whether the last state update carried a price; together with priceFailCount it drives
     * isPriceFailed, isPriceFailedRepeatedly and isCostCalculating.
     */
    private boolean priceReceived;
    /**
     * Failures in a row, counted by updatePriceState; a received price sets it back to 0.
     */
    private int priceFailCount;
    /**
     * Set by setPendingChanges and reported by isRouteCostUpdated; cleared by resetState.
     */
    private boolean hasPendingChanges;
    /** The draft's departure came from the link the app was opened with. */
    private boolean departureFromLink;
    /**
     * Created on demand by getCreationState, replaced by setCreationResult and dropped by
     * resetCreationResult, so getCreationState never returns null.
     */
    private OrderCreationState creationResult;
    /**
     * Handed together with preliminaryInfoSubject to the draft's applyPreliminaryInfo each time
     * setPreliminaryInfo runs.
     */
    private final b_2<GeoPoint2[]> routeSubject = b_2.j0();
    /**
     * Returned by getPreliminaryInfoSubject; stashDraftAddresses also passes it the estimate after
     * removing the route from that estimate.
     */
    private final b_2<OrderPreliminaryInfo> preliminaryInfoSubject = b_2.j0();
    /**
     * Given a preliminary order by setPreliminaryOrder only when the field goes from null to a
     * value.
     */
    private final b_2<PreliminaryOrder> orderSubject = b_2.j0();
    private final b_2<Boolean> statusSubject = b_2.j0();
    /**
     * Copies of the draft's addresses made by stashDraftAddresses; restoreSavedAddresses puts them
     * back into the draft and empties the list. Protected, so a subclass can reach it.
     */
    protected List<AddressBeforeCreating> savedAddresses;
    /**
     * Held apart from the draft: pickupAddress and destinationAddress are only set and read
     * through their own setters and getters, and resetState clears both.
     */
    private AddressBeforeCreating pickupAddress;
    private AddressBeforeCreating destinationAddress;
    private boolean isAddressEditable;
    private boolean isAutoAccept;
    private boolean isSubmitting;
    private boolean isWaiting;
    private boolean isChatEnabled;
    private String orderState;
    /**
     * -1 means no stop is chosen; resetState restores that value.
     */
    private int stopIndex = -1;
    /**
     * Text set by setOrderTimeText; while it is null, getOrderTimeText formats the server time one
     * minute back instead.
     */
    private String orderTimeText;
    /**
     * Collects what AppConfig's crew image loading returns in loadCrewImage, so clearDisposables
     * can call f on all of them at once.
     */
    private final a_2 disposables = new a_2();
    /**
     * Order being composed; replaced by setDraft, restoreDraftFromRepository and resetState. Many
     * draft methods check it for null, but some, such as setPassengerPhone, getOrderComment and
     * validateAddresses, call it directly.
     */
    private Order2 draft;
    /**
     * Shared cache from OrderCache.getInstance; its selected order is what getCurrentOrder
     * returns.
     */
    private OrderCache orderStore;
    private OrderRemoteHelper orderService;
    private ChatRepository chatService;
    private OrderStateLoader ordersService;
    /**
     * Asked by applyCrewIfChanged whether the crew changed; resetState builds a new one.
     */
    private OrderStateCache stateCache;
    private boolean hasPromo;
    /**
     * Address for the map to focus on next, with needsToFocusAddress telling whether that is still
     * to be done; resetState leaves both alone.
     */
    private AddressBeforeCreating focusAddress;
    private boolean needsToFocusAddress;

    /**
     * Builds a fresh draft and new service objects, then takes over any route and zone parked in
     * the static pending fields.
     */
    private OrderManager() {
        draft = new Order2();
        orderStore = OrderCache.getInstance();
        orderService = new OrderRemoteHelper();
        chatService = new ChatRepository();
        ordersService = new OrderStateLoader();
        stateCache = new OrderStateCache();
        // The zone is applied only together with addresses: a parked zone with an empty route list
        // stays in pendingZone.
        if (pendingAddresses != null && !pendingAddresses.isEmpty()) {
            draft.setAddresses(pendingAddresses);
            pendingAddresses = null;
            if (pendingZone != null) {
                draft.setTimeZone(pendingZone);
                pendingZone = null;
            }
        }
    }

    /**
     * With no text set, formats getTimeoutDate, the server time minus one minute. Otherwise passes
     * the stored text through OrderRouteHelper.clampToOneMinuteAgo and keeps the result, so later
     * calls start from the clamped text.
     */
    public String getOrderTimeText() {
        String temp = this.orderTimeText;
        if (temp == null) {
            return DateParser.format(getTimeoutDate());
        }
        return this.orderTimeText = OrderRouteHelper.clampToOneMinuteAgo(temp);
    }

    public void setAddressEditable(boolean flag) {
        this.isAddressEditable = flag;
    }

    public void clearOrderToken() {
        if (draft != null) {
            draft.setOrderToken(null);
        }
    }

    public Location getOrderLocation() {
        return getCurrentOrder() != null ? getCurrentOrder().getPickupLocation() : null;
    }

    public int getOrderCount() {
        return orderStore.getAllOrders().size();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from building two
     * instances.
     */
    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Counts the cache's active orders, unlike getOrderCount, which counts getAllOrders;
     * canCreateOrder compares this count with getMaxOrderCount.
     */
    public int getFullOrderCount() {
        return orderStore.getActiveOrders().size();
    }

    /**
     * Prefers the crew type of the selected order's group id; with no selected order it falls back
     * to the crew type currently chosen in CrewTypeManager.
     */
    public CrewType getCrewType() {
        Order o = orderStore.getSelectedOrder();
        if (o != null) {
            int typeId = o.getCrewGroupId();
            return CrewTypeManager.getInstance().getCrewTypeById(typeId);
        }
        return CrewTypeManager.getInstance().getCurrentCrewType();
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return draft != null ? draft.getPreliminaryInfo() : null;
    }

    /**
     * Marks by id text and token with no check on either, unlike markOrderDone below.
     */
    public void markOrderCreated(long id, String token) {
        OrderApi.markOrderCreated(String.valueOf(id), token);
    }

    public Location getCurrentLocation() {
        return getCurrentOrder() != null ? getCurrentOrder().getCrewLocation() : null;
    }

    public void setSelectedCrew(Crew crew) {
        if (draft != null) {
            draft.setCrew(crew);
        }
    }

    public GeoPoint2[] getDraftRoute() {
        return draft != null ? draft.getRoute() : null;
    }

    /**
     * String.valueOf of a long is never empty, so in practice only an empty token keeps OrderApi
     * from being called.
     */
    public void markOrderDone(long id, String token) {
        String idStr = String.valueOf(id);
        if (!TextUtils.isEmpty(idStr) && !TextUtils.isEmpty(token)) {
            OrderApi.markOrderDone(idStr, token);
        }
    }

    public void setStopIndex(int idx) {
        this.stopIndex = idx;
    }

    /**
     * Needs both a selected order and a non-empty VtmGroupProvider key; without either the answer
     * is false and OrderApi is not asked.
     */
    public boolean isOrderTagged() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            return OrderApi.isOrderTagged(String.valueOf(o.getOrderId()), token);
        }
        return false;
    }

    /**
     * true works on the preliminary order and false on the selected order, the same meaning the
     * flag has in addOption, hasOption, removeOption and getOptions.
     */
    public void clearOrderOptions(boolean flag) {
        if (!flag) {
            Order o = getCurrentOrder();
            if (o != null) {
                o.setOptions(null);
            }
        } else if (preliminaryOrder != null) {
            preliminaryOrder.setOptions(null);
        }
    }

    public void setDraftPromo(boolean flag) {
        if (draft != null) {
            draft.setUsePromo(flag);
        }
    }

    public void setOrderTag(long id, String tag) {
        String idStr = String.valueOf(id);
        if (!TextUtils.isEmpty(idStr) && !TextUtils.isEmpty(tag)) {
            OrderApi.setOrderTag(idStr, tag);
        }
    }

    /**
     * Reads orderState, the state last recorded by handleOrderState, not the cached order's own
     * state field.
     */
    public boolean isWaitingConfirm() {
        return getOrderState() != null && getOrderState().equals("waiting_confirm");
    }

    public Order getCurrentOrder() {
        return orderStore.getSelectedOrder();
    }

    public void setPassengerPhone(String text) {
        draft.setPassengerPhone(text);
    }

    /**
     * The chat calls here and below need a positive order id; a selected order with id 0 or less
     * is skipped as if there were none.
     */
    public void resetChatState() {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            chatService.resetState(o.getOrderId(), token);
        }
    }

    /**
     * Unlike the other marking methods, calls OrderApi even when the VtmGroupProvider key is empty
     * or null.
     */
    public void markOrderStatus(String status) {
        Order o = getInstance().getCurrentOrder();
        if (o != null) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            OrderApi.markOrderStatus(status, String.valueOf(o.getOrderId()), token);
        }
    }

    /**
     * false without a preliminary order; otherwise asks whether the key is among its params.
     */
    public boolean hasRequirementOption(PreliminaryOrder.OrderParamKey key) {
        return preliminaryOrder != null ? preliminaryOrder.getParams().contains(key) : false;
    }

    /**
     * Stores seq as the read position of this order's chat under the VtmGroupProvider key.
     */
    public void setOrderSeq(long seq) {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            chatService.setReadSeq(seq, o.getOrderId(), token);
        }
    }

    /**
     * Same guard as isOrderTagged: a selected order and a non-empty key, else nothing is written.
     */
    public void markCurrentOrderDone() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.markOrderDone(String.valueOf(o.getOrderId()), token);
        }
    }

    /**
     * 0 stands for no selected order.
     */
    public long getOrderIdValue() {
        return getCurrentOrder() != null ? getCurrentOrder().getOrderId() : 0L;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isBlockedFlag() {
        return isBlocked;
    }

    public b_2<OrderPreliminaryInfo> getPreliminaryInfoSubject() {
        return preliminaryInfoSubject;
    }

    public List<Order> getOrdersList() {
        return orderStore.getAllOrders();
    }

    /**
     * Returns the flag set by setWaiting.
     */
    public boolean isFavoriteOrder() {
        return isWaiting;
    }

    public boolean isAutoAcceptFlag() {
        return isAutoAccept;
    }

    /**
     * Moves the stashed copies back into the draft: the draft is emptied first, a crew type
     * limited to one address or without stops keeps only the first saved address, and each address
     * is copied again so the draft and the stash do not share objects. With three saved addresses
     * and a single-address crew type, the draft gets a copy of the first. The stash is emptied
     * even when the draft is null.
     */
    public void restoreSavedAddresses() {
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            Order2 d = draft;
            if (d != null) {
                d.clearAddresses();
                List<AddressBeforeCreating> list = new ArrayList<>(savedAddresses.size());
                if (savedAddresses.size() > 1) {
                    if (CrewTypeManager.getInstance().isSingleAddressOnly() || CrewTypeManager.getInstance().isWithoutStops()) {
                        savedAddresses = savedAddresses.subList(0, 1);
                    }
                }
                for (AddressBeforeCreating a : savedAddresses) {
                    list.add(AddressBeforeCreating.copyOf(a));
                }
                draft.setAddresses(list);
            }
            savedAddresses.clear();
        }
    }

    public boolean isOrderSaved() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            return OrderApi.isOrderSaved(String.valueOf(o.getOrderId()), token);
        }
        return false;
    }

    /**
     * Writes the created mark for the selected order without checking the key.
     */
    public void markCurrentOrderCreated() {
        Order o = getInstance().getCurrentOrder();
        if (o != null) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            OrderApi.markOrderCreated(String.valueOf(o.getOrderId()), token);
        }
    }

    /**
     * Counts failures in a row: three failed updates give priceFailCount 3 and make
     * isPriceFailedRepeatedly true, and one received price sets the count to 0 and priceReceived
     * to true.
     */
    private void updatePriceState(boolean received) {
        if (received) {
            priceFailCount = 0;
        } else {
            priceFailCount++;
        }
        priceReceived = received;
    }

    /**
     * pollCost passes its delay here as id. Each value p8.f_2.R gives for id, 60 and seconds is
     * mapped to a new cost calculation from the same request, which pollCost built once, so later
     * draft edits do not reach these requests.
     */
    private static fd.a_2<OrderPreliminaryInfo> pollPreliminaryCost(long id, OrderPreliminaryCostRequest req) throws Exception {
        return p8.f_2.R(id, 60L, TimeUnit.SECONDS)
                .V(i -> calculatePreliminaryCostRetry(req, i));
    }

    /**
     * The tick value is ignored, and null is passed as the preliminary order, as in
     * calculatePreliminaryCost.
     */
    private static OrderPreliminaryInfo calculatePreliminaryCostRetry(OrderPreliminaryCostRequest req, Long id) throws Exception {
        return PreliminaryCostCalculator.calculatePreliminaryCost(req, null);
    }

    private static OrderPreliminaryInfo calculatePreliminaryCost(OrderPreliminaryCostRequest req) throws Exception {
        return PreliminaryCostCalculator.calculatePreliminaryCost(req, null);
    }

    /**
     * Unlike the two helpers above, passes the preliminary order along with the request;
     * calculateCost(PreliminaryOrder) uses it.
     */
    private static OrderPreliminaryInfo requestPreliminaryCost(OrderPreliminaryCostRequest req, PreliminaryOrder o) throws Exception {
        return PreliminaryCostCalculator.calculatePreliminaryCost(req, o);
    }

    /**
     * Returns RatingSender.fetchPhotoUrl's text for this order id and type; loadStatusText wraps
     * it.
     */
    private static String fetchOrderStatusText(long orderId, int type) throws Exception {
        return RatingSender.fetchPhotoUrl(orderId, type);
    }

    /**
     * Reads the selected order again inside the call, not the one cancelOrder checked, so
     * selecting another order in between changes which order is cancelled.
     */
    private void sendOrderCancelRequest() throws Exception {
        orderService.cancelOrder(orderStore.getSelectedOrder());
    }

    /**
     * Finishes whichever order is selected when this runs.
     */
    private void sendOrderFinish() throws Exception {
        orderService.finishOrder(orderStore.getSelectedOrder());
    }

    /**
     * True when OrderHelper.isRouteChanged finds a difference; updateOrderFromState stores the
     * answer as the new order's modified flag.
     */
    private boolean isOrderDiffers(Order a, Order b) {
        return OrderHelper.isRouteChanged(a, b);
    }

    /**
     * Sends with order id -1 when nothing is selected.
     */
    private Boolean sendChatMessage(String token, String phone, ChatMessage msg) throws Exception {
        return chatService.sendMessage(token, phone, msg, getCurrentOrder() != null ? getCurrentOrder().getOrderId() : -1L);
    }

    private List<OrderForStateResponse> loadOrderStates(String ids) throws Exception {
        return ordersService.fetchOrders(ids);
    }

    /**
     * Sends the trip feedback through RatingSender.sendFeedback and returns its answer; sendRating
     * wraps it.
     */
    private static Boolean validateOrderParams(List<Requirement> addrs, int stop, String text, long id, String text2) throws Exception {
        return RatingSender.sendFeedback(addrs, stop, text, id, text2);
    }

    /**
     * The tick is ignored; getLastReceivedSeq is read again on every poll, so a setReceivedSeq
     * call made between polls changes what the next request passes.
     */
    private Long loadUnreadCount(long id, Long unused) throws Exception {
        return chatService.getUnreadCount(
                AppSettings.getInstance().getAuthToken(),
                VtmGroupProvider.getInstance().getVtmKey(),
                id,
                getLastReceivedSeq());
    }

    /**
     * The tick is ignored; each poll loads this order's messages with the auth token and key as
     * they are at that moment.
     */
    private List<ChatMessage> getChatMessages(long id, Long unused) throws Exception {
        return chatService.loadMessages(
                AppSettings.getInstance().getAuthToken(),
                VtmGroupProvider.getInstance().getVtmKey(),
                id);
    }

    /**
     * Loads the crew's image only when a crew is present without an image path and the order has a
     * state other than calc_completed, pay_type_defined, finished or aborted. Width and height
     * both come from the same dimension resource, so the requested image is square. B gets an
     * empty action and ErrorReporter's reportError, and its result is added to disposables so
     * clearDisposables reaches it.
     */
    private void loadCrewImage(Order order) throws Exception {
        String state = order.getState();
        if (order.getSourcePoint() != null && order.getSourcePoint().getImagePath() == null
                && state != null
                && !state.equals("calc_completed")
                && !state.equals("pay_type_defined")
                && !state.equals("finished")
                && !state.equals("aborted")) {

            s8.b_2 disposable = AppConfig.getInstance().loadCrewImage(
                            order.getSourcePoint(),
                            Math.round(TaxophoneApplication.instance().getResources().getDimension(
                                    R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(TaxophoneApplication.instance().getResources().getDimension(
                                    R.dimen.select_crew_type_fragment_crew_image_width))).
                    B(() -> {
                    }, ErrorReporter.getInstance()::reportError);
            disposables.a(disposable);
        }
    }

    /**
     * Logs the creation analytics from the state left after creation: the payment choice, draft
     * extras, requirements and referral. Each payment flag is tested separately, so more than one
     * payment event can be sent for one order.
     */
    private void logOrderEvents(boolean isMultiOrder) {
        if (!PromoManager.getInstance().getPromoCode().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("promo_code", PromoManager.getInstance().getPromoCode());
            Analytics.getInstance().logEvent("on_promo_code_apply", bundle);
        }

        PaymentManager pm = PaymentManager.getInstance();
        if (pm.getPaymentOptions().isUseBonus()) {
            Analytics.getInstance().logEvent("on_bonus_apply", new Bundle());
        }

        boolean cardPayment;
        // A card counts only when its id is among the current order's payment methods, so a card
        // id that is not listed sends no card event.
        String method = pm.getPaymentOptions().getSelectedCardId();
        if (pm.getPaymentOptions().isCardPayment() && !TextUtils.isEmpty(method)) {
            cardPayment = orderService.containsPaymentCard(method, orderService.getCurrentOrderPaymentMethods());
        } else {
            cardPayment = false;
        }

        boolean gpayPayment = pm.getPaymentOptions().isGpayPayment() && pm.isGooglePayAvailable();
        boolean cashPayment = pm.getPaymentOptions().isCashPayment();
        boolean cashlessPayment = pm.getPaymentOptions().isCashlessPayment();

        if (cardPayment) {
            Analytics.getInstance().logEvent("on_pay_by_card", new Bundle());
        }
        if (gpayPayment) {
            Analytics.getInstance().logEvent("on_pay_by_gpay", new Bundle());
            Analytics.getInstance().logGooglePayOrder();
        }
        if (cashPayment) {
            Analytics.getInstance().logEvent("on_pay_by_cash", new Bundle());
        }
        if (cashlessPayment) {
            Analytics.getInstance().logEvent("on_pay_by_cashless", new Bundle());
        }

        // The friend event needs a passenger phone that differs from the user's own; a phone equal
        // to it, or none, logs nothing.
        if (draft != null) {
            String userPhone = AppSettings.getInstance().getPhone();
            if (isOrderForOtherEnabled() && draft.getPassengerPhone() != null && !draft.getPassengerPhone().equals(userPhone)) {
                Analytics.getInstance().logEvent("on_friend_order", new Bundle());
            }
            if (isCommentEnabled() && draft.getComment() != null && !draft.getComment().isEmpty()) {
                Analytics.getInstance().logEvent("on_comment_order", new Bundle());
            }
            if (isFlightNumberEnabled() && draft.getFlightNumber() != null && !draft.getFlightNumber().isEmpty()) {
                Analytics.getInstance().logEvent("on_flight_number_fill", new Bundle());
            }
        }

        CrewType ct = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Requirement> reqs = RequirementsManager.getInstance().getSelectedRequirements(ct, true, true);
        if (reqs != null && !reqs.isEmpty()) {
            Analytics.getInstance().logEvent("on_requirements_select", new Bundle());
        }

        // referral_code comes from a valid ReferralInfo, else from the stored referral code, else
        // the literal text null, so the parameter is present on every on_create_order event.
        ReferralInfo ref = AppSettings.getInstance().getReferralInfo();
        String refCode = AppSettings.getInstance().getReferralCode();
        Bundle bundle = new Bundle();
        if (ref != null && ref.isValid()) {
            String code = ref.getCode();
            bundle.putString("referral_code", code);
        } else if (!TextUtils.isEmpty(refCode)) {
            bundle.putString("referral_code", refCode);
        } else {
            bundle.putString("referral_code", "null");
        }
        bundle.putString("first_launch",
                AppSettings.getInstance().isFirstLaunch() ? "true" : "false");
        Analytics.getInstance().logEvent("on_create_order", bundle);

        if (isMultiOrder) {
            Analytics.getInstance().logEvent("on_create_multi_order", new Bundle());
        }

        if (!PromoManager.getInstance().getPromoCode().isEmpty()) {
            Analytics.getInstance().logPromoOrder();
        }

        ClientInfo ci = ClientInfoProvider.getInstance().getClientInfo();
        if (ci != null) {
            // The referral order event needs a referral source and then either an unused referral
            // with a promo referral code or a stored referral code; a stored code alone is enough.
            if ((ref != null && ref.isValid()) || !TextUtils.isEmpty(refCode)) {
                String promo = PromoManager.getInstance().getReferralCode();
                if ((!ci.isReferralUsed() && promo != null && !promo.isEmpty())
                        || !TextUtils.isEmpty(refCode)) {
                    Bundle refBundle = new Bundle();
                    if (AppSettings.getInstance().isFirstLaunch()) {
                        refBundle.putString("first_launch", "true");
                    } else {
                        refBundle.putString("first_launch", "false");
                    }
                    Analytics.getInstance().logEvent("on_create_referral_order", refBundle);
                }
            }
        }
    }

    /**
     * When bonuses are in use, unlocks payment; then, with client info, decides between maximum
     * and manual use: maximum when the options sum is 0 or equals the bonus balance. With a
     * balance of 150, a sum of 150 or 0 logs on_bonus_use_max and a sum of 80 logs
     * on_bonus_use_manual. Without bonuses usedMax stays false, so the manual event is still
     * logged whenever client info exists.
     */
    private void updateBonusUsage() {
        PaymentOptions po = PaymentManager.getInstance().getPaymentOptions();
        if (po != null && po.isUseBonus()) {
            PaymentManager.getInstance().unlockPayment();
        }

        ClientInfo ci = ClientInfoProvider.getInstance().getClientInfo();
        if (ci != null) {
            double sum = PaymentManager.getInstance().getOptionsSum();
            double balance = ci.getBonusBalance();
            boolean usedMax = false;
            if (po != null && po.isUseBonus()) {
                // Exact double comparison: a sum of 149.99 against a balance of 150 counts as
                // manual use.
                usedMax = sum == 0.0 || sum == balance;
            }
            PaymentManager.getInstance().setCardSaved(usedMax);
            if (usedMax) {
                Analytics.getInstance().logEvent("on_bonus_use_max", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_bonus_use_manual", new Bundle());
            }
        }
    }

    /**
     * Refreshes bonuses only after a successful creation while the bonus program is on and its
     * promo is held but unused; the response passes through unchanged.
     */
    private static OrderForCreatingResponse checkBonusAfterCreate(OrderForCreatingResponse r) throws Exception {
        if (r.isSuccess() && PromoManager.getInstance().isBonusProgramEnabled() && PromoManager.getInstance().hasBonusPromo()
                && !PromoManager.getInstance().isBonusPromoUsed()) {
            ClientInfoProvider.getInstance().refreshBonuses();
        }
        return r;
    }

    /**
     * Runs before handleCreatedOrder in createOrder's chain, while the draft still holds the
     * addresses just sent.
     */
    private v_2<OrderForCreatingResponse> saveAddressesAfterCreate(OrderForCreatingResponse data) throws Exception {
        return SavedAddressesProvider.getInstance().saveOrderAddresses(draft.getAddresses(), data);
    }

    /** The draft's route as the server takes it; null without one. */
    public List<AddressData> getAddressesList() {
        // Null entries are skipped, so the list can be shorter than the draft's; each address is
        // wrapped with true as AddressData's second argument.
        if (draft != null) {
            List<AddressBeforeCreating> src = draft.getAddresses();
            if (src != null && !src.isEmpty()) {
                List<AddressData> result = new ArrayList<>();
                for (AddressBeforeCreating a : src) {
                    if (a != null) {
                        result.add(new AddressData(a, true));
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Acts only on a success that carries an id: selects the new order in the cache with the
     * client id and route, persists the id, clears promo, tips and session analytics, applies a
     * pending referral, loads the config if it is not loaded, then logs bonus use and creation
     * events. isMultiOrder was read before the request, so it tells whether orders already
     * existed. Failed responses pass through untouched.
     */
    private OrderForCreatingResponse handleCreatedOrder(boolean isMultiOrder, OrderForCreatingResponse response) throws Exception {
        if (response.isSuccess() && response.getOrderId() != null) {
            orderStore.selectOrder(response.getOrderId(), getClientId(), getAddressesList());
            saveOrderId(response.getOrderId());
            PromoManager.getInstance().clearPromoCode();
            PaymentManager.getInstance().resetTips();
            Analytics.getInstance().reset();
            Analytics.getInstance().resetAnalytics();
            Analytics.getInstance().resetSessionCounters();
            Analytics.getInstance().logOrderCreated();
            if (isPromoPending()) {
                PromoManager.getInstance().applyReferralCode();
            }
            if (!AppConfig.getInstance().isLoaded()) {
                AppConfig.getInstance().load();
            }
            updateBonusUsage();
            logOrderEvents(isMultiOrder);
        }
        return response;
    }

    /**
     * Sends the draft with the token createOrder read when it was called.
     */
    private OrderForCreatingResponse createOrderRequest(String token) throws Exception {
        return orderService.createOrder(token, draft);
    }

    /**
     * Collects the draft's route, time and comment with the current crew type, payment and promo
     * choices. With no crew type the group id is -1, the bank card flag is set for card or gPay
     * payment, and the client id is null without client info.
     */
    private OrderPreliminaryCostRequest buildPreliminaryRequest() {
        OrderPreliminaryCostRequest req = new OrderPreliminaryCostRequest();
        req.setAddresses(draft.getAddresses());
        req.setSourceTimeIsNow(draft.isTimeNow());
        req.setOrderTime(draft.getOrderTime());
        req.setComment(draft.getComment());

        CrewType ct = CrewTypeManager.getInstance().getCurrentCrewType();
        req.setCrewGroupId(Integer.valueOf(ct == null ? -1 : ct.getGroupId().intValue()));

        PaymentManager pm = PaymentManager.getInstance();
        req.setClientUseBonus(pm.getPaymentOptions().isUseBonus());
        req.setClientUseBankCard(pm.getPaymentOptions().isCardPayment() || pm.getPaymentOptions().isGpayPayment());
        req.setPromoCode(PromoManager.getInstance().getPromoCode());
        // isRouteNeeded asks orderService whether the route endpoints are valid, so a route is
        // requested only for complete endpoints.
        req.setNeedRoute(isRouteNeeded());
        req.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewTypeIds());
        req.setCashless(pm.getPaymentOptions().isCashlessPayment());

        ClientInfo ci = ClientInfoProvider.getInstance().getClientInfo();
        req.setClientId(ci != null ? Integer.valueOf(ci.getId()) : null);

        return req;
    }

    /**
     * Writes the states into the cache and passes the same list on unchanged.
     */
    private List<OrderForStateResponse> updateOrderList(List<OrderForStateResponse> orders) throws Exception {
        orderStore.updateOrders(orders);
        return orders;
    }

    /**
     * Returns the per-order flags, texts and counters to their starting values and builds a new
     * draft and new service objects, as the constructor does. savedAddresses, the subjects, the
     * focus fields, paymentStatus, departureFromLink, rentalSelected and photoListJson keep their
     * values.
     */
    private void resetState() {
        pendingAddresses = null;
        pendingZone = null;
        pickupAddress = null;
        destinationAddress = null;
        stateCache = null;
        orderState = null;
        departureErrors = "";
        arrivalErrors = "";
        stopIndex = -1;
        isAddressEditable = false;
        hasPromo = false;
        isSubmitting = false;
        isChatEnabled = false;
        orderTimeText = null;
        isAutoAccept = false;
        isWaiting = false;
        lastUpdateTime = 0L;
        hasPendingChanges = false;
        isLocked = false;
        isBlocked = false;
        preliminaryOrder = null;
        creationResult = null;
        priceReceived = false;
        priceFailCount = 0;
        isStarted = false;

        // orderStore is fetched again from OrderCache.getInstance, so the shared cache object is
        // kept; clearAll empties it before calling here.
        draft = new Order2();
        orderStore = OrderCache.getInstance();
        orderService = new OrderRemoteHelper();
        chatService = new ChatRepository();
        ordersService = new OrderStateLoader();
        stateCache = new OrderStateCache();

        if (pendingAddresses != null && !pendingAddresses.isEmpty()) {
            draft.setAddresses(pendingAddresses);
            pendingAddresses = null;
            if (pendingZone != null) {
                draft.setTimeZone(pendingZone);
                pendingZone = null;
            }
        }
    }

    /**
     * Updates whichever order is selected when this runs.
     */
    private void sendOrderUpdate() throws Exception {
        orderService.updateOrder(orderStore.getSelectedOrder());
    }

    /**
     * Server time one minute back: a server clock of 12:00:30 gives 11:59:30.
     */
    private Date getTimeoutDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(TimeProvider.getInstance().toServerTime(new Date()));
        cal.add(Calendar.SECOND, -60);
        return cal.getTime();
    }

    /**
     * Sends the quick rating through RatingSender.sendRating with the status type and text;
     * sendQuickRating wraps it.
     */
    private static Boolean checkCrewAvailability(int statusType, String orderState) throws Exception {
        return RatingSender.sendRating(statusType, orderState);
    }

    /**
     * Fills the trip time, computed by TimeProvider from the response, only for responses that ask
     * for it.
     */
    private OrderForStateResponse attachOrderTime(OrderForStateResponse response) {
        if (response.needsTripTime()) {
            response.setTripTime(TimeProvider.getInstance().getTripTime(response));
        }
        return response;
    }

    // Строка вида "телефон#*/*#...#*/*#имя" или только телефон
    private void parseAddressesString(String input) throws Exception {
        // fullAddress, the phone code followed by the normalized input, is used only when the
        // input has no separator.
        String fullAddress;

        if (TextUtils.isEmpty(input)) {
            return;
        }

        AppSettings appSettings = AppSettings.getInstance();
        String prefix = appSettings.getPhoneCode();
        fullAddress = prefix + appSettings.normalizePhone(input);

        Order2 order = this.draft;
        if (order == null) {
            return;
        }

        // Without the separator the whole input is the phone and gets the phone code prefix; with
        // it, the first part is formatted as given, without the prefix.
        if (!input.contains("#*/*#")) {
            order.setPassengerPhone(appSettings.formatPhone(fullAddress));
        } else {
            String[] addressParts = input.split("#\\*/\\*#");

            int partsCount = addressParts.length;
            if (partsCount >= 1) {
                order.setPassengerPhone(appSettings.formatPhone(addressParts[0]));
            }

            if (partsCount == 3) {
                String suffix = addressParts[2];
                order.setPassengerName(suffix);
            }
        }
    }

    /**
     * Uses order id -1 when nothing is selected.
     */
    private Long requestUnreadCount(String token, String userToken, long lastSeq) throws Exception {
        long id = getCurrentOrder() != null ? getCurrentOrder().getOrderId() : -1L;
        return chatService.getUnreadCount(token, userToken, id, lastSeq);
    }

    private boolean isRouteNeeded() {
        return orderService.hasValidRouteEndpoints();
    }

    /**
     * 0 stands for no client info.
     */
    private int getClientId() {
        ClientInfo ci = ClientInfoProvider.getInstance().getClientInfo();
        return ci != null ? ci.getId() : 0;
    }

    /**
     * Runs attachOrderTime on each response, with Schedulers.io handed to q0, and gathers the
     * results back into one list for updateOrderList.
     */
    private v_2<List<OrderForStateResponse>> prepareOrderStates(List<OrderForStateResponse> list) throws Exception {
        return p8.f_2.P(list)
                .q0(Schedulers.io())
                .V(r -> attachOrderTime(r))
                .w0();
    }

    /**
     * Has orderService fill the route of the state response; fillRoute wraps it.
     */
    private OrderForStateResponse parseOrderState(OrderForStateResponse xml) throws Exception {
        return orderService.fillOrderRoute(xml);
    }

    /**
     * resetCurrentOrderCache and resetOrderRoute both reach orderService.resetOrderCache through
     * this helper and the next one.
     */
    private void resetOrderCache(long orderId) throws Exception {
        orderService.resetOrderCache(orderId);
    }

    private void resetOrderCacheAlt(long orderId) throws Exception {
        orderService.resetOrderCache(orderId);
    }

    /**
     * 0 stands for no selected order; the requirement methods turn it into the id text "0".
     */
    private long getCurrentOrderId() {
        Order o = getCurrentOrder();
        if (o != null) {
            return o.getOrderId();
        }
        return 0L;
    }

    /**
     * Merges the route queues from the cached order into the new one before the new one replaces
     * it in the cache.
     */
    private void copyOrderFields(Order source, Order dest) {
        OrderRouteHelper.mergeRouteQueues(source, dest);
    }

    /**
     * Prefers the selected order's client; falls back to the signed-in client's id, then to 0.
     */
    private int getOrderClientId() {
        if (orderStore != null) {
            Order current = orderStore.getSelectedOrder();
            if (current != null) {
                return current.getClientId();
            }
        }
        return getClientId();
    }

    private ArrayList<GeoPoint2> loadOrderItems(long orderId) throws Exception {
        return orderService.getOrderRoute(orderId);
    }

    /**
     * Writes the polled states into the cache and returns every cached order, not only the polled
     * ones.
     */
    private List<Order> reloadOrdersFromList(List<OrderForStateResponse> orders) throws Exception {
        orderStore.updateOrders(orders);
        return orderStore.getAllOrders();
    }

    private static String extractUriPayload(Uri uri) throws Exception {
        return UriParser.parse(uri);
    }

    /**
     * Null input gives a new empty list rather than null, and null entries are skipped.
     */
    private List<AddressBeforeCreating> convertAddresses(List<AddressData> addresses) {
        if (addresses != null) {
            List<AddressBeforeCreating> result = new ArrayList<>();
            for (AddressData a : addresses) {
                if (a != null) {
                    result.add(new AddressBeforeCreating(a));
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Turns a polled state into a new Order and copies onto it what the app holds locally for the
     * selected order: crew image and photo, refused crews, options, zone, pickup and crew
     * locations, route and the moved flags. The new order is then added to the cache, the
     * preliminary order is rebuilt and the price state recorded. Null input skips all of this. The
     * return is the cache's selected order after the add, not curOrder itself.
     */
    private Order updateOrderFromState(OrderForStateResponse xml) throws Exception {
        if (xml != null) {
            // Payment options follow the server: auto payment only when cost info came, then the
            // payment type, card and bonus sum on every update.
            if (xml.getCostInfo() != null) {
                ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
                PaymentManager.getInstance().getPaymentOptions().applyAutoPayment(
                        xml.getCostInfo(), xml.getAutoPayment(), client != null ? client.getName() : null);
            }
            PaymentManager.getInstance().getPaymentOptions().updateFromOrder(
                    xml.getPaymentType(), xml.getCardId(), xml.getBonusSum());

            Order curOrder = new Order(xml);
            Order cached = orderStore.getSelectedOrder();
            LatLng newPos = null;
            // Image path read before the cache is overwritten, so an image already loaded is
            // carried over.
            String crewImage = cached != null && orderStore.getSelectedOrder().getSourcePoint() != null
                    ? orderStore.getSelectedOrder().getSourcePoint().getImagePath()
                    : null;

            List bannedCrews;
            // Copied into a new list so the new order does not share the old order's list; an
            // empty list is treated like none.
            if (orderStore.getSelectedOrder() != null
                    && orderStore.getSelectedOrder().getRefusedIds() != null
                    && !orderStore.getSelectedOrder().getRefusedIds().isEmpty()) {
                bannedCrews = new ArrayList<>(orderStore.getSelectedOrder().getRefusedIds());
            } else {
                bannedCrews = null;
            }

            // Crew media come from the draft's crew once the cached order has left state new. A
            // match of crew ids sets the image path and the server's image URL; a separate match
            // of driver ids sets the photo. With crew 12 on both sides and different drivers, only
            // the image path and URL are carried.
            if (orderStore.getSelectedOrder() != null
                    && orderStore.getSelectedOrder().getState() != null
                    && !orderStore.getSelectedOrder().getState().equals("new")) {
                Crew selectedCrew = getInstance().getDraftCrew();
                String crewPhoto;
                if (selectedCrew != null) {
                    crewPhoto = selectedCrew.getPhotoPath();
                    crewImage = selectedCrew.getImagePath();
                } else {
                    crewPhoto = null;
                }

                if (curOrder.getSourcePoint() != null && selectedCrew != null
                        && selectedCrew.getCrewId() == curOrder.getSourcePoint().getCrewId()) {
                    curOrder.getSourcePoint().setImagePath(crewImage);
                    curOrder.getSourcePoint().setImageUrl(xml.getCrewImageUrl());
                }

                if (curOrder.getSourcePoint() != null && selectedCrew != null
                        && selectedCrew.getDriverId() == curOrder.getSourcePoint().getDriverId()) {
                    curOrder.getSourcePoint().setPhotoPath(crewPhoto);
                }
            }

            if (bannedCrews != null && !bannedCrews.isEmpty()) {
                curOrder.setRefusedIds(bannedCrews);
            }

            // Options chosen locally for the selected order are kept on the new order.
            List<OrderOption> options = getInstance().getOptions(false);
            if (options != null) {
                curOrder.setOptions(options);
            }

            // applyZone reuses the old pricing when the first route point is the same;
            // clearStaleZone then removes it when the old and new first points are both valid and
            // differ.
            applyZone(curOrder);
            clearStaleZone(getCurrentOrder(), curOrder);

            // A locally known pickup location replaces the new order's one when its longitude is
            // not 0.
            Location loc = getOrderLocation();
            if (loc != null && loc.getLongitude() != 0.0 && loc.getLongitude() != 0.0) {
                curOrder.setPickupLocation(loc);
            }

            // The server's route is written into the cached order, before the comparison below
            // reads it, only while that order lacks a route.
            if (xml.getRoute() != null && isRouteMissing() && getCurrentOrder() != null) {
                getCurrentOrder().setRoute(xml.getRoute());
            }

            // Same stops keep the cached route; changed stops drop the route and flag the change
            // so a new one is drawn. The modified flag comes from isOrderDiffers on the full
            // route.
            if (getCurrentOrder() != null) {
                boolean differs = hasAddressesChanged(getCurrentOrder(), curOrder);
                if (!differs) {
                    curOrder.setRoute(getCurrentOrder().getRoute());
                } else {
                    curOrder.setRoute(null);
                    curOrder.setAddressesChanged(differs);
                }
                curOrder.setModified(isOrderDiffers(getCurrentOrder(), curOrder));
            }

            curOrder.setWaitingTime(xml.getWaitingTime());
            curOrder.setWaitingCost(xml.getWaitingCost());
            curOrder.setCostDetails(xml.getCostDetails());

            // Car movement: an old position of (55, 37) and a new one of (55, 38) mark the order
            // as moved, while no old position with a new one does not, so the first position seen
            // is not a move.
            if (getCurrentOrder() != null) {
                LatLng oldPos;
                if (getCurrentOrder().getCrew() != null) {
                    oldPos = new LatLng(
                            getCurrentOrder().getCrew().getLatitude(),
                            getCurrentOrder().getCrew().getLongitude());
                } else {
                    oldPos = null;
                }
                if (curOrder.getCrew() != null) {
                    newPos = new LatLng(
                            curOrder.getCrew().getLatitude(),
                            curOrder.getCrew().getLongitude());
                }
                curOrder.setCarMoved((oldPos != null || newPos == null)
                        && !GeoUtils.latLngEquals(oldPos, newPos));
            }

            // A locally known crew location is kept when its longitude is not 0.
            Location carPos = getCurrentLocation();
            if (carPos != null && carPos.getLongitude() != 0.0 && carPos.getLongitude() != 0.0) {
                curOrder.setCrewLocation(carPos);
            }

            // Route queues are merged before addOrder so the cached order's entries survive the
            // replacement.
            copyOrderFields(getInstance().getCurrentOrder(), curOrder);
            orderStore.addOrder(curOrder);

            // The preliminary order is rebuilt from the selected order after the add.
            updatePreliminaryFromBase();

            // A price counts as received when the cost info holds at least one item. Otherwise a
            // failure is counted and a present calculation is recorded again by its own flag: no
            // items with an unfinished calculation add 2 to priceFailCount, while no items with a
            // finished calculation set it to 0.
            boolean priceAvailable = xml.getCostInfo() != null
                    && xml.getCostInfo().getItems() != null
                    && !xml.getCostInfo().getItems().isEmpty();
            updatePriceState(priceAvailable);

            if (!priceReceived && xml.getCalculation() != null) {
                updatePriceState(xml.getCalculation().isCalculated());
            }
        }
        return orderStore.getSelectedOrder();
    }

    // ========== Служебные методы ==========

    private boolean isSameLocation(Coordinate a, Coordinate b) {
        if (a != null && b != null) {
            if (a.isValid() && b.isValid()) {
                return NumberUtils.round(a.getLatitude(), 6) == NumberUtils.round(b.getLatitude(), 6)
                        && NumberUtils.round(a.getLongitude(), 6) == NumberUtils.round(b.getLongitude(), 6);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks the zone to carry: the selected order's pricing when its first route point matches the
     * new order's, else the draft's zone when the draft's departure matches. With no match the new
     * order keeps the pricing it came with.
     */
    private void applyZone(Order o) {
        Order current = getCurrentOrder();
        Order2 orderDraft = getDraft();
        PriceInfo zone = null;
        if (current != null && current.getPricing() != null
                && isSameLocation(current.getFirstRoutePoint(), o.getFirstRoutePoint())) {
            zone = current.getPricing();
        } else if (orderDraft != null && orderDraft.getTimeZone() != null
                && isSameLocation(orderDraft.getDeparture(), o.getFirstRoutePoint())) {
            zone = orderDraft.getTimeZone();
        }
        if (zone != null) {
            o.setPricing(zone);
        }
    }

    /**
     * A referral code is waiting when one is known but none has been applied yet;
     * handleCreatedOrder applies it after a successful creation.
     */
    private boolean isPromoPending() {
        PromoManager pm = PromoManager.getInstance();
        return TextUtils.isEmpty(pm.getAppliedReferralCode())
                && !TextUtils.isEmpty(pm.getReferralCode());
    }

    /**
     * Compares the new state with orderState; on a change it notifies analytics and, if the order
     * belongs to a client other than the current one, refreshes client info. orderState is written
     * and logged on every call, changed or not. The first state after a reset counts as a change
     * because orderState starts null.
     */
    private void handleOrderState(Order state) throws Exception {
        if (state != null) {
            String newState = state.getState();
            if (newState != null && !newState.equals(orderState)) {
                Analytics.getInstance().onOrderStateChanged();
                ClientInfo ci = ClientInfoProvider.getInstance().getClientInfo();
                if (ci != null && state.getClientId() != ci.getId()) {
                    ClientInfoProvider.getInstance().refreshClientInfo();
                }
            }
            orderState = newState;
            ErrorReporter.getInstance().log(OrderManager.class,
                    "Получены данные по статусу заказа: " + newState);
        }
    }

    /**
     * true when strict checking is off, the address is valid, or auto is set;
     * checkAddressesForCreation passes the crew type's without-destination flag as auto.
     */
    private boolean isAddressValid(AddressBeforeCreating addr, boolean auto) {
        return !isStrictAddressCheckEnabled() || (addr != null && addr.isValid()) || auto;
    }

    /**
     * Saves the requirements under the selected order's id text and the VtmGroupProvider key; a
     * null or empty key skips the call.
     */
    public void sendRequirementsJson(String json) {
        String orderId = String.valueOf(getCurrentOrderId());
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (!orderId.isEmpty() && token != null && !token.isEmpty()) {
            orderService.saveRequirements(json, orderId, token);
        }
    }

    /**
     * validateAddresses passes departure-required as hasAddr, manual-allowed as hasTitle and
     * destination-optional as hasAutoInput. Strict checking accepts no address when one is
     * required, an untitled one when required, a titled but invalid one when manual entry is
     * allowed, or any valid one. Otherwise an optional destination, no address or a valid one
     * passes. A crew type without destination passes in every case; non-strict with an invalid
     * address and optional off gives false.
     */
    private boolean isArrivalValid(boolean hasAddr, boolean hasTitle,
                                   boolean hasAutoInput,
                                   AddressBeforeCreating manualAddr) {
        boolean result;
        if (isStrictAddressCheckEnabled()) {
            // The short circuit keeps getTitle off null: the second clause reaches getTitle only
            // when hasAddr is true and the first clause failed, which means manualAddr is not
            // null.
            result = (hasAddr && manualAddr == null)
                    || (hasAddr && TextUtils.isEmpty(manualAddr.getTitle()))
                    || (hasTitle && manualAddr != null
                    && !manualAddr.isValid()
                    && !TextUtils.isEmpty(manualAddr.getTitle()))
                    || (manualAddr != null && manualAddr.isValid());
        } else {
            result = hasAutoInput
                    || manualAddr == null
                    || manualAddr.isValid();
        }

        CrewType ct = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean ctFlag = ct != null && ct.isWithoutDestination();
        return !ctFlag ? result : true;
    }

    /**
     * Same four cases as the strict arrival check, applied whether strict checking is on or not.
     */
    private boolean isDepartureValid(boolean hasAddr, boolean hasTitle,
                                     AddressBeforeCreating manualAddr) {
        return (hasAddr && manualAddr == null)
                || (hasAddr && TextUtils.isEmpty(manualAddr.getTitle()))
                || (hasTitle && manualAddr != null
                && !manualAddr.isValid()
                && !TextUtils.isEmpty(manualAddr.getTitle()))
                || (manualAddr != null && manualAddr.isValid());
    }

    /**
     * Sends the built order JSON through orderService.updateOrder and returns its result;
     * sendFeedback wraps it.
     */
    private PreliminaryOrder.OrderUpdateResult parseFeedbackResponse(JsonObject json) throws Exception {
        return orderService.updateOrder(json);
    }

    /**
     * Converts the preliminary order's addresses, or an empty list without one, and saves them
     * with the result.
     */
    private v_2<PreliminaryOrder.OrderUpdateResult> saveFeedbackAddresses(PreliminaryOrder.OrderUpdateResult result) throws Exception {
        SavedAddressesProvider sap = SavedAddressesProvider.getInstance();
        PreliminaryOrder order = preliminaryOrder;
        return sap.saveFeedbackAddresses(convertAddresses(order != null ? order.getAddresses() : null), result);
    }

    /**
     * Runs last in sendFeedback: the requirements in the JSON that was sent, filtered to those the
     * app knows, are stored for the order. A result with code 135 is copied into a creation
     * response with its message and canCreateOrder flag and passed to setCreationResult; any other
     * code clears the creation result. The update result is returned unchanged.
     */
    private PreliminaryOrder.OrderUpdateResult handleRequirementsResponse(JsonObject json,
                                                                      PreliminaryOrder.OrderUpdateResult updateResult) throws Exception {
        if (json != null) {
            JsonElement el = json.get("requirements");
            if (el != null && el.isJsonArray()) {
                JsonArray reqs = el.getAsJsonArray();
                if (reqs != null) {
                    sendRequirementsJson(filterRequirements(reqs).toString());
                }
            }
        }

        if (updateResult.code == 135) {
            OrderForCreatingResponse r = new OrderForCreatingResponse();
            r.code = updateResult.code;
            OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
            data.message = updateResult.message;
            data.canCreateOrder = updateResult.canCreateOrder;
            r.data = data;
            setCreationResult(r);
        } else {
            resetCreationResult();
        }
        return updateResult;
    }

    /**
     * Removes the carried pricing when the first route point has moved: both points valid and
     * latitude or longitude differing after NumberUtils.round to 6 digits. An invalid or missing
     * point keeps the pricing, and so does the absence of an old order.
     */
    private void clearStaleZone(Order old, Order newOrder) {
        if (old != null) {
            AddressData oldAddr = old.getFirstRoutePoint();
            AddressData newAddr = newOrder.getFirstRoutePoint();
            if (oldAddr != null && oldAddr.isValid()
                    && newAddr != null && newAddr.isValid()
                    && (NumberUtils.round(oldAddr.getLatitude(), 6) != NumberUtils.round(newAddr.getLatitude(), 6)
                    || NumberUtils.round(oldAddr.getLongitude(), 6) != NumberUtils.round(newAddr.getLongitude(), 6))) {
                newOrder.setPricing(null);
            }
        }
    }

    /**
     * Rebuilds the preliminary order from the selected order: route copy, crew group, crew,
     * driver, times, pre-order flags, rating and tips rights and pricing. Scheduled and pre-order
     * both take isPreorder and immediate takes its opposite. setPreliminaryOrder passes it to
     * orderSubject only when none was held before, so repeated updates replace the field quietly.
     * No selected order leaves the field as it is.
     */
    public void updatePreliminaryFromBase() {
        Order o = getCurrentOrder();
        if (o != null) {
            PreliminaryOrder order = new PreliminaryOrder(o.getOrderId());
            order.setOrder(o);
            if (o.getRoutePoints() != null && !o.getRoutePoints().isEmpty()) {
                order.setAddresses(new ArrayList<>(o.getRoutePoints()));
            }
            order.setCrewGroup(o.getCrewGroupId());
            order.setCrewId(o.getAssignedCrewId());
            order.setDriverId(o.getDriverId());
            order.setStartTime(o.getScheduledTime());
            order.setScheduled(o.isPreorder());
            order.setPreOrder(o.isPreorder());
            order.setRatingAllowed(o.isRatingAllowed());
            order.setTipsAllowed(o.isTipsAllowed());
            order.setImmediate(!o.isPreorder());
            order.setTimeZone(o.getPricing());
            order.setFinishTime(o.getFinishTime());
            setPreliminaryOrder(order);
        }
    }

    // Оставляет только требования, известные приложению
    private JsonArray filterRequirements(JsonArray input) {
        // Keeps each non-null element whose id matches a known requirement: input ids 3 and 7 with
        // known id 3 keep only the element with id 3. Elements without an id are dropped, and an
        // element that is not an object makes getAsJsonObject throw. Empty input or a missing
        // known list returns the input itself.
        List<Requirement> allReqs = RequirementsManager.getInstance().getRequirements(Boolean.FALSE);
        if (input != null && input.size() > 0 && allReqs != null) {
            JsonArray filtered = new JsonArray();
            int count = input.size();
            for (int i = 0; i < count; i++) {
                JsonElement elem = input.get(i);
                if (elem != null && !elem.isJsonNull()) {
                    JsonElement idEl = elem.getAsJsonObject().get("id");
                    if (idEl != null) {
                        int reqId = idEl.getAsInt();
                        for (Requirement r : allReqs) {
                            if (r != null && r.getRequirementId() == reqId) {
                                filtered.add(elem);
                                break;
                            }
                        }
                    }
                }
            }
            return filtered;
        }
        return input;
    }

    /**
     * Parks the draft's route in the static field for the constructor to take; nothing is parked
     * without a draft.
     */
    public static void cachePendingAddresses() {
        if (getInstance().getDraft() != null) {
            OrderManager.pendingAddresses = getInstance().getDraft().getAddresses();
        }
    }

    public static void cachePendingZone() {
        if (getInstance().getDraft() != null) {
            OrderManager.pendingZone = getInstance().getDraft().getTimeZone();
        }
    }

    /**
     * The tick is ignored; true once the payment is no longer pending.
     */
    private Boolean checkPaymentDone(Long tick) throws Exception {
        return !isPaymentStatusPending();
    }

    private static boolean isFinishedState(String state) {
        return state != null && state.equals("finished");
    }

    /**
     * When the crew changed, the selected order takes the draft's crew; false leaves it as it is.
     */
    private void applyDraftCrew(Boolean changed) throws Exception {
        if (orderStore.getSelectedOrder() != null && changed) {
            orderStore.getSelectedOrder().setSourcePoint(draft.getCrew());
        }
    }

    private List<ChatMessage> fetchChatMessages(String token, String userToken, long lastSeq) throws Exception {
        return chatService.loadMessages(token, userToken, lastSeq);
    }

    public boolean isOrderMarked(String id) {
        return OrderApi.isOrderMarked(id);
    }

    /**
     * Hands the estimate to the draft together with both subjects; nothing happens without a
     * draft.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        if (draft != null) {
            draft.applyPreliminaryInfo(info, preliminaryInfoSubject, routeSubject);
        }
    }

    public void clearDraftRepository() {
        OrderDraftRepository.getInstance().clear();
    }

    public int getStopIndex() {
        return stopIndex;
    }

    /**
     * Empty text when there is no order or no crew.
     */
    public String getCrewDescription() {
        Order o = getCurrentOrder();
        if (o == null) {
            return "";
        }
        Crew crew = o.getSourcePoint();
        if (crew == null) {
            return "";
        }
        return crew.getCarDescription();
    }

    public void setChatOpened(boolean opened) {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            chatService.setChatOpened(o.getOrderId(), token, opened);
        }
    }

    public void clearOrders() {
        orderStore.clear();
    }

    public Crew getDraftCrew() {
        if (draft != null) {
            return draft.getCrew();
        }
        return null;
    }

    /**
     * Active means a non-empty state listed in Order.statesInProgress.
     */
    public boolean isOrderActive() {
        Order o = getCurrentOrder();
        if (o == null) {
            return false;
        }
        String state = o.getState();
        return !TextUtils.isEmpty(state) && Order.statesInProgress().contains(state);
    }

    public void setStarted(boolean started) {
        isStarted = started;
    }

    // Запоминает адреса черновика и очищает его
    public void stashDraftAddresses() {
        // Appends copies of the non-null addresses to the stash, so stashing two addresses twice
        // without a restore leaves four. The draft's addresses are then cleared, and the estimate
        // loses its route and is passed to preliminaryInfoSubject's c.
        if (draft != null) {
            if (draft.getAddresses() != null && !draft.getAddresses().isEmpty()) {
                if (savedAddresses == null) {
                    savedAddresses = new ArrayList<>();
                }
                for (AddressBeforeCreating a : draft.getAddresses()) {
                    if (a != null) {
                        savedAddresses.add(AddressBeforeCreating.copyOf(a));
                    }
                }
            }
            draft.clearAddresses();
            OrderPreliminaryInfo info = draft.getPreliminaryInfo();
            if (info != null) {
                info.setRoute(null);
                draft.setPreliminaryInfo(info);
                preliminaryInfoSubject.c(info);
            }
        }
    }

    public boolean isAddressEditable() {
        return isAddressEditable;
    }

    /**
     * Hidden means the selected order's id text is in OrderApi's hidden id set.
     */
    public boolean isOrderHidden() {
        Order o = getCurrentOrder();
        Set<String> set = getHiddenOrderIds();
        if (o != null && set != null && !set.isEmpty()) {
            return set.contains(String.valueOf(o.getOrderId()));
        }
        return false;
    }

    public void setSubmitting(boolean submitting) {
        this.isSubmitting = submitting;
    }

    /**
     * 0 without a preliminary order.
     */
    public int getFeedbackRating() {
        if (preliminaryOrder != null) {
            return preliminaryOrder.getRating();
        }
        return 0;
    }

    public void setOrderTimestamp(long timestamp) {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.setOrderTimestamp(String.valueOf(o.getOrderId()), token, timestamp);
        }
    }

    public AddressBeforeCreating getDeparture() {
        if (draft != null) {
            return draft.getDeparture();
        }
        return null;
    }

    /**
     * Null or empty input comes back as the same object; otherwise a new list without null and
     * hidden addresses.
     */
    public List<AddressData> filterVisibleAddresses(List<AddressData> list) {
        if (list != null && !list.isEmpty()) {
            List<AddressData> result = new ArrayList<>();
            for (AddressData a : list) {
                if (a != null && !a.isHidden()) {
                    result.add(a);
                }
            }
            return result;
        }
        return list;
    }

    public boolean isPaymentShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            return OrderApi.isPaymentShown(String.valueOf(o.getOrderId()), token);
        }
        return false;
    }

    public void setReceivedSeq(long seq) {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            chatService.setReceivedSeq(seq, o.getOrderId(), token);
        }
    }

    public void setCurrentLocation(Location location) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setCrewLocation(location);
        }
    }

    public void clearOrderMarks() {
        OrderApi.clearOrderMarks();
    }

    public AddressBeforeCreating getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Rounds the cost to getCostRoundingDigits before formatting; 0 is formatted without a
     * selected order.
     */
    public String getFormattedCost() {
        return NumberFormatUtils.formatDecimal(NumberUtils.round(
                orderStore.getSelectedOrder() != null ? orderStore.getSelectedOrder().getCost() : 0.0, getCostRoundingDigits()));
    }

    /**
     * The selected order's distance with its unit (0 with none): the statistics show it in their distance row, where their
     * history branch shows the trip's distance text.
     */
    public String getOrderPriceText() {
        return NumberFormatUtils.formatDistanceWithUnit(NumberFormatUtils.formatDecimal(
                orderStore.getSelectedOrder() != null ? orderStore.getSelectedOrder().getDistance() : 0.0));
    }

    /**
     * No draft counts as editable.
     */
    public boolean isDraftEditable() {
        if (draft != null) {
            return draft.isEditable();
        }
        return true;
    }

    public void setTipsAmount(long id, double amount) {
        OrderApi.setTipsAmount(String.valueOf(id), amount);
    }

    public void markOrderSaved() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.markOrderSaved(String.valueOf(o.getOrderId()), token);
        }
    }

    public void markCurrentPaymentShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            markPaymentShown(o.getOrderId(), token);
        }
    }

    public AddressBeforeCreating getPickupAddress() {
        return pickupAddress;
    }

    /**
     * The duration is in seconds and leftover seconds are dropped: 3725 s gives 1 h 2 min through
     * the hours-and-minutes string, while 125 s gives 2 min through the minutes string.
     */
    public String getFormattedDuration() {
        long duration;
        if (orderStore.getSelectedOrder() != null) {
            duration = orderStore.getSelectedOrder().getDuration();
        } else {
            duration = 0L;
        }
        TimeUnit unit = TimeUnit.SECONDS;
        long hours = unit.toHours(duration);
        long minutes = unit.toMinutes(duration) - unit.toHours(duration) * 60L;
        Context context = TaxophoneApplication.instance();
        if (hours == 0L) {
            return context.getString(R.string.time_minutes_abbr, Long.valueOf(minutes));
        }
        return context.getString(R.string.time_hours_minutes_abbr, Long.valueOf(hours), Long.valueOf(minutes));
    }

    /**
     * Needs location sharing and the destination check switched on, and a crew type that does not
     * hide the location.
     */
    public boolean isLiveLocationAvailable() {
        return FeatureFlags.isLocationSharingEnabled() && FeatureFlags.isDestinationCheckEnabled()
                && !CrewTypeManager.getInstance().isLocationHidden();
    }

    public void setOrderCrew(Crew crew) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setSourcePoint(crew);
        }
    }

    public void setWaiting(boolean waiting) {
        this.isWaiting = waiting;
    }

    /**
     * A null id throws when unboxed; ids of 0 or less and empty tokens are skipped.
     */
    public void markPaymentShown(Long id, String token) {
        if (id > 0L && !TextUtils.isEmpty(token)) {
            OrderApi.markPaymentShown(String.valueOf(id), token);
        }
    }

    /**
     * A selected order's pricing is returned even when it is null; PriceInfo.DEFAULT comes only
     * when there is neither an order nor a draft.
     */
    public PriceInfo getZone() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getPricing();
        }
        if (getDraft() != null) {
            return getDraft().getTimeZone();
        }
        return PriceInfo.DEFAULT;
    }

    public Order2 getDraft() {
        return draft;
    }

    /**
     * Selected order first, then the draft; false with neither.
     */
    public boolean isOrderScheduled() {
        Order o = getInstance().getCurrentOrder();
        if (o != null) {
            return o.isPreorder();
        }
        Order2 orderDraft = getInstance().getDraft();
        if (orderDraft != null) {
            return orderDraft.isPreorder();
        }
        return false;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.isAutoAccept = autoAccept;
    }

    /**
     * A missing list is created holding the option and attached, and the contains check then stops
     * a second copy. An existing list [a] becomes [a, option]; a list already holding the option
     * is left alone. A null option or a missing target does nothing.
     */
    public void addOption(OrderOption option, boolean feedback) {
        if (!feedback) {
            Order o = getCurrentOrder();
            if (o != null && option != null) {
                List<OrderOption> list = o.getOptions();
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(option);
                    o.setOptions(list);
                }
                if (!list.contains(option)) {
                    list.add(option);
                }
            }
        } else {
            PreliminaryOrder order = preliminaryOrder;
            if (order != null && option != null) {
                List<OrderOption> list = order.getOptions();
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(option);
                    preliminaryOrder.setOptions(list);
                }
                if (!list.contains(option)) {
                    list.add(option);
                }
            }
        }
    }

    public void removeOrderMarks(String id) {
        OrderApi.removeOrderMarks(id);
    }

    public AddressBeforeCreating getDestination() {
        if (draft != null) {
            return draft.getDestination();
        }
        return null;
    }

    public int getArrivalMinutes() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getArrivalMinutes();
        }
        return 0;
    }

    /**
     * Paid here means the order's pay type is defined.
     */
    public boolean isOrderPaid() {
        Order o = getCurrentOrder();
        if (o != null) {
            return o.isPayTypeDefined();
        }
        return false;
    }

    public boolean isNotPaid() {
        return !isOrderPaid();
    }

    /**
     * Saves only while the cache holds an order and the current crew type is shown: the draft with
     * its crew type, that type's requirements, payment type, card and bonus choice, which
     * restoreDraftFromRepository reads back.
     */
    public void saveDraftToRepository() {
        if (orderStore.getAllOrders().size() > 0) {
            CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
            if (type != null && !type.isHidden()) {
                OrderDraftRepository.getInstance().setDraft(draft).setCrewType(type)
                        .setRequirements(RequirementsManager.getInstance().getRequirementsFor(type))
                        .setPaymentType(PaymentManager.getInstance().getPaymentOptions().getPaymentType())
                        .setCardId(PaymentManager.getInstance().getPaymentOptions().getSelectedCardId())
                        .setBonusUsed(PaymentManager.getInstance().getPaymentOptions().isUseBonus());
            }
        }
    }

    public void setOrderTimeText(String text) {
        this.orderTimeText = text;
    }

    /**
     * Ids of 0 or less are not stored.
     */
    public void saveOrderId(long id) {
        if (id > 0L) {
            OrderApi.saveOrderId(id);
        }
    }

    public void removeCurrentOrderId() {
        if (orderStore.getSelectedOrder() == null) {
            return;
        }
        OrderApi.removeActiveOrderId(orderStore.getSelectedOrder().getOrderId());
    }

    public int getAddressCount() {
        if (draft != null) {
            return draft.getAddressCount();
        }
        return 0;
    }

    public PreliminaryOrder getPreliminaryOrder() {
        return preliminaryOrder;
    }

    public boolean isChatOpened() {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            return chatService.isChatOpened(o.getOrderId(), token);
        }
        return false;
    }

    /**
     * The returned value wraps validateOrderParams with these arguments.
     */
    public p8.f_2<Boolean> sendRating(List<Requirement> list, int rating, String comment, long id, String text) {
        return p8.f_2.O(() -> validateOrderParams(list, rating, comment, id, text));
    }

    public void setDraft(Order2 orderDraft) {
        draft = orderDraft;
    }

    public void removeOrderId(long id) {
        OrderApi.removeOrderId(id);
    }

    public void markCurrentRatingShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            markRatingShown(o.getOrderId(), token);
        }
    }

    /**
     * Without authorization returns the value p8.o_2.y builds from an IOException instead of
     * asking. The id list's text loses its brackets: ids 15 and 27 give "15, 27". The chain then
     * loads the states, adds trip times and writes them to the cache, in that order.
     */
    public p8.b_2 loadOrders() {
        ErrorReporter.getInstance().log(OrderManager.class, "LOADING", "I started");
        if (!AppSettings.getInstance().isAuthorized()) {
            return p8.o_2.y(new IOException()).N();
        }
        String ids = OrderApi.getOrderIds().toString().replaceAll("[\\[\\]]", "");
        return t_2.o(() -> loadOrderStates(ids)).l(list -> prepareOrderStates(list)).r(list -> updateOrderList(list)).p();
    }

    public b_2<PreliminaryOrder> getOrderSubject() {
        return orderSubject;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Both tokens are read when this is called, not when the message is sent.
     */
    public t_2<Boolean> postChatMessage(ChatMessage message) {
        String token = AppSettings.getInstance().getAuthToken();
        String userToken = VtmGroupProvider.getInstance().getVtmKey();
        return t_2.o(() -> sendChatMessage(token, userToken, message));
    }

    /**
     * Takes back the stored draft with its crew type and requirements, then the payment choice by
     * client kind. A corporate client gets bonus use, payment type and, for card, the card id. An
     * individual client gets cashless when only cashless is allowed; otherwise cash, card with its
     * card id, and gPay are set, while any other type returns without setting a payment type. No
     * stored draft leaves everything unchanged.
     */
    public void restoreDraftFromRepository() {
        OrderDraftRepository repository = OrderDraftRepository.getInstance();
        Order2 savedDraft = repository.getDraft();
        if (savedDraft != null) {
            draft = savedDraft;
            ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
            CrewTypeManager.getInstance().selectCrewType(OrderDraftRepository.getInstance().getCrewType());
            RequirementsManager.getInstance().setSelectedRequirements(OrderDraftRepository.getInstance().getRequirements());
            if (info != null && info.isCorporate()) {
                PaymentManager.getInstance().getPaymentOptions().setUseBonus(OrderDraftRepository.getInstance().isBonusUsed());
            }
            if (info != null && info.isCorporate()) {
                String paymentType = OrderDraftRepository.getInstance().getPaymentType();
                PaymentManager.getInstance().getPaymentOptions().setPaymentType(paymentType);
                String cardId = OrderDraftRepository.getInstance().getCardId();
                if ("card".equals(paymentType) && !TextUtils.isEmpty(cardId)) {
                    PaymentManager.getInstance().getPaymentOptions().setSelectedCardId(cardId);
                }
            } else if (info != null && info.isIndividual()) {
                String paymentType = OrderDraftRepository.getInstance().getPaymentType();
                if (!PaymentManager.getInstance().isCashlessOnly()) {
                    if (!paymentType.equals("cash")) {
                        if (paymentType.equals("card")) {
                            String cardId = OrderDraftRepository.getInstance().getCardId();
                            PaymentManager.getInstance().getPaymentOptions().setSelectedCardId(cardId);
                        } else if (!paymentType.equals("gPay")) {
                            return;
                        }
                    }
                    PaymentManager.getInstance().getPaymentOptions().setPaymentType(paymentType);
                } else {
                    PaymentManager.getInstance().getPaymentOptions().setPaymentType("cashless");
                }
            }
        }
    }

    public boolean isDestinationOptional() {
        return FeatureFlags.isDestinationOptional();
    }

    public void markRatingShown(Long id, String token) {
        if (id > 0L && !TextUtils.isEmpty(token)) {
            OrderApi.markRatingShown(String.valueOf(id), token);
        }
    }

    /**
     * Same authorization and id handling as loadOrders; each polled list is written to the cache
     * and the whole cache list is passed on.
     */
    public p8.f_2<List<Order>> observeOrders() {
        if (!AppSettings.getInstance().isAuthorized()) {
            return p8.f_2.A(new IOException());
        }
        String ids = OrderApi.getOrderIds().toString().replaceAll("[\\[\\]]", "");
        return ordersService.pollOrders(ids).V(list -> reloadOrdersFromList(list));
    }

    public boolean isPreOrderEnabled() {
        return FeatureFlags.isPreOrderEnabled();
    }

    public p8.f_2<Boolean> sendQuickRating(int rating, String comment) {
        return p8.f_2.O(() -> checkCrewAvailability(rating, comment));
    }

    public void saveCurrentOrderId() {
        if (orderStore.getSelectedOrder() == null) {
            return;
        }
        OrderApi.saveActiveOrderId(orderStore.getSelectedOrder().getOrderId());
    }

    public boolean canRepeatOrder() {
        return OrderHelper.isRouteValid(getCurrentOrder());
    }

    public void resetCreationResult() {
        creationResult = null;
    }

    /**
     * Like observeOrders but passes the raw state responses on without touching the cache.
     */
    public p8.f_2<List<OrderForStateResponse>> observeOrderStates() {
        if (!AppSettings.getInstance().isAuthorized()) {
            return p8.f_2.A(new IOException());
        }
        String ids = OrderApi.getOrderIds().toString().replaceAll("[\\[\\]]", "");
        return ordersService.pollOrders(ids);
    }

    /**
     * Order options first, then driver options, in one list callers cannot change.
     */
    public List<OrderOption> getAllOptions() {
        List<OrderOption> orderOptions = OrderHelper.createGoodChoices();
        List<OrderOption> driverOptions = OrderHelper.createBadChoices();
        List<OrderOption> all = new ArrayList<>(orderOptions.size() + driverOptions.size());
        all.addAll(orderOptions);
        all.addAll(driverOptions);
        return Collections.unmodifiableList(all);
    }

    public boolean isSubmitting() {
        return isSubmitting;
    }

    /**
     * Runs RatingSender.sendPhoto on the calling thread and returns its answer.
     */
    public boolean sendRatingBlocking(int rating, String comment, long id) throws IOException {
        return RatingSender.sendPhoto(rating, comment, id);
    }

    /**
     * orderSubject receives the order only on the change from none to one: setting A on an empty
     * field passes A, setting B over A does not, and setting null clears the field silently.
     */
    public void setPreliminaryOrder(PreliminaryOrder order) {
        if (preliminaryOrder == null && order != null) {
            preliminaryOrder = order;
            orderSubject.c(order);
        } else {
            preliminaryOrder = order;
        }
    }

    public boolean canSaveDraft() {
        return OrderHelper.isSummaryRouteValid(draft);
    }

    public void markCurrentTipsShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            markTipsShown(o.getOrderId(), token);
        }
    }

    public t_2<ArrayList<GeoPoint2>> loadRoute(long orderId) {
        return t_2.o(() -> loadOrderItems(orderId));
    }

    public List<OrderOption> getDriverOptions() {
        return Collections.unmodifiableList(OrderHelper.createBadChoices());
    }

    public boolean hasDraftRoute() {
        if (draft != null) {
            return draft.hasRoute();
        }
        return false;
    }

    /**
     * Selects the order with its client id and the draft route, stores the id, then switches the
     * current client to the order's owner when the provider knows that client, so another
     * account's order brings its account with it.
     */
    public void selectOrder(long id) {
        orderStore.selectOrder(id, getOrderClientId(), getAddressesList());
        saveOrderId(id);
        ClientInfoProvider provider = ClientInfoProvider.getInstance();
        if (orderStore.getSelectedOrder() != null) {
            int clientId = orderStore.getSelectedOrder().getClientId();
            if (provider.hasClient(clientId)) {
                ClientInfo info = provider.findClient(clientId);
                if (info != null) {
                    provider.setCurrentClient(info);
                }
            }
        }
    }

    public boolean isShareOrderEnabled() {
        return FeatureFlags.isShareOrderEnabled();
    }

    /**
     * && binds before ||: the resource switch alone makes chat available, even with no order;
     * otherwise chat must be supported and allowed by the selected order.
     */
    public boolean isChatAvailable() {
        Order o = orderStore.getSelectedOrder();
        boolean alwaysAllowed = TaxophoneApplication.getApplication().getResources().getBoolean(R.bool.can_use_chat_in_order);
        return isChatSupported() && o != null && o.isChatAvailable() || alwaysAllowed;
    }

    public void markTipsShown(Long id, String token) {
        if (id > 0L && !TextUtils.isEmpty(token)) {
            OrderApi.markTipsShown(String.valueOf(id), token);
        }
    }

    public t_2<OrderForStateResponse> fillRoute(OrderForStateResponse response) {
        return t_2.o(() -> parseOrderState(response));
    }

    public List<OrderOption> getOrderOptions() {
        return Collections.unmodifiableList(OrderHelper.createGoodChoices());
    }

    /**
     * Checks departure, stops and arrival, and writes both the error text and the draft's address
     * status. Stops are checked only while the arrival is valid, stopping at the first invalid
     * one. A destination required for payment then forces the arrival invalid unless the crew type
     * has none. Later status calls overwrite earlier ones, so an invalid stop wins over an invalid
     * departure, and the destination status is set only when no stop failed.
     */
    public boolean validateAddresses() {
        boolean departureRequired = isDepartureRequired();
        boolean manualAllowed = isManualAddressAllowed();
        boolean destinationOptional = isDestinationOptional();
        boolean destinationRequired = PaymentManager.getInstance().isDestinationRequiredForPayment();
        AddressBeforeCreating departure = draft.getDeparture();
        AddressBeforeCreating destination = draft.getDestination();
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean withoutDestination = type != null && type.isWithoutDestination();
        boolean departureValid = isDepartureValid(departureRequired, manualAllowed, departure);
        boolean arrivalValid = isArrivalValid(departureRequired, manualAllowed, destinationOptional, destination);

        // Ищем первую некорректную промежуточную остановку
        int invalidStopIndex = -1;
        boolean stopsValid = true;
        Order2 orderDraft = getDraft();
        List<AddressBeforeCreating> stops;
        // getStops is used without a null check, so the draft must return a list.
        if (orderDraft != null && !(stops = orderDraft.getStops()).isEmpty()) {
            int size = stops.size();
            for (int index = 0; index < size; index++) {
                AddressBeforeCreating stop = stops.get(index);
                // Uses arrivalValid as it stands before the payment override below changes it.
                if (arrivalValid) {
                    stopsValid = isArrivalValid(departureRequired, manualAllowed, destinationOptional, stop);
                    if (!stopsValid) {
                        invalidStopIndex = index;
                        break;
                    }
                }
            }
        }

        // A missing, invalid or untitled destination fails when payment requires one, unless the
        // crew type has no destination.
        if ((destination == null || !destination.isValid() || TextUtils.isEmpty(destination.getTitle()))
                && destinationRequired && !withoutDestination) {
            arrivalValid = false;
        }

        Context context = TaxophoneApplication.instance();
        departureErrors = "";
        if (!departureValid) {
            departureErrors = departureErrors + context.getString(R.string.departure_address_lable);
            if (!arrivalValid) {
                departureErrors = departureErrors + "\n";
            }
            setAddressStatus(AddressStatus.DEPARTURE);
        }
        // The message gets the stop's 1-based position: a failing stop at index 1 is reported as
        // stop 2.
        if (invalidStopIndex > -1) {
            departureErrors = departureErrors + context.getString(R.string.stop_address_err_msg, invalidStopIndex + 1);
            setAddressStatus(new AddressStatus(invalidStopIndex));
        }
        if (!arrivalValid) {
            departureErrors = departureErrors + context.getString(R.string.arrival_address_lable);
            if (invalidStopIndex > -1) {
                departureErrors = departureErrors + "\n";
            } else {
                setAddressStatus(AddressStatus.DESTINATION);
            }
        }
        // stopsValid stays true when no stop was checked.
        return departureValid && arrivalValid && stopsValid;
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        if (draft != null) {
            draft.setAddress(index, address);
        }
    }

    public t_2<OrderForStateResponse> requestOrderState(long id) {
        return OrderStateLoader2.getOrderStateSingleById(id);
    }

    public boolean isBonusesEnabled() {
        return FeatureFlags.isBonusesEnabled();
    }

    public void clearDisposables() {
        disposables.f();
    }

    public List<GeoPoint2> getRoute(long orderId) throws IOException {
        return orderService.getOrderRoute(orderId);
    }

    public void createPreliminaryOrder(long orderId) {
        setPreliminaryOrder(new PreliminaryOrder(orderId));
    }

    public boolean isDriverLocationVisible() {
        Order o = getCurrentOrder();
        return isDriverLocationExpected() && o != null && o.getCrewLocation() != null
                && o.getCrewLocation().getLatitude() != 0.0 && o.getCrewLocation().getLongitude() != 0.0;
    }

    public void setAddressStatus(AddressStatus status) {
        if (draft != null) {
            draft.setAddressStatus(status);
        }
    }

    public t_2<OrderForStateResponse> requestOrderStateByHash(String hash) {
        return OrderStateLoader2.getOrderStateSingleFromHistory(hash);
    }

    public boolean isPromoCodesEnabled() {
        return FeatureFlags.isPromoCodesEnabled();
    }

    public void clearSavedAddresses() {
        if (savedAddresses != null) {
            savedAddresses.clear();
        }
    }

    public String getOrderNote() {
        Order o = getInstance().getCurrentOrder();
        if (o != null) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            return OrderApi.getOrderNote(String.valueOf(o.getOrderId()), token);
        }
        return "";
    }

    /**
     * OrderHelper fills the response into the draft with the current creation state, created first
     * if needed, and its result becomes the new creation state.
     */
    public void setCreationResult(OrderForCreatingResponse response) {
        creationResult = OrderHelper.fillOrderDraft(response, draft, getCreationState());
    }

    public boolean isRatingShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            return OrderApi.isRatingShown(String.valueOf(o.getOrderId()), token);
        }
        return false;
    }

    public void setChatListener(Enum<?> listener) {
        if (chatService != null) {
            chatService.setListener(listener);
        }
    }

    public t_2<OrderForStateResponse> requestSharedOrderState(String hash) {
        return OrderStateLoader2.getOrderStateSingleDirect(hash);
    }

    public boolean isReferralEnabled() {
        return FeatureFlags.isReferralEnabled();
    }

    public void markCurrentCancelShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            markCancelShown(o.getOrderId(), token);
        }
    }

    /**
     * null when the chosen target is missing, as in getRequirements.
     */
    public List<OrderOption> getOptions(boolean feedback) {
        if (!feedback) {
            if (getCurrentOrder() != null) {
                return getCurrentOrder().getOptions();
            }
        } else {
            if (preliminaryOrder != null) {
                return preliminaryOrder.getOptions();
            }
        }
        return null;
    }

    /**
     * Closed means finished, aborted or pay_type_defined.
     */
    public boolean isOrderClosed() {
        Order o = getCurrentOrder();
        if (o == null) {
            return false;
        }
        return o.getState() != null && (o.getState().equals("finished") || o.getState().equals("aborted")
                || o.getState().equals("pay_type_defined"));
    }

    /**
     * Uses order id -1 with no selection; both tokens are read when this is called.
     */
    public t_2<Long> getUnreadCount(long lastSeq) {
        String token = AppSettings.getInstance().getAuthToken();
        String userToken = VtmGroupProvider.getInstance().getVtmKey();
        return t_2.o(() -> requestUnreadCount(token, userToken, lastSeq));
    }

    /**
     * Each value p8.f_2.R gives for ChatRepository.POLL_DELAY and POLL_PERIOD in milliseconds
     * becomes an unread count for the given order id, not for whichever order is selected later.
     */
    public p8.f_2<Long> pollUnreadCount(long orderId) {
        return p8.f_2.R(ChatRepository.POLL_DELAY, ChatRepository.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .V(tick -> loadUnreadCount(orderId, tick));
    }

    public boolean isChatAllowed() {
        return FeatureFlags.isChatAllowed();
    }

    public void markCancelShown(Long id, String token) {
        if (id > 0L && !TextUtils.isEmpty(token)) {
            OrderApi.markCancelShown(String.valueOf(id), token);
        }
    }

    public List<Requirement> getRequirements(boolean feedback) {
        if (feedback) {
            if (preliminaryOrder != null) {
                return preliminaryOrder.getRequirements();
            }
        } else {
            Order o = getCurrentOrder();
            if (o != null) {
                return o.getRequirements();
            }
        }
        return null;
    }

    /**
     * The id is read now; with no selected order the value p8.o_2.y builds from an IOException is
     * returned instead.
     */
    public p8.b_2 resetCurrentOrderCache() {
        if (orderStore.getSelectedOrder() == null) {
            return p8.o_2.y(new IOException()).N();
        }
        long orderId = orderStore.getSelectedOrder().getOrderId();
        return p8.b_2.q(() -> resetOrderCache(orderId));
    }

    /**
     * Each value from p8.f_2.R with the chat poll delay and period loads the given order's
     * messages.
     */
    public p8.f_2<List<ChatMessage>> pollChatMessages(long orderId) {
        return p8.f_2.R(ChatRepository.POLL_DELAY, ChatRepository.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .V(tick -> getChatMessages(orderId, tick));
    }

    /**
     * Passes when the destination check is off, there is no draft, there is no destination, or the
     * destination is valid.
     */
    public boolean isDestinationConfirmed() {
        if (!isDestinationCheckEnabled()) {
            return true;
        }
        if (draft == null) {
            return true;
        }
        AddressBeforeCreating destination = draft.getDestination();
        return destination == null || destination.isValid();
    }

    public void resetDraft() {
        if (draft != null) {
            draft.reset();
        }
    }

    public Set<String> getHiddenOrderIds() {
        return OrderApi.getHiddenOrderIds();
    }

    public boolean isDepartureRequired() {
        return FeatureFlags.isDepartureRequired();
    }

    public boolean hasCurrentOrder() {
        return orderStore.getSelectedOrder() != null;
    }

    public p8.b_2 resetOrderRoute(long orderId) {
        return p8.b_2.q(() -> resetOrderCacheAlt(orderId));
    }

    public boolean isTipsEnabled() {
        return FeatureFlags.isTipsEnabled();
    }

    public boolean isDriverPhoneVisible() {
        return FeatureFlags.isDriverPhoneVisible();
    }

    public void clearRepositoryDraft() {
        OrderDraftRepository.getInstance().setDraft(null);
    }

    /**
     * 0 without a selected order with a positive id.
     */
    public long getLastReadSeq() {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            return chatService.getLastReadSeq(o.getOrderId(), token);
        }
        return 0L;
    }

    public boolean isManualAddressAllowed() {
        return FeatureFlags.isManualAddressAllowed();
    }

    public boolean isCurrentOrderArchived() {
        return orderStore.getSelectedOrder() != null && orderStore.getSelectedOrder().isCompleted();
    }

    public void setOrderLocation(Location location) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setPickupLocation(location);
        }
    }

    /**
     * Replaces each non-null address with a new copy carrying its title, subtitle and entrance
     * number, and hands the draft a new list so it takes the route as changed.
     */
    public void refreshDraftAddresses() {
        Order2 orderDraft = getDraft();
        if (orderDraft != null) {
            List<AddressBeforeCreating> list = orderDraft.getAddresses();
            if (list != null && !list.isEmpty()) {
                List<AddressBeforeCreating> copies = new ArrayList<>();
                for (AddressBeforeCreating address : list) {
                    if (address != null) {
                        AddressBeforeCreating copy = new AddressBeforeCreating(address);
                        copy.setTitle(address.getTitle());
                        copy.setSubtitle(address.getSubtitle());
                        copy.setEntranceNumber(address.getEntranceNumber());
                        copies.add(copy);
                    }
                }
                orderDraft.setAddresses(copies);
            }
        }
    }

    public boolean isCarPositionVisible() {
        return FeatureFlags.isCarPositionVisible();
    }

    public void clearPreliminaryOrder() {
        preliminaryOrder = null;
    }

    /**
     * Splits the setting at commas, trims each part and removes every non-digit: "12, a34, ,5x6"
     * gives 12, 34 and 56. Parts left empty are skipped. A number too large for a long throws
     * NumberFormatException, which is reported and that part skipped.
     */
    public List<Long> getExcludedOrderIds() {
        String value = FeatureFlags.getExcludedOrderIds();
        List<Long> list = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(value, ",");
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken().trim().replaceAll("\\D", "");
                if (!token.isEmpty()) {
                    try {
                        list.add(Long.valueOf(Long.parseLong(token)));
                    } catch (NumberFormatException e) {
                        ErrorReporter.getInstance().reportError(e);
                    }
                }
            }
        }
        return list;
    }

    public boolean isCostVisible() {
        return FeatureFlags.isCostVisible();
    }

    public boolean isCurrentOrderOpen() {
        return orderStore.getSelectedOrder() != null && !orderStore.getSelectedOrder().isCompleted();
    }

    /**
     * Extracts the link's payload and hands it to parseAddressesString, which sets the draft's
     * passenger phone and name from it.
     */
    public t_2<String> parseUri(Uri uri) {
        return t_2.o(() -> extractUriPayload(uri)).h(payload -> parseAddressesString(payload));
    }

    public void setChatEnabled(boolean enabled) {
        this.isChatEnabled = enabled;
    }

    public boolean isChatSupported() {
        return chatService.isChatEnabled();
    }

    public p8.b_2 finishOrder() {
        return p8.b_2.q(() -> sendOrderFinish());
    }

    public boolean isOrderKnown(String id) {
        return OrderApi.isOrderKnown(id);
    }

    public boolean isOptionsGroupingEnabled() {
        return FeatureFlags.isOptionsGroupingEnabled();
    }

    public boolean hasOrders() {
        return orderStore.getAllOrders().size() != 0;
    }

    public t_2<String> loadStatusText(long orderId, int type) {
        return t_2.o(() -> fetchOrderStatusText(orderId, type));
    }

    public void resetChatRepository() {
        chatService = new ChatRepository();
    }

    public boolean isCommentEnabled() {
        return FeatureFlags.isCommentEnabled();
    }

    /**
     * false when the target, the option or the list is missing.
     */
    public boolean hasOption(OrderOption option, boolean feedback) {
        if (!feedback) {
            Order o = getCurrentOrder();
            if (o != null && option != null) {
                List<OrderOption> list = o.getOptions();
                if (list != null) {
                    return list.contains(option);
                }
            }
        } else {
            PreliminaryOrder order = preliminaryOrder;
            if (order != null && option != null) {
                List<OrderOption> list = order.getOptions();
                if (list != null) {
                    return list.contains(option);
                }
            }
        }
        return false;
    }

    public boolean hasCrews() {
        List<Crew> list = AppConfig.getInstance().getCrews();
        return list != null && !list.isEmpty();
    }

    public boolean hasSingleOrder() {
        return orderStore.getAllOrders().size() == 1;
    }

    public void setUrgent(boolean urgent) {
        if (draft != null) {
            draft.setUrgent(urgent);
        }
    }

    public boolean isFeedbackEnabled() {
        return FeatureFlags.isFeedbackEnabled();
    }

    /**
     * A null state gives false; any state other than finished gives true.
     */
    public boolean isStateUnfinished() {
        String state = orderState;
        if (state != null) {
            return !state.equals("finished");
        }
        return false;
    }

    /**
     * Both orders are needed; otherwise no change is reported.
     */
    public boolean hasAddressesChanged(Order oldOrder, Order newOrder) {
        if (oldOrder != null && newOrder != null) {
            return OrderHelper.isStopsChanged(oldOrder, newOrder);
        }
        return false;
    }

    /**
     * Each value p8.f_2.R gives for 0 and 10000 milliseconds becomes true once the payment is no
     * longer pending.
     */
    public p8.f_2<Boolean> pollPaymentStatus() {
        return p8.f_2.R(0L, 10000L, TimeUnit.MILLISECONDS).V(tick -> checkPaymentDone(tick));
    }

    public void setFeedbackRating(int rating) {
        if (preliminaryOrder != null) {
            preliminaryOrder.setRating(rating);
        }
    }

    /**
     * Writes the preliminary order's addresses into the selected order's route; nothing happens
     * without either order or without addresses.
     */
    public void applyFeedbackAddresses() {
        Order o = getCurrentOrder();
        PreliminaryOrder order = preliminaryOrder;
        if (order != null && o != null && order.getAddresses() != null) {
            o.setRoutePoints(preliminaryOrder.getAddresses());
        }
    }

    public boolean isDestinationCheckEnabled() {
        return FeatureFlags.isDestinationCheckEnabled();
    }

    /**
     * Reads the token and whether orders already exist before building the chain, so the
     * multi-order event reflects the orders held before this one. The chain runs the request, then
     * saves addresses, then the created-order handling, then the bonus check.
     */
    public t_2<OrderForCreatingResponse> createOrder() {
        String token = AppSettings.getInstance().getAuthToken();
        boolean isMultiOrder = hasExistingOrders();
        return t_2.o(() -> createOrderRequest(token))
                .l(response -> saveAddressesAfterCreate(response))
                .r(response -> handleCreatedOrder(isMultiOrder, response))
                .r(response -> checkBonusAfterCreate(response));
    }

    public String getArrivalErrors() {
        return arrivalErrors;
    }

    public boolean hasExistingOrders() {
        return getOrdersList() != null && !getOrdersList().isEmpty();
    }

    public boolean isSameRoute(GeoPoint2[] first, GeoPoint2[] second) {
        return !OrderHelper.areSegmentsChanged(first, second);
    }

    /**
     * Three or more failures in a row without a price.
     */
    public boolean isPriceFailedRepeatedly() {
        return !priceReceived && priceFailCount >= 3;
    }

    public void setPendingChanges(boolean pending) {
        this.hasPendingChanges = pending;
    }

    /**
     * The order JSON is built here once and used both for the request and for the requirements
     * step afterwards; the crew group is 0 without a selected order.
     */
    public t_2<PreliminaryOrder.OrderUpdateResult> sendFeedback() {
        Order o = getInstance().getCurrentOrder();
        int crewGroupId = o != null ? o.getCrewGroupId() : 0;
        JsonObject json = orderService.buildOrderJson(getCurrentOrderId(), crewGroupId);
        return t_2.o(() -> parseFeedbackResponse(json))
                .l(result -> saveFeedbackAddresses(result))
                .r(result -> handleRequirementsResponse(json, result));
    }

    public boolean isRouteVisible() {
        return FeatureFlags.isRouteVisible();
    }

    public String getDepartureErrors() {
        return departureErrors;
    }

    /**
     * An order is being followed: one is current and not completed, from its creation on (while
     * its car is still being found too). The state loader keeps the server's orders only then.
     */
    public boolean isDriverAssigned() {
        Order o = getCurrentOrder();
        return o != null && !o.isCompleted();
    }

    public boolean isTrackingEnabled() {
        return FeatureFlags.isTrackingEnabled();
    }

    public void setDestination(AddressBeforeCreating address) {
        if (draft == null) {
            return;
        }
        draft.setDestination(address);
    }

    public boolean isFlightNumberEnabled() {
        return FeatureFlags.isFlightNumberEnabled();
    }

    public boolean isOrderForOtherEnabled() {
        return !FeatureFlags.isOrderForOtherHidden();
    }

    /**
     * The cache is emptied before resetState builds the new draft.
     */
    public void clearAll() {
        clearOrders();
        resetState();
    }

    /**
     * 0 without a selected order with a positive id.
     */
    public long getLastReceivedSeq() {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            return chatService.getLastReceivedSeq(o.getOrderId(), token);
        }
        return 0L;
    }

    public boolean isCrewSelected(Crew crew) {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().isCrewSelected(crew);
        }
        return false;
    }

    public boolean isAutoCloseEnabled() {
        return FeatureFlags.isAutoCloseEnabled();
    }

    /**
     * One failure without a price is enough; isCostCalculating turns false then.
     */
    public boolean isPriceFailed() {
        return !priceReceived && priceFailCount >= 1;
    }

    public void updateDestination(AddressBeforeCreating address) {
        if (draft != null) {
            draft.setDestination(address);
        }
    }

    public boolean isCancelReasonEnabled() {
        return FeatureFlags.isCancelReasonEnabled();
    }

    public boolean isMultiOrderEnabled() {
        return FeatureFlags.isMultiOrderEnabled();
    }

    public boolean isCallDriverEnabled() {
        return FeatureFlags.isCallDriverEnabled();
    }

    public String getOrderState() {
        return orderState;
    }

    public boolean hasDraftCrew() {
        return draft != null && draft.getCrew() != null;
    }

    public boolean isRateDriverEnabled() {
        return FeatureFlags.isRateDriverEnabled();
    }

    /**
     * Required only when the destination check is on, the crew type has a destination, it is not
     * an hourly type under options grouping, and location is not both enabled and known. With the
     * check on, a normal crew type and no known location, a destination is required; a known
     * location with location enabled makes it optional.
     */
    public boolean isDestinationRequired() {
        AppPreferences preferences = AppPreferences.getInstance();
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean withoutDestination = type != null && type.isWithoutDestination();
        boolean hourly = type != null && type.isHourly() && getInstance().isOptionsGroupingEnabled();
        if (type != null && type.isDelivery()) {
            getInstance().isOptionsGroupingEnabled();
        }
        return !(!getInstance().isDestinationCheckEnabled() || withoutDestination || hourly
                || preferences.isLocationEnabled() && preferences.hasLocation());
    }

    public void setDestinationAddress(AddressBeforeCreating address) {
        this.destinationAddress = address;
    }

    public boolean isSosEnabled() {
        return FeatureFlags.isSosEnabled();
    }

    public boolean isPassengerCountEnabled() {
        return FeatureFlags.isPassengerCountEnabled();
    }

    /**
     * -1 stands for no selected order.
     */
    public long getDriverArrivalTime() {
        Order o = getCurrentOrder();
        if (o != null) {
            return o.getDriverArrivalTime();
        }
        return -1L;
    }

    public boolean isCostFixed() {
        if (draft != null) {
            return draft.isCostFixed();
        }
        return false;
    }

    public boolean isDriverPhotoVisible() {
        return FeatureFlags.isDriverPhotoVisible();
    }

    /**
     * Versions older than 1.12 answer false. Otherwise true for a pre-order in state new, compared
     * case-insensitively, that already has a crew.
     */
    public boolean isScheduledWithCrew() {
        AppVersion version = new AppVersion(ApplicationProvider.getInstance().getVersionName());
        if (version.isOlderThan(new AppVersion(1, 12))) {
            return false;
        }
        Order o = getCurrentOrder();
        if (o == null) {
            return false;
        }
        String state = o.getState();
        if (state != null && !state.isEmpty()) {
            return state.equalsIgnoreCase("new") && o.isPreorder() && o.getSourcePoint() != null;
        }
        return false;
    }

    public void setPickupAddress(AddressBeforeCreating address) {
        pickupAddress = address;
    }

    public boolean isWaitingTimeVisible() {
        return FeatureFlags.isWaitingTimeVisible();
    }

    /**
     * With no selected order the call is only logged and p8.o_2.x().N() is returned; otherwise the
     * update runs against the order selected at that time.
     */
    public p8.b_2 updateOrder() {
        if (orderStore.getSelectedOrder() == null) {
            ErrorReporter.getInstance().log(OrderManager.class,
                    "Не удалось удалить заказ, так как его нет");
            return p8.o_2.x().N();
        }
        return p8.b_2.q(() -> sendOrderUpdate());
    }

    public int getWaitingTimeLimit() {
        return FeatureFlags.getWaitingTimeLimit();
    }

    /**
     * More than one route point on the selected order.
     */
    public boolean hasMultipleAddresses() {
        Order o = getCurrentOrder();
        boolean result = false;
        if (o != null) {
            List<AddressData> list = o.getRoutePoints();
            if (list != null && list.size() > 1) {
                result = true;
            }
        }
        return result;
    }

    public boolean isOrderRated() {
        Order o = getCurrentOrder();
        if (o != null) {
            return o.isRated();
        }
        return false;
    }

    public boolean isNavigatorEnabled() {
        return FeatureFlags.isNavigatorEnabled();
    }

    public void setPaymentStatus(String status) {
        paymentStatus = status;
    }

    public boolean isChatEnabled() {
        return isChatEnabled;
    }

    public boolean isOrderHistoryEnabled() {
        return FeatureFlags.isOrderHistoryEnabled();
    }

    /**
     * Counts five switches; under options grouping the menu shows when at least two are on, for
     * example passenger count and comment.
     */
    public boolean isOptionsMenuVisible() {
        int enabledCount = (isPassengerCountEnabled() ? 1 : 0) + 0
                + (PaymentManager.getInstance().isTipsAllowed() ? 1 : 0)
                + (isOrderForOtherEnabled() ? 1 : 0) + (isCommentEnabled() ? 1 : 0)
                + (RequirementsManager.getInstance().hasSelected() ? 1 : 0);
        return isOptionsGroupingEnabled() && enabledCount > 1;
    }

    public int getRouteUpdateInterval() {
        return FeatureFlags.getRouteUpdateInterval();
    }

    public boolean isStrictAddressCheckEnabled() {
        return FeatureFlags.isStrictAddressCheckEnabled();
    }

    /**
     * Uses orderState from the last state update.
     */
    public boolean isInCancelStates() {
        return getOrderState() != null && Order.statesDriverRefused().contains(getOrderState());
    }

    public boolean isFeedbackPending() {
        return orderService.isFeedbackPending();
    }

    public void setRequirements(List<Requirement> list, boolean feedback) {
        if (feedback) {
            if (preliminaryOrder != null) {
                preliminaryOrder.setRequirements(list);
            }
        } else {
            Order o = getCurrentOrder();
            if (o != null) {
                o.setRequirements(list);
            }
        }
    }

    public boolean isCrewListVisible() {
        return FeatureFlags.isCrewListVisible();
    }

    /**
     * A new random UUID on each call; clearOrderToken sets it back to null.
     */
    public void generateOrderToken() {
        if (draft != null) {
            UUID uuid = UUID.randomUUID();
            draft.setOrderToken(uuid);
        }
    }

    public int getMaxOrderCount() {
        return FeatureFlags.getMaxOrderCount();
    }

    public boolean isDriverRefused() {
        Order o = getCurrentOrder();
        return o != null && o.getState() != null && o.getState().equals("driver_refused");
    }

    /**
     * Same version gate as isScheduledWithCrew; true for a non-pre-order in state new that has a
     * crew location or whose rating was shown.
     */
    public boolean isDriverLocationExpected() {
        AppVersion version = new AppVersion(ApplicationProvider.getInstance().getVersionName());
        if (version.isOlderThan(new AppVersion(1, 12))) {
            return false;
        }
        Order o = getCurrentOrder();
        if (o == null) {
            return false;
        }
        String state = o.getState();
        if (state != null && !state.isEmpty()) {
            return state.equalsIgnoreCase("new") && !o.isPreorder()
                    && (o.getCrewLocation() != null || isRatingShown());
        }
        return false;
    }

    public void markCurrentDriverArrivedShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.markDriverArrivedShown(String.valueOf(o.getOrderId()), token);
        }
    }

    /**
     * The legacy switch chooses between two state sets: statesDriverRefused normally,
     * statesWaitingConfirm under legacy rules.
     */
    public boolean canCancelOrder() {
        if (usesCancelStates()) {
            return isInCancelStates();
        }
        return isInLegacyCancelStates();
    }

    public String getRequirementsJson() {
        String orderId = String.valueOf(getCurrentOrderId());
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (!orderId.isEmpty() && token != null && !token.isEmpty()) {
            return orderService.getRequirementsJson(orderId, token);
        }
        return null;
    }

    /**
     * The selected order's route, else the draft's route, else null.
     */
    public GeoPoint2[] getOrderRoute() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getRoute();
        }
        return getDraftRoute();
    }

    public boolean isRatingRequired() {
        return FeatureFlags.isRatingRequired();
    }

    /**
     * The order's own status wins; a null or empty one falls back to the value setPaymentStatus
     * stored. No selected order gives false.
     */
    public boolean isPaymentStatusPending() {
        Order o = getCurrentOrder();
        if (o != null) {
            String status = o.getPaymentStatus();
            return OrderHelper.isPaymentPending(status == null || status.isEmpty() ? paymentStatus : status);
        }
        return false;
    }

    public void setLastShownOrder(String id) {
        OrderApi.setLastShownOrder(id);
    }

    public boolean usesCancelStates() {
        return !FeatureFlags.isLegacyCancelRules();
    }

    public b_2<Boolean> getStatusSubject() {
        return statusSubject;
    }

    public long getOrderTimestamp() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            return OrderApi.getOrderTimestamp(String.valueOf(o.getOrderId()), token);
        }
        return 0L;
    }

    /** The departure's entrance is not given (the entrance-required checks' isPickupEmpty). */
    public boolean isPickupEmpty() {
        return draft.getDeparture() == null || TextUtils.isEmpty(draft.getDeparture().getEntranceNumber());
    }

    /**
     * Departure missing or untitled; the draft must exist.
     */
    public boolean isDepartureEmpty() {
        return draft.getDeparture() == null || TextUtils.isEmpty(draft.getDeparture().getTitle());
    }

    /**
     * Pending only for a finished state whose status OrderHelper calls pending.
     */
    public boolean isPaymentPending(OrderForStateResponse response) {
        boolean result = false;
        if (response != null) {
            String status = response.getPaymentStatus();
            if (isFinishedState(response.getState()) && OrderHelper.isPaymentPending(status)) {
                result = true;
            }
        }
        return result;
    }

    public void setOrderValue(String key, String value) {
        OrderApi.setOrderValue(key, value);
    }

    public boolean isInLegacyCancelStates() {
        return getOrderState() != null && Order.statesWaitingConfirm().contains(getOrderState());
    }

    public AddressStatus getAddressStatus() {
        if (draft != null) {
            return draft.getAddressStatus();
        }
        return null;
    }

    public String getOrderComment() {
        return draft.getComment();
    }

    public boolean isCardPaymentEnabled() {
        return FeatureFlags.isCardPaymentEnabled();
    }

    /**
     * Sets the order time from TimeUtils.roundUpToFiveMinutes on the local clock, replaces the
     * destination with an empty address and removes the comment.
     */
    public void resetDraftTime() {
        if (draft != null) {
            Date time = TimeUtils.roundUpToFiveMinutes(Calendar.getInstance()).getTime();
            draft.setOrderTime(time);
            draft.setDestination(new AddressBeforeCreating());
            draft.setComment(null);
        }
    }

    public void setRoundTrip(boolean roundTrip) {
        if (draft != null) {
            draft.setRoundTrip(roundTrip);
        }
    }

    /**
     * Single mode allows a new order only with none selected; multi mode allows one while active
     * orders stay under the maximum. With a maximum of 3, two active orders allow another and
     * three do not.
     */
    public boolean canCreateOrder() {
        boolean single = !isMultiOrderEnabled() && getCurrentOrder() == null;
        boolean multi = isMultiOrderEnabled() && getFullOrderCount() < getMaxOrderCount();
        return single || multi;
    }

    /**
     * Prefers the draft's addresses; otherwise converts the selected order's valid route points,
     * skipping invalid ones, and returns null when neither has any.
     */
    public List<AddressBeforeCreating> getAddresses() {
        if (draft != null && draft.getAddresses() != null && !draft.getAddresses().isEmpty()) {
            return draft.getAddresses();
        }
        Order o = getCurrentOrder();
        if (o != null) {
            List<AddressData> list = o.getRoutePoints();
            if (list != null && !list.isEmpty()) {
                List<AddressBeforeCreating> result = new ArrayList<>();
                for (AddressData address : list) {
                    if (address != null && address.isValid()) {
                        result.add(new AddressBeforeCreating(address));
                    }
                }
                return result;
            }
        }
        return null;
    }

    public OrderCreationState getCreationState() {
        if (creationResult == null) {
            creationResult = new OrderCreationState();
        }
        return creationResult;
    }

    public boolean isCashlessEnabled() {
        return FeatureFlags.isCashlessEnabled();
    }

    public void setOrderRoute(GeoPoint2[] route) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setRoute(route);
        }
    }

    /**
     * Needs a selected order that is still queued, a non-empty crew type list, no enabled crew
     * type option and order editing switched on.
     */
    public boolean canChangeCrewType() {
        Order o = getCurrentOrder();
        CrewTypeList crewTypeList = CrewTypeManager.getInstance().getCurrentState();
        List<CrewType> list;
        if (crewTypeList != null) {
            list = crewTypeList.getCrewTypes();
        } else {
            list = null;
        }
        return o != null && list != null && !list.isEmpty() && !CrewTypeManager.getInstance().hasOptionEnabled()
                && FeatureFlags.isOrderEditingEnabled()
                && Order.statesInQueue().contains(o.getState());
    }

    public n9.c_2<Boolean> observeReadiness() {
        return draft.observeReadiness();
    }

    public boolean isTipsAllowed() {
        return FeatureFlags.isTipsAllowed();
    }

    public void setRatingSent(boolean sent) {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.setRatingSent(String.valueOf(o.getOrderId()), token, sent);
        }
    }

    /**
     * Editable in state new or driver_refused, except a pre-order in new with a crew already
     * assigned, which isScheduledWithCrew detects.
     */
    public boolean canEditOrder() {
        Order o = getCurrentOrder();
        boolean result = false;
        if (o != null) {
            String state = o.getState();
            if (state != null && !isScheduledWithCrew() && (state.equals("new") || state.equals("driver_refused"))) {
                result = true;
            }
        }
        return result;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * With a preliminary order, tips depend on its crew group; otherwise the global tips switch
     * decides.
     */
    public boolean isTipsAvailable() {
        PreliminaryOrder order = preliminaryOrder;
        if (order != null) {
            return orderService.isTipsAvailable(order.getCrewGroup());
        }
        return isTipsAllowed();
    }

    public void clearRequirements() {
        String orderId = String.valueOf(getCurrentOrderId());
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (!orderId.isEmpty() && token != null && !token.isEmpty()) {
            orderService.clearRequirements(orderId, token);
        }
    }

    public boolean isOrderEditingEnabled() {
        return FeatureFlags.isOrderEditingEnabled();
    }

    public int getCostRoundingDigits() {
        return FeatureFlags.getCostRoundingDigits();
    }

    /**
     * 0 without a selected order.
     */
    public double getTipsAmount() {
        Order o = getCurrentOrder();
        if (o != null) {
            return getTipsAmount(o.getOrderId());
        }
        return 0.0;
    }

    public void removeCurrentOrder() {
        OrderCache cache = orderStore;
        cache.removeOrder(cache.getSelectedOrder());
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    /**
     * Route points may change only while the crew is in a state listed in Order.statesCrewMoving
     * and editing is on.
     */
    public boolean canEditAddresses() {
        Order o = getCurrentOrder();
        return o != null && FeatureFlags.isOrderEditingEnabled() && Order.statesCrewMoving().contains(o.getState());
    }

    /**
     * Asks the state cache whether the crew changed and, when it did, gives the selected order the
     * draft's crew.
     */
    public t_2<Boolean> applyCrewIfChanged() {
        return t_2.o(stateCache::isCrewChanged).h(changed -> applyDraftCrew(changed));
    }

    /**
     * Only a null key gives 0 here; an empty key is still passed to OrderApi.
     */
    public double getTipsAmount(long orderId) {
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (token != null) {
            return OrderApi.getTipsAmount(String.valueOf(orderId), token);
        }
        return 0.0;
    }

    public boolean isCommentRequired() {
        return FeatureFlags.isCommentRequired();
    }

    /**
     * Removes the option from the chosen target's own list; nothing happens when the target, the
     * option or the list is missing.
     */
    public void removeOption(OrderOption option, boolean feedback) {
        List<OrderOption> list;
        if (!feedback) {
            Order o = getCurrentOrder();
            if (o == null || option == null) {
                return;
            }
            list = o.getOptions();
            if (list == null) {
                return;
            }
        } else {
            PreliminaryOrder order = preliminaryOrder;
            if (order == null || option == null) {
                return;
            }
            list = order.getOptions();
            if (list == null) {
                return;
            }
        }
        list.remove(option);
    }

    /**
     * The comment is stored trimmed; null stays null.
     */
    public void setOrderComment(String text) {
        draft.setComment(text != null ? text.trim() : null);
    }

    public boolean canEditOptions() {
        Order o = getCurrentOrder();
        return o != null && FeatureFlags.isOrderEditingEnabled() && Order.statesCrewAtPlace().contains(o.getState());
    }

    public t_2<List<ChatMessage>> loadChatMessages(long lastSeq) {
        String token = AppSettings.getInstance().getAuthToken();
        String userToken = VtmGroupProvider.getInstance().getVtmKey();
        return t_2.o(() -> fetchChatMessages(token, userToken, lastSeq));
    }

    public String getPassengerName() {
        return draft.getPassengerName();
    }

    public boolean isDriverArrivedShown() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            return OrderApi.isDriverArrivedShown(String.valueOf(o.getOrderId()), token);
        }
        return false;
    }

    public void enableChatNotifications() {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            chatService.enableNotifications(o.getOrderId(), token);
        }
    }

    public void setLastOrderState(String state) {
        OrderApi.setLastOrderState(state);
    }

    public boolean canEditTime() {
        Order o = getCurrentOrder();
        boolean result = false;
        if (o != null) {
            String state = o.getState();
            if (state != null && FeatureFlags.isOrderEditingEnabled() && Order.statesInQueue().contains(state)
                    && o.isTimeEditable()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 100 when no chat repository is held.
     */
    public int getMaxMessageLength() {
        ChatRepository repository = chatService;
        if (repository != null) {
            return repository.getMaxMessageLength();
        }
        return 100;
    }

    /**
     * Each polled state goes through updateOrderFromState; the resulting order is then handed to
     * loadCrewImage and handleOrderState, in that order.
     */
    public p8.f_2<Order> observeCurrentOrder() {
        return OrderStateLoader2.createOrderStatePolling().V(response -> updateOrderFromState(response))
                .w(order -> loadCrewImage(order)).w(order -> handleOrderState(order));
    }

    public boolean isCrewRatingVisible() {
        return FeatureFlags.isCrewRatingVisible();
    }

    public void addHiddenOrderId(String id) {
        OrderApi.addHiddenOrderId(id);
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean canCallDriver() {
        Order o = getCurrentOrder();
        return o != null && Order.statesAfterAssigned().contains(o.getState());
    }

    public int getMaxStopCount() {
        return FeatureFlags.getMaxStopCount();
    }

    public String getPassengerPhone() {
        return draft.getPassengerPhone();
    }

    /**
     * A selected order answers first: its no-route flag, or more than one point with a needed
     * route and an empty route. Without one, the draft is checked against its estimate: two
     * addresses, a needed route and an estimate with no route give true, while no estimate at all
     * gives false.
     */
    public boolean isRouteMissing() {
        Order o = getCurrentOrder();
        boolean result = false;
        if (o != null) {
            boolean noRoute = o.hasNoRoute();
            List<AddressData> list = o.getRoutePoints();
            GeoPoint2[] route = o.getRoute();
            return noRoute || list != null && list.size() > 1 && o.needsRoute() && (route == null || route.length == 0);
        }
        if (draft != null) {
            List<AddressBeforeCreating> list = draft.getAddresses();
            OrderPreliminaryInfo info = getPreliminaryInfo();
            if (info != null && list != null && !list.isEmpty()) {
                GeoPoint2[] route = info.getRoute();
                if (list.size() > 1 && draft.needsRoute() && (route == null || route.length == 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public void setOrderNote(String id, String note) {
        OrderApi.setOrderNote(id, note);
    }

    public void markTipsSent() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.markTipsSent(String.valueOf(o.getOrderId()), token);
        }
    }

    /**
     * Same empty-order handling as updateOrder; the cancel request acts on the order selected when
     * it runs.
     */
    public p8.b_2 cancelOrder() {
        if (orderStore.getSelectedOrder() == null) {
            ErrorReporter.getInstance().log(OrderManager.class,
                    "Не удалось удалить заказ, так как его нет");
            return p8.o_2.x().N();
        }
        return p8.b_2.q(() -> sendOrderCancelRequest());
    }

    public ClientInfo getOrderClientInfo() {
        Order o = orderStore.getSelectedOrder();
        if (o != null) {
            return o.getClientInfo();
        }
        return null;
    }

    /**
     * Builds the request from the preliminary order instead of the draft, with no route requested
     * and no bonus flag set; a null order falls back to the draft-based calculateCost().
     */
    public t_2<OrderPreliminaryInfo> calculateCost(PreliminaryOrder order) {
        if (order != null) {
            OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
            request.setAddresses(order.getAddresses());
            request.setSourceTimeIsNow(!order.isPreOrder());
            request.setOrderTime(order.getOrderTime());
            request.setComment(order.getComment());
            request.setCrewGroupId(order.getCrewGroup());
            request.setPromoCode(PromoManager.getInstance().getPromoCode());
            request.setNeedRoute(false);
            request.setClientUseBankCard(order.isCardPayment());
            request.setCashless(order.isCashless());
            request.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewTypeIds());
            ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
            request.setClientId(info != null ? Integer.valueOf(info.getId()) : null);
            return t_2.o(() -> requestPreliminaryCost(request, order));
        }
        return calculateCost();
    }

    public boolean isDriverInfoVisible() {
        return FeatureFlags.isDriverInfoVisible();
    }

    public void disableChatNotifications() {
        Order o = getCurrentOrder();
        if (o != null && o.getOrderId() > 0L) {
            String token = VtmGroupProvider.getInstance().getVtmKey();
            chatService.disableNotifications(o.getOrderId(), token);
        }
    }

    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    /**
     * Only requirements usable for feedback are applied: each entry with the same id takes the
     * given selected-feedback flag, and the list is set back on its owner. true works on the
     * preliminary order, false on the selected order.
     */
    public void updateRequirementFeedback(Requirement requirement, boolean feedback) {
        if (feedback) {
            if (preliminaryOrder != null && requirement != null && requirement.isCanUseForFeedback()) {
                List<Requirement> list = preliminaryOrder.getRequirements();
                if (list != null) {
                    for (Requirement item : list) {
                        if (item != null && item.getRequirementId() == requirement.getRequirementId()) {
                            item.setSelectedFeedback(requirement.isSelectedFeedback());
                        }
                    }
                }
                preliminaryOrder.setRequirements(list);
            }
        } else {
            Order o = getCurrentOrder();
            if (o != null && requirement != null && requirement.isCanUseForFeedback()) {
                List<Requirement> list = o.getRequirements();
                if (list != null) {
                    for (Requirement item : list) {
                        if (item != null && item.getRequirementId() == requirement.getRequirementId()) {
                            item.setSelectedFeedback(requirement.isSelectedFeedback());
                        }
                    }
                }
                o.setRequirements(list);
            }
        }
    }

    /**
     * The request is built from the draft now, so changes made after this call are not in it.
     */
    public t_2<OrderPreliminaryInfo> calculateCost() {
        OrderPreliminaryCostRequest request = buildPreliminaryRequest();
        return t_2.o(() -> calculatePreliminaryCost(request));
    }

    public boolean isPreliminaryCostEnabled() {
        return FeatureFlags.isPreliminaryCostEnabled();
    }

    public void removeActiveOrderId(long id) {
        OrderApi.removeActiveOrderId(id);
    }

    public void setPassengerName(String name) {
        draft.setPassengerName(name);
    }

    public void setCurrentOrderTag() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.setOrderTag(String.valueOf(o.getOrderId()), token);
        }
    }

    /**
     * The request is built once here and reused for every poll.
     */
    public p8.f_2<OrderPreliminaryInfo> pollCost(long delay) {
        OrderPreliminaryCostRequest request = buildPreliminaryRequest();
        return p8.f_2.p(() -> pollPreliminaryCost(delay, request));
    }

    /**
     * Returns true at once when address validation is off. Otherwise the departure must exist and
     * be valid, and the destination must pass isAddressValid. arrivalErrors starts as a line break
     * and gains one line per failure: both invalid give a break, the departure label, a break, the
     * arrival label and a final break.
     */
    public boolean checkAddressesForCreation() {
        if (!FeatureFlags.isAddressValidationEnabled()) {
            return true;
        }
        AddressBeforeCreating departure = draft.getDeparture();
        AddressBeforeCreating destination = draft.getDestination();
        CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean withoutDestination = type != null && type.isWithoutDestination();
        boolean departureValid = departure != null && departure.isValid();
        boolean arrivalValid = isAddressValid(destination, withoutDestination);
        arrivalErrors = "\n";
        if (!departureValid) {
            arrivalErrors = arrivalErrors + String.format("%s\n",
                    TaxophoneApplication.instance().getString(R.string.departure_address_lable));
        }
        if (!arrivalValid) {
            arrivalErrors = arrivalErrors + String.format("%s\n",
                    TaxophoneApplication.instance().getString(R.string.arrival_address_lable));
        }
        return departureValid && arrivalValid;
    }

    public void removeHiddenOrderId(long id) {
        OrderApi.removeHiddenOrderId(String.valueOf(id));
    }

    public void markFeedbackSent() {
        Order o = getCurrentOrder();
        String token = VtmGroupProvider.getInstance().getVtmKey();
        if (o != null && !TextUtils.isEmpty(token)) {
            OrderApi.markFeedbackSent(String.valueOf(o.getOrderId()), token);
        }
    }

    /**
     * Entrance numbers are asked for and shown with addresses.
     */
    public boolean isFeatureAvailable() {
        return FeatureFlags.isEntranceEnabled();
    }

    /**
     * Apartment numbers are asked for and shown with addresses.
     */
    public boolean isCardPayEnabled() {
        return FeatureFlags.isApartmentEnabled();
    }

    /**
     * Puts the address first in the draft's route, in place of the departure it had.
     */
    public void setDepartureFromLink(boolean fromLink) {
        departureFromLink = fromLink;
    }

    /**
     * Index 0 is the departure.
     */
    public void setDraftStart(AddressBeforeCreating address) {
        if (draft != null) {
            draft.setAddress(0, address);
        }
    }

    /**
     * Stops can be added to a route.
     */
    public boolean isOrderCountable() {
        return getMaxStopCount() > 0;
    }

    public boolean isCrewSelectEnabled() {
        return FeatureFlags.isCrewSelectEnabled();
    }

    /**
     * The order was changed since its state was last loaded in full.
     */
    public boolean isRouteCostUpdated() {
        return hasPendingChanges;
    }

    /**
     * The current order's cost has come with its state.
     */
    public boolean hasOrderCost() {
        return priceReceived;
    }

    /**
     * Makes the order current and cancels it, as a notification's button asks.
     */
    public p8.b_2 cancelOrderById(long id) {
        // selectOrder also stores the id and may switch the current client, so the cancel that
        // follows targets this order.
        selectOrder(id);
        return cancelOrder();
    }

    // The company's switches the order screens read, each by its name.

    /**
     * Entrance, apartment and comment can be given with an address.
     */
    public boolean isAddressDetailsEnabled() {
        return FeatureFlags.isOn("address_details_enabled");
    }

    public boolean isAnimatedRouteEnabled() {
        return FeatureFlags.isOn("animated_route_enabled");
    }

    /**
     * A destination can be given.
     */
    public boolean isArrivalEnabled() {
        return FeatureFlags.isOn("arrival_enabled");
    }

    public boolean isAutoChangeEnabled() {
        return FeatureFlags.isOn("auto_change_enabled");
    }

    public boolean isClearAllowed() {
        return FeatureFlags.isOn("address_clear_allowed");
    }

    public boolean isCompactMenuMode() {
        return FeatureFlags.isOn("compact_menu");
    }

    /** The menu is full unless the company makes it compact: the first commit's state handler lays out these two (MainMenuView.9.java:190/197). */
    public boolean isFullMenuMode() {
        return !isCompactMenuMode();
    }

    public boolean isFastOrderMode() {
        return FeatureFlags.isOn("fast_order");
    }

    public boolean isExtendedMenuEnabled() {
        return FeatureFlags.isOn("extended_menu_enabled");
    }

    public boolean isLargeMainContainer() {
        return FeatureFlags.isOn("large_main_container");
    }

    public boolean isCrewGroupEnabled() {
        return FeatureFlags.isOn("crew_groups_enabled");
    }

    public boolean isCrewMarkersReduced() {
        return FeatureFlags.isOn("crew_markers_reduced");
    }

    public boolean isCrewTypeSelectionHidden() {
        return FeatureFlags.isOn("crew_type_selection_hidden");
    }

    public boolean isCrewTypesEnabled() {
        return FeatureFlags.isOn("crew_types_enabled");
    }

    public boolean isEntranceRequired() {
        return FeatureFlags.isOn("entrance_required");
    }

    public boolean isMapOrderEnabled() {
        return FeatureFlags.isOn("map_order_enabled");
    }

    public boolean isNextStepRequired() {
        return FeatureFlags.isOn("next_step_required");
    }

    public boolean isOrderMapEnabled() {
        return FeatureFlags.isOn("order_map_enabled");
    }

    public boolean isOrderTypeAllowed() {
        return FeatureFlags.isOn("order_type_allowed");
    }

    public boolean isRequirementsEnabled() {
        return FeatureFlags.isOn("requirements_enabled");
    }

    public boolean isRequirementsTitleEnabled() {
        return FeatureFlags.isOn("requirements_title_enabled");
    }

    /**
     * Order requirements can be rated with the trip.
     */
    public boolean isRequirementsFeedbackEnabled() {
        return FeatureFlags.isOn("requirements_feedback_enabled");
    }

    public boolean isRoundTripEnabled() {
        return FeatureFlags.isOn("round_trip_enabled");
    }

    public boolean isRouteDetailsEnabled() {
        return FeatureFlags.isOn("route_details_enabled");
    }

    public boolean isSimpleCrewTypeMode() {
        return FeatureFlags.isOn("simple_crew_types");
    }

    public boolean isSuperGroupMode() {
        return FeatureFlags.isOn("super_groups_mode");
    }

    public boolean isSuperGroupsEnabled() {
        return FeatureFlags.isOn("super_groups_enabled");
    }

    public boolean isSingleAddressMode() {
        return FeatureFlags.isOn("single_address");
    }

    public boolean isTariffEnabled() {
        return FeatureFlags.isOn("tariff_enabled");
    }

    public boolean isTaxiFeature() {
        return FeatureFlags.isOn("taxi_feature");
    }

    public boolean isWeightedTabsEnabled() {
        return FeatureFlags.isOn("weighted_tabs");
    }

    public boolean shouldShowUserLocation() {
        return FeatureFlags.isOn("user_location_shown");
    }

    public boolean usePriceRange() {
        return FeatureFlags.isOn("price_range");
    }

    public boolean useShortCostFormat() {
        return FeatureFlags.isOn("short_cost_format");
    }

    /**
     * Minutes added to the earliest pre-order time.
     */
    public int getOrderStateCode() {
        return FeatureFlags.getNumber("preorder_min_minutes");
    }

    /**
     * Days ahead a pre-order can be made for.
     */
    public int getTariffCount() {
        return FeatureFlags.getNumber("preorder_max_days");
    }

    public void clearAddresses() {
        if (draft != null) {
            draft.clearAddresses();
        }
    }

    public void clearStops() {
        if (draft != null) {
            draft.setStops(new ArrayList<>());
        }
    }

    /**
     * Keeps only the draft's departure.
     */
    public void clearDestinations() {
        if (draft != null && draft.getDeparture() != null) {
            List<AddressBeforeCreating> list = new ArrayList<>();
            list.add(draft.getDeparture());
            draft.setAddresses(list);
        }
    }

    public void clearCrew() {
        if (draft != null) {
            draft.setCrew(null);
        }
    }

    public void clearDriver() {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setSourcePoint(null);
        }
    }

    /**
     * Drops the draft's estimate, its route with it.
     */
    public void clearRoute() {
        if (draft != null) {
            draft.setPreliminaryInfo(null);
        }
    }

    public void clearTips(long orderId) {
        setTipsAmount(orderId, 0.0);
    }

    /**
     * The options among the given that the app offers.
     */
    public List<OrderOption> filterAvailableOptions(List<OrderOption> options) {
        // Membership is decided by OrderOption equality through contains; null input gives an
        // empty list.
        List<OrderOption> result = new ArrayList<>();
        if (options != null) {
            for (OrderOption option : options) {
                if (getAllOptions().contains(option)) {
                    result.add(option);
                }
            }
        }
        return result;
    }

    public List<Long> getOrderIdList() {
        return OrderApi.getOrderIds();
    }

    /**
     * The chat poll period, narrowed to int.
     */
    public int getOrderPollInterval() {
        return (int) ChatRepository.POLL_PERIOD;
    }

    public boolean hasMultipleOrders() {
        return getOrderCount() > 1;
    }

    /**
     * getAddresses is used without a null check, so the draft must return a list.
     */
    public boolean hasAddresses() {
        return draft != null && !draft.getAddresses().isEmpty();
    }

    public boolean hasSingleAddress() {
        return draft != null && draft.getAddresses().size() == 1;
    }

    public boolean isClientInCar() {
        Order o = getCurrentOrder();
        return o != null && "client_inside".equals(o.getState());
    }

    public boolean isCrewHidden() {
        return !isCarPositionVisible();
    }

    /**
     * The estimate is asked for again until it failed three times in a row.
     */
    public boolean isPriceRetryable() {
        return !isPriceFailedRepeatedly();
    }

    public boolean isRouteChanged(GeoPoint2[] first, GeoPoint2[] second) {
        return !isSameRoute(first, second);
    }

    public boolean hasPaymentCards() {
        List<?> cards = orderService.getCurrentOrderPaymentMethods();
        return cards != null && !cards.isEmpty();
    }

    public boolean hasSelectedCard() {
        return PaymentManager.getInstance().getPaymentOptions().isCardSelected();
    }

    public boolean hasSelectedPaymentType() {
        return !PaymentManager.getInstance().getPaymentOptions().hasNoPaySystem();
    }

    public boolean isPaymentByCard() {
        return PaymentManager.getInstance().getPaymentOptions().isCardPayment();
    }

    /**
     * The address the map is to show the client next, and whether it still has to.
     */
    public AddressBeforeCreating getFocusAddress() {
        return focusAddress;
    }

    public void setFocusAddress(AddressBeforeCreating address) {
        this.focusAddress = address;
    }

    public boolean needsToFocusAddress() {
        return needsToFocusAddress;
    }

    public void setNeedsToFocusAddress(boolean needsToFocusAddress) {
        this.needsToFocusAddress = needsToFocusAddress;
    }

    /**
     * A crew type was just chosen, or the current order is still running: its crew screen comes
     * next.
     */
    public boolean isCrewSelectionPending() {
        Order current = getCurrentOrder();
        return CrewTypeManager.getInstance().isSelectionPending()
                || current != null && !current.isFinishedState() && !current.isAborted();
    }

    public void setCrewSelectionPending(boolean pending) {
        CrewTypeManager.getInstance().setSelectionPending(pending);
    }

    /**
     * Tells the draft's watchers its route changed.
     */
    public void notifyDraftChanged() {
        if (draft != null) {
            draft.setAddresses(draft.getAddresses());
        }
    }

    /**
     * The draft has a route to price and its estimate has neither come nor failed yet.
     */
    public boolean isCostCalculating() {
        return draft != null && draft.needsRoute() && draft.getPreliminaryInfo() == null && !isPriceFailed();
    }

    public void resetCrewGroup() {
        CrewTypeManager.getInstance().resetCrewTypes();
    }

    private boolean rentalSelected;

    /**
     * The kind of the selected crew type; NORMAL with none selected.
     */
    public CrewType.CrewGroupProperties getCrewTypeKind() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        return crewType != null ? crewType.getGroupProperties() : CrewType.CrewGroupProperties.NORMAL;
    }

    /**
     * A rental crew type is selected, so the order has no destination.
     */
    public void setRentalSelected(boolean rentalSelected) {
        this.rentalSelected = rentalSelected;
    }

    /**
     * Reloads the client's accounts once: true when the current order's client is no longer among
     * them, so a finished order of an account that went is let go.
     */
    public p8.f_2<Boolean> observeProfile() {
        Order o = getCurrentOrder();
        // Without a selected order the client id is 0, so the answer is false whatever the reload
        // returns.
        int clientId = o != null ? o.getClientId() : 0;
        return ClientInfoProvider.getInstance().loadClientInfo()
                .r(clients -> clientId > 0 && ClientInfoProvider.getInstance().getClientInfo(clientId) == null)
                .E();
    }

    /**
     * Set and returned as is; resetState leaves it alone.
     */
    private String photoListJson;

    /** The trip's summary panel on the finish screen can be dragged open and closed. */
    public boolean isStatisticsDragEnabled() {
        return FeatureFlags.isOn("statistics_drag_enabled");
    }

    /** The client may attach photos to the trip's feedback. */
    public boolean isPhotoAttachEnabled() {
        return FeatureFlags.isOn("feedback_photos_enabled");
    }

    /** The feedback photos chosen, sent and added, kept while the finish screen is rebuilt. */
    public String getPhotoListJson() {
        return photoListJson;
    }

    public void setPhotoListJson(String photoListJson) {
        this.photoListJson = photoListJson;
    }

    /**
     * Favourite addresses are offered as launcher shortcuts.
     */
    public boolean areShortcutsEnabled() {
        return true;
    }

    /**
     * The edited order keeps requirements, or leaves them as they were: its cost then counts as
     * exact until its tariff says otherwise.
     */
    public boolean hasRequirementsOrDefault() {
        // Null requirements count as kept; an empty list gives false and any non-empty list true.
        List<Requirement> requirements = preliminaryOrder != null ? preliminaryOrder.getRequirements() : null;
        return requirements == null || !requirements.isEmpty();
    }
}
