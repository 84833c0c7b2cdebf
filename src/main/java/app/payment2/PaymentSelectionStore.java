/*
 * Keeps a customer's payment choices and per-order payment flags in shared preferences, with every
 * key built by joining a fixed prefix to an owner id, the program key and a client or account id.
 * Before building a key, most methods call the private loaders. These recompute the static
 * ownerId, programKey and accountId from the current order, the group provider and the current
 * client, so each call sees fresh values rather than a cached session. A missing program key turns
 * setters into no-ops and getters into null, false or "cash". resolvePaymentType sits on top of
 * these reads and picks a default method when nothing valid was stored.
 */
package app.payment2;

import android.text.TextUtils;

import clientinfo.ClientInfoProvider;

import app.order.OrderManager;

import app.order2.Order;

import app.payment.PaymentManager;

import preferences.SharedPreferencesHelper;

import vtm.VtmGroupProvider;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class PaymentSelectionStore {

    /**
     * Scratch values rewritten by loadOwnerId, loadProgramKey and loadAccountId on each call;
     * methods must call the matching loader before reading one, or they would build a key from a
     * stale order or program.
     */
    private static String ownerId;
    private static String programKey;
    private static String accountId;

    private static final String SELECTED_PAYMENT_TYPE_PREF_KEY = "selected_payment_type";

    private static final String CASHLESS_CHANGED_PREF_KEY = "cashless_changed";

    private static final String SELECTED_CARD_ID_PREF_KEY = "selected_card_id";

    private static final String IS_SELECTED_BONUSES_PREF_KEY = "is_selected_bonuses";

    private static final String ORDER_WITH_BONUS_PREF_KEY = "order_with_bonus";

    private static final String BONUS_ORDER_FINISHED_PREF_KEY = "bonus_order_finished";

    private static final String BONUS_OPTION_MAX_PREF_KEY = "bonus_option_max";
    private static final String CACHED_PAYMENT_ID_PREF_KEY = "cached_payment_id";
    private static final String NON_AUTO_PAYMENT_CASH_PREF_KEY = "non_auto_payment_cash";

    private static final String GPAY_TRANSACTION_PREF_KEY = "gpay_tran";

    private static final String ORDER_PAY_BY_GOOGLE_PREF_KEY = "order_pay_by_google";

    private static final String CARD_PAYMENT_IN_PROGRESS_KEY = "card_payment_in_progress";
    private static final String ORDER_PAY_CARD_ID_PREF_KEY = "order_pay_card_id";
    private static final String ORDER_SHOWN_PREF_KEY = "order_shown";
    private static final String PAID_ORDER_PREF_KEY = "paid_order";
    private static final String ORDER_RATED_PREF_KEY = "order_rated";
    private static final String GPAY_SELECTED_PREF_KEY = "gpay_selected";
    private static final String LAST_ORDER_ID_PREF_KEY = "last_order_id";
    private static final String ACTIVE_ORDER_PREF_KEY = "active_order";

    /**
     * With no current order the owner part is "0", so the key then matches entries written for
     * owner "0".
     */
    public static String getSelectedCardId() {
        return loadOwnerId() ? getSelectedCardId(ownerId) : null;
    }

    /**
     * Although the ownerId parameter shadows the static field, accountId still comes from the
     * current order's client or the current client, so the key mixes a caller-chosen owner with
     * the current account.
     */
    public static String getSelectedCardId(String ownerId) {
        if (loadProgramKey() && loadAccountId()) {
            return SharedPreferencesHelper.getString(SELECTED_CARD_ID_PREF_KEY + ownerId + programKey + accountId);
        }
        return null;
    }

    /**
     * Writes under the literal owner "0", which is the owner loadOwnerId yields when no order is
     * active. With program key "abc" and client 7 the key is "selected_payment_type0abc7", the
     * same one resolvePaymentType reads when no order exists.
     */
    public static void setPaymentType(String paymentType, int clientId) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putString(SELECTED_PAYMENT_TYPE_PREF_KEY + "0" + programKey + clientId, paymentType);
        }
    }

    public static void clearPaymentType(int clientId) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(SELECTED_PAYMENT_TYPE_PREF_KEY + "0" + programKey + clientId);
        }
    }

    /**
     * Удаляет сохранённый тип оплаты и сохранённую карту для указанного client_id.
     */
    public static void clearPaymentTypeAndCard(int clientId) {
        // Removes both the "0"-owner payment type and the pending card, the two values written by
        // setPaymentType(String, int) and setPendingCardId.
        clearPaymentType(clientId);
        clearPendingCardId(String.valueOf(clientId));
    }

    /**
     * True only when client info exists, card payment is allowed, the uid is non-empty and
     * PaymentManager lists at least one card for that uid. Each check returns false early, so
     * getCardsForClient is never queried with a missing uid.
     */
    private static boolean hasCardsForClient(int clientId) {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo(clientId);
        if (clientInfo == null) return false;
        if (!clientInfo.isCardPaymentAllowed()) return false;
        String clientUid = clientInfo.getUid();
        if (clientUid == null || clientUid.isEmpty()) return false;
        return !PaymentManager.getInstance().getCardsForClient(clientUid).isEmpty();
    }

    /**
     * Reads the same "0"-owner key that setPaymentType(String, int) writes, with no fallback to a
     * default method.
     */
    public static String getStoredPaymentType(int clientId) {
        if (loadProgramKey()) {
            return SharedPreferencesHelper.getString(SELECTED_PAYMENT_TYPE_PREF_KEY + "0" + programKey + clientId);
        }
        return null;
    }

    /**
     * Unlike the overload that takes a client id, this one keys by the current order id, so a
     * choice made during an order is kept apart from the "0"-owner default.
     */
    public static void setPaymentType(String paymentType) {
        int clientId = getClientId();
        if (!loadProgramKey() || !loadOwnerId()) {
            return;
        }
        SharedPreferencesHelper.putString(
                SELECTED_PAYMENT_TYPE_PREF_KEY + ownerId + programKey + clientId,
                paymentType);
    }

    public static String getPaymentType() {
        return getPaymentType(getClientId());
    }

    public static String getPaymentType(int clientId) {
        if (loadOwnerId()) {
            return resolvePaymentType(ownerId, clientId);
        }
        // Fallback used only if loadOwnerId fails; it returns the same value resolvePaymentType
        // gives without a program key.
        return "cash";
    }

    public static String getPaymentType(String ownerId) {
        int clientId = getClientId();
        return resolvePaymentType(ownerId, clientId);
    }

    /**
     * Resolution order: the stored value for this owner and client, then for individuals the
     * owner's client-0 entry, then a default derived from what PaymentManager reports.
     */
    private static String resolvePaymentType(String ownerId, int clientId) {
        if (!loadProgramKey()) {
            return "cash";
        }
        // Тип оплаты для текущего клиента
        String selectedType = SharedPreferencesHelper.getString(SELECTED_PAYMENT_TYPE_PREF_KEY + ownerId + programKey + clientId);

        // Если пусто и это физ. лицо, проверяем ключ с clientId=0.
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo(clientId);
        if (TextUtils.isEmpty(selectedType)
                && clientInfo != null
                && clientInfo.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
            // Client id "0" acts as a shared slot for individual clients, so a type saved without
            // a client is still found once a client id is known.
            selectedType = SharedPreferencesHelper.getString(SELECTED_PAYMENT_TYPE_PREF_KEY + ownerId + programKey + "0");
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();

        // Any of the six known values is returned as stored. Anything else, including an empty
        // string, falls through to the defaults. Example: stored "" with cashless unavailable,
        // Google Pay unavailable and one linked card gives "card".
        switch (selectedType) {
            case "qr":
            case "card":
            case "cash":
            case "gPay":
            case "cashless":
            case "cashless_n_cash":
                return selectedType;
            default:
                if (paymentManager.isCashlessAvailable()) {
                    return "cashless";
                }
                if (paymentManager.isGooglePayAvailable()) {
                    return "gPay";
                }
                // Checked after cashless and Google Pay, so a linked card wins only when neither
                // of those is available.
                if (hasCardsForClient(clientId)) {
                    // Привязанная карта есть - по дефолту выбираем
                    return "card";
                }
                // Если есть неотмененные ПЗ, доступные для привязки - выбираем Карта
                if (paymentManager.isCardPaymentEnabled() && paymentManager.isCardNeededFor(clientInfo)) {
                    return "card";
                }
                // В остальных случаях - Наличные
                return "cash";
        }
    }

    /**
     * These flags are keyed by owner and client only, with no program key, so they are shared
     * across programs.
     */
    public static void setNonAutoPaymentCash(String ownerId, String clientId, boolean state) {
        SharedPreferencesHelper.putBoolean(NON_AUTO_PAYMENT_CASH_PREF_KEY + ownerId + clientId, state);
    }

    public static boolean isNonAutoPaymentCash(String ownerId, String clientId) {
        return SharedPreferencesHelper.getBoolean(NON_AUTO_PAYMENT_CASH_PREF_KEY + ownerId + clientId);
    }

    public static void clearNonAutoPaymentCash(String ownerId, String clientId) {
        SharedPreferencesHelper.remove(NON_AUTO_PAYMENT_CASH_PREF_KEY + ownerId + clientId);
    }

    public static void setCashlessChanged(boolean state, String ownerId, String clientId) {
        SharedPreferencesHelper.putBoolean(CASHLESS_CHANGED_PREF_KEY + ownerId + clientId, state);
    }

    public static boolean isCashlessChanged(String ownerId, String clientId) {
        return SharedPreferencesHelper.getBoolean(CASHLESS_CHANGED_PREF_KEY + ownerId + clientId);
    }

    public static void clearCashlessChanged(String ownerId, String clientId) {
        SharedPreferencesHelper.remove(CASHLESS_CHANGED_PREF_KEY + ownerId + clientId);
    }

    /**
     * The orderUid argument fills the owner slot of the key. It therefore matches what
     * setGpayTransaction stored only when it equals the current order id, and only for the same
     * current client.
     */
    public static String getGpayTransaction(String orderUid) {
        if (loadProgramKey() && loadOwnerId()) {
            return SharedPreferencesHelper.getString(gpayTransactionKey(orderUid));
        }
        return null;
    }

    public static void setGpayTransaction(String tran) {
        // Empty transaction strings are ignored, so an existing stored transaction is not
        // overwritten with nothing.
        if (loadProgramKey() && loadOwnerId() && !TextUtils.isEmpty(tran)) {
            SharedPreferencesHelper.putString(gpayTransactionKey(ownerId), tran);
        }
    }

    public static void clearGpayTransaction(String ownerId) {
        if (!TextUtils.isEmpty(ownerId) && loadProgramKey()) {
            SharedPreferencesHelper.remove(gpayTransactionKey(ownerId));
        }
    }

    /**
     * Keyed by accountId (the order's client, or the current client), whereas the overload below
     * is keyed by an explicit clientId. When the two ids match, both write the same key.
     */
    public static void setSelectedCardId(String cardId) {
        if (loadProgramKey() && loadOwnerId() && loadAccountId()) {
            SharedPreferencesHelper.putString(SELECTED_CARD_ID_PREF_KEY + ownerId + programKey + accountId, cardId);
        }
    }

    public static void setSelectedCardId(String cardId, int clientId) {
        if (!loadProgramKey() || !loadOwnerId()) {
            return;
        }
        SharedPreferencesHelper.putString(
                SELECTED_CARD_ID_PREF_KEY + ownerId + programKey + clientId,
                cardId);
    }

    public static void clearSelectedCardId(String id) {
        if (TextUtils.isEmpty(id) || !loadProgramKey() || !loadAccountId() || !loadOwnerId()) {
            return;
        }
        // Ключ строится по текущему ownerId, параметр проверяется только на пустоту
        SharedPreferencesHelper.remove(SELECTED_CARD_ID_PREF_KEY + ownerId + programKey + accountId);
    }

    /**
     * Возвращает cardId для произвольной пары (clientId, ownerId).
     */
    public static String getCardIdFor(String clientId, String ownerId) {
        // Builds the key as prefix, clientId, ownerId, accountId and leaves the program key out,
        // so it reads a different key layout from setSelectedCardId.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(ownerId) || !loadAccountId()) {
            return null;
        }
        return SharedPreferencesHelper.getString(SELECTED_CARD_ID_PREF_KEY + clientId + ownerId + accountId);
    }

    public static String getPendingCardId(String clientId) {
        if (clientId == null || clientId.isEmpty() || !loadProgramKey()) {
            return null;
        }
        String value = SharedPreferencesHelper.getString(SELECTED_CARD_ID_PREF_KEY + "0" + programKey + clientId);
        // Empty stored strings are turned into null so callers need only one null check.
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Writes under owner "0", where getPendingCardId reads.
     */
    public static void setPendingCardId(String cardId, int clientId) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putString(SELECTED_CARD_ID_PREF_KEY + "0" + programKey + clientId, cardId);
        }
    }

    public static void clearPendingCardId(String clientId) {
        if (TextUtils.isEmpty(clientId) || !loadProgramKey()) {
            return;
        }
        SharedPreferencesHelper.remove(SELECTED_CARD_ID_PREF_KEY + "0" + programKey + clientId);
    }

    /**
     * Clears only for the current owner, which is the order id, or "0" with no active order.
     */
    public static void clearPaymentSettings() {
        if (loadOwnerId()) {
            clearPaymentSettings(ownerId);
        }
    }

    public static void clearPaymentSettings(String ownerId) {
        if (loadProgramKey() && loadAccountId()) {
            // The client part comes from getClientId(), not from an order, so payment types saved
            // under another client id are kept.
            SharedPreferencesHelper.remove(SELECTED_PAYMENT_TYPE_PREF_KEY + ownerId + programKey + getClientId());
            SharedPreferencesHelper.remove(SELECTED_CARD_ID_PREF_KEY + ownerId + programKey + accountId);
            SharedPreferencesHelper.remove(IS_SELECTED_BONUSES_PREF_KEY + ownerId + programKey);
            // gpayTransactionKey already ends with the client id, so this removes a key with the
            // client id appended twice, and the next line removes the normal single-suffix key.
            SharedPreferencesHelper.remove(gpayTransactionKey(ownerId) + getClientId());
            SharedPreferencesHelper.remove(gpayTransactionKey(ownerId));
        }
    }

    public static boolean isSelectedBonuses() {
        // Short-circuits to false if the owner cannot be loaded. Bonuses are keyed by owner and
        // program only, not by client.
        return loadOwnerId() && isSelectedBonuses(ownerId);
    }

    public static boolean isSelectedBonuses(String ownerId) {
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(IS_SELECTED_BONUSES_PREF_KEY + ownerId + programKey);
    }

    public static void setSelectedBonuses(boolean selectedBonuses) {
        if (loadProgramKey() && loadOwnerId()) {
            SharedPreferencesHelper.putBoolean(IS_SELECTED_BONUSES_PREF_KEY + ownerId + programKey, selectedBonuses);
        }
    }

    public static void clearSelectedBonuses() {
        if (loadProgramKey() && loadOwnerId()) {
            // Stores false instead of removing the entry, so after this call isSelectedBonuses
            // reads false.
            SharedPreferencesHelper.putBoolean(IS_SELECTED_BONUSES_PREF_KEY + ownerId + programKey, false);
        }
    }

    /**
     * Per-order flags from here on are keyed by order uid and program key, without owner or
     * client, so they survive a change of current client.
     */
    public static boolean isOrderWithBonus(long orderUid) {
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(ORDER_WITH_BONUS_PREF_KEY + orderUid + programKey, false);
    }

    public static void setOrderWithBonus(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putBoolean(ORDER_WITH_BONUS_PREF_KEY + orderUid + programKey, true);
        }
    }

    /**
     * Does nothing when there is no current order, so a bonus flag left by an earlier order stays
     * until cleared by uid.
     */
    public static void clearOrderWithBonusForOwner() {
        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            clearOrderWithBonus(currentOrder.getOrderId());
        }
    }

    public static void clearOrderWithBonus(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(ORDER_WITH_BONUS_PREF_KEY + orderUid + programKey);
        }
    }

    public static boolean isBonusOrderFinished(long orderUid) {
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(BONUS_ORDER_FINISHED_PREF_KEY + orderUid + programKey, false);
    }

    public static void setBonusOrderFinished(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putBoolean(BONUS_ORDER_FINISHED_PREF_KEY + orderUid + programKey, true);
        }
    }

    public static void clearBonusOrderFinished(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(BONUS_ORDER_FINISHED_PREF_KEY + orderUid + programKey);
        }
    }

    public static boolean isBonusOptionMax(long orderUid) {
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(BONUS_OPTION_MAX_PREF_KEY + orderUid + programKey, false);
    }

    public static void setBonusOptionMax(long orderUid, boolean state) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putBoolean(BONUS_OPTION_MAX_PREF_KEY + orderUid + programKey, state);
        }
    }

    public static void clearBonusOptionMax(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(BONUS_OPTION_MAX_PREF_KEY + orderUid + programKey);
        }
    }

    /**
     * Returns null without a program key. Otherwise it returns whatever the helper yields for an
     * absent key.
     */
    public static String getCachedPaymentId(long orderUid) {
        if (loadProgramKey()) {
            return SharedPreferencesHelper.getString(CACHED_PAYMENT_ID_PREF_KEY + orderUid + programKey);
        }
        return null;
    }

    public static void setCachedPaymentId(long orderUid, String paymentId) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putString(CACHED_PAYMENT_ID_PREF_KEY + orderUid + programKey, paymentId);
        }
    }

    public static void clearCachedPaymentId(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(CACHED_PAYMENT_ID_PREF_KEY + orderUid + programKey);
        }
    }

    /**
     * The current client's id wins. Otherwise the stored "client_id" is used, and zero or negative
     * values collapse to 0, so a missing client maps to the same "0" slot the individual fallback
     * reads.
     */
    private static int getClientId() {
        int clientId;
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClientInfo();
        if (clientInfo != null) {
            clientId = clientInfo.getId();
        } else {
            clientId = SharedPreferencesHelper.getInt("client_id");
            if (clientId <= 0) {
                clientId = 0;
            }
        }

        return clientId;
    }

    /**
     * Appends the current client id, so a transaction stored for one client is not visible after
     * switching to another, even for the same owner.
     */
    private static String gpayTransactionKey(String ownerId) {
        return GPAY_TRANSACTION_PREF_KEY + ownerId + programKey + getClientId();
    }

    /**
     * Takes the program explicitly instead of calling loadProgramKey, so callers can mark an order
     * for a program other than the current one.
     */
    public static void markOrderShown(String orderUid, String program) {
        SharedPreferencesHelper.putBoolean(ORDER_SHOWN_PREF_KEY + orderUid + program, true);
    }

    public static void clearOrderShown(String orderUid, String program) {
        SharedPreferencesHelper.remove(ORDER_SHOWN_PREF_KEY + orderUid + program);
    }

    /**
     * Reads what markOrderShown wrote for the current program key.
     */
    public static boolean isOrderNotified(String orderUid) {
        // Reads the current program key, so it sees a mark from markOrderShown only when that call
        // passed the same program string.
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(ORDER_SHOWN_PREF_KEY + orderUid + programKey);
    }

    /**
     * Takes the uid as a string, while isOrderConfirmed takes a long. Both concatenate into the
     * same decimal text, so "42" here is found by isOrderConfirmed(42).
     */
    public static void setPaidOrder(String orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putBoolean(PAID_ORDER_PREF_KEY + orderUid + programKey, true);
        }
    }

    public static boolean isOrderConfirmed(long orderUid) {
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(PAID_ORDER_PREF_KEY + orderUid + programKey);
    }

    public static void markOrderRated(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putBoolean(ORDER_RATED_PREF_KEY + orderUid + programKey, true);
        }
    }

    public static void setGpaySelected(boolean selected) {
        if (loadProgramKey() && loadOwnerId()) {
            SharedPreferencesHelper.putBoolean(GPAY_SELECTED_PREF_KEY + ownerId + programKey, selected);
        }
    }

    /**
     * The last order id and the active order are stored under fixed keys with no owner or program
     * part, so each write replaces the previous one.
     */
    public static void saveOrderId(long orderUid) {
        SharedPreferencesHelper.putString(LAST_ORDER_ID_PREF_KEY, String.valueOf(orderUid));
    }

    public static void setActiveOrder(String orderUid) {
        SharedPreferencesHelper.putString(ACTIVE_ORDER_PREF_KEY, orderUid);
    }

    public static void setOrderPayByGoogle(long OrderUid, boolean flag) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putBoolean(ORDER_PAY_BY_GOOGLE_PREF_KEY + OrderUid + programKey, flag);
        }
    }

    public static boolean isOrderPayByGoogle(long orderUid) {
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(ORDER_PAY_BY_GOOGLE_PREF_KEY + orderUid + programKey);
    }

    public static void clearOrderPayByGoogle(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(ORDER_PAY_BY_GOOGLE_PREF_KEY + orderUid + programKey);
        }
    }

    /**
     * The card-in-progress key goes through cardPaymentInProgressKey for all three methods, so
     * set, read and clear always agree on the layout.
     */
    public static void setCardPaymentInProgress(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putBoolean(cardPaymentInProgressKey(orderUid), true);
        }
    }

    public static boolean isCardPaymentInProgress(long orderUid) {
        return loadProgramKey() && SharedPreferencesHelper.getBoolean(cardPaymentInProgressKey(orderUid), false);
    }

    public static void clearCardPaymentInProgress(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(cardPaymentInProgressKey(orderUid));
        }
    }

    /**
     * Requires programKey to be freshly loaded by the caller. Each public caller runs
     * loadProgramKey first and only uses the key if it succeeded.
     */
    private static String cardPaymentInProgressKey(long orderUid) {
        return CARD_PAYMENT_IN_PROGRESS_KEY + orderUid + programKey;
    }

    public static void setOrderPayCardId(long orderUid, String cardId) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.putString(ORDER_PAY_CARD_ID_PREF_KEY + orderUid + programKey, cardId);
        }
    }

    public static String getOrderPayCardId(long orderUid) {
        // Starts as "" so that a missing program key returns an empty string rather than null.
        // When the key exists, the helper's result replaces it.
        String cardId = "";
        if (loadProgramKey()) {
            cardId = SharedPreferencesHelper.getString(ORDER_PAY_CARD_ID_PREF_KEY + orderUid + programKey);
        }
        return cardId;
    }

    public static void clearOrderPayCardId(long orderUid) {
        if (loadProgramKey()) {
            SharedPreferencesHelper.remove(ORDER_PAY_CARD_ID_PREF_KEY + orderUid + programKey);
        }
    }

    private static boolean loadProgramKey() {
        // The group provider's key comes first. When it is null or empty, the last saved
        // "LastProgramKey" is used, and only when both are empty do callers skip their operation.
        programKey = VtmGroupProvider.getInstance().getVtmKey();
        if (programKey == null || programKey.isEmpty())
            programKey = SharedPreferencesHelper.getString("LastProgramKey");
        return !TextUtils.isEmpty(programKey);
    }

    private static boolean loadOwnerId() {
        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // Uses "0" when no order is current, so the result is never empty and this loader cannot
        // fail.
        ownerId = currentOrder == null ? "0" : String.valueOf(currentOrder.getOrderId());
        return !TextUtils.isEmpty(ownerId);
    }

    private static boolean loadAccountId() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        // Prefers the client id on the current order. Without an order it falls back to
        // getClientId(), which yields 0 rather than a negative or missing id.
        accountId = String.valueOf(order != null ? order.getClientId() : getClientId());
        return !TextUtils.isEmpty(accountId);
    }

}
