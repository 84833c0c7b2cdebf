package ru.zenrenix.taxophone.provider.payment_provider.models;

import app.payment2.PaymentCardStore;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.address3.AddressBeforeCreating;

import clientinfo.ClientInfoProvider;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import cost.OrderCostInfo;

import payment.FareUtils;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

import app.order2.Order;
import app.order2.Order2;

import app.order.OrderManager;

import promo.PromoManager;

import promo.PromoCode;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.payment.PaymentManager;

import storage.PaymentBalance;
import app.payment2.PaymentSelectionStore;

public class PaymentOptions {
    protected double totalSum;
    protected double cashSum;
    protected double cashlessSum;
    protected double bonusSum;
    protected double cardSum;
    private double cardCommission;
    protected boolean clientUseBankCard;
    protected boolean clientUseCashless;
    private boolean autoPaymentPending;
    protected OrdersHistoryItem.PaySystem paySystem;
    private boolean autoCashless;
    protected boolean useBonus = PaymentSelectionStore.isSelectedBonuses();
    private boolean cashlessAutoState;
    private boolean cardAutoState;
    private boolean cardState;
    private double commissionLimit = -1;
    protected boolean commissionIncluded;
    private boolean bonusChanged;

    private String autoPaymentStatus;
    private String autoPaymentHoldStatus;
    private String clientName;
    private String gpayToken;
    private GpayCardInfo gpayCardInfo;
    private GpayTransaction gpayTransaction;

    protected HashMap<Integer, BonusOptions> bonusOptionsByCard = new HashMap<>();

    protected String selectedCardId = PaymentSelectionStore.getSelectedCardId();

    public PaymentOptions() {
        // Field initializers run before this body, so this call comes after useBonus has already
        // been read from PaymentSelectionStore.
        setUseBonus(false);
    }

    public double getTotalSum() {
        return totalSum;
    }

    public void setCommissionLimit(double commissionLimit) {
        this.commissionLimit = commissionLimit;
    }

    /**
     * Returns the first positive sum in the order cash, cashless, card; bonusSum is never
     * considered, and 0 comes back when all three are zero or negative.
     */
    public double getNonZeroSum(){
        if(cashSum > 0){
            return cashSum;
        }else if(cashlessSum > 0){
            return cashlessSum;
        }else if(cardSum > 0){
            return cardSum;
        }
        return 0;
    }

    public double getCommissionLimit() {
        return commissionLimit;
    }

    public void applyAutoPayment(OrderCostInfo costInfo, AutoPaymentForState autoPayment, String clientName) {
        // This check runs before the sums below are overwritten from costInfo, and it is the only
        // place in this method that clears autoPaymentPending and the auto-state flags.
        if (isPaymentChanged(costInfo, autoPayment)) {
            autoPaymentPending = false;
            cardAutoState = false;
            cashlessAutoState = false;
            bonusChanged = false;
        }

        totalSum = costInfo.getTotalSum();
        cashSum = costInfo.getCashSum();
        cashlessSum = costInfo.getCashlessSum();
        cardSum = costInfo.getCardSum();
        autoCashless = costInfo.isAutoCashless();

        if (!OrderManager.getInstance().isOrderClosed()) {
            if ((isCardPayment() && costInfo.isClientUseBankCard()) || (isGpayPayment() && costInfo.isClientUseBankCard())) {
                // A bank-card client whose server split puts everything in cash gets it moved to
                // card, e.g. cash 500, card 0 becomes cash 0, card 500. Finished orders keep the
                // server split.
                if (costInfo.getCashSum() != 0 && costInfo.getCardSum() == 0) {
                    cashSum = 0;
                    cardSum = costInfo.getCashSum();
                }
            }
        }

        bonusSum = costInfo.getBonusSum();
        // A null autoPayment leaves the previous status, hold status and pay system in place.
        if (autoPayment != null) {
            autoPaymentStatus = autoPayment.getStatus();
            autoPaymentHoldStatus = autoPayment.getHoldStatus();
            paySystem = autoPayment.getPaySystem();
        }
        this.clientName = clientName;

        clientUseCashless = costInfo.isAutoCashless();
        clientUseBankCard = costInfo.isClientUseBankCard();
        selectedCardId = PaymentSelectionStore.getSelectedCardId();
        useBonus = PaymentSelectionStore.isSelectedBonuses();
        commissionIncluded = costInfo.isCommissionIncluded();

        // While a payment is still pending, the balance split, commission reset and gPay load
        // below are skipped.
        if (autoPaymentPending) {
            return;
        }
        double paymentBalance = PaymentBalance.getBalance();
        // A positive balance smaller than the total moves onto cashless, e.g. total 800 and
        // balance 300 give cashlessSum 300; cashSum is not changed here.
        if (getPaymentType().equals("cashless_n_cash") && paymentBalance < getTotalSum() && cashlessSum == 0 && paymentBalance > 0) {
            cashlessSum = paymentBalance;
            setCashlessSum(paymentBalance);
            selectCashlessAutoState();
        }

        // Only card payments keep a commission.
        if (!getPaymentType().equals("card")) {
            setCardCommission(0);
        }

        // A gPay transaction is loaded only while none is held yet.
        if (getPaymentType().equals("gPay") && gpayTransaction == null) {
            loadGpayTransaction();
        }
    }

    public void selectCard(String cardId) {
        PaymentSelectionStore.setPaymentType("card");

        selectedCardId = cardId;
        PaymentSelectionStore.setSelectedCardId(cardId);
    }

    /** type is one of getPaymentType's values. */
    public void setPaymentType(String type) {
        PaymentSelectionStore.setPaymentType(type);
    }

    /** Takes the payment an order was created with: its type, its card (for "card") and its bonus sum. */
    public void updateFromOrder(String type, String cardId, double bonusSum) {
        if (!TextUtils.isEmpty(type)) {
            setPaymentType(type);
        }
        selectedCardId = "card".equals(type) ? cardId : null;
        PaymentSelectionStore.setSelectedCardId(selectedCardId);
        setBonusSum(bonusSum);
        useBonus = bonusSum > 0;
    }

    public void selectCash() {
        PaymentSelectionStore.setPaymentType("cash");
    }

    public void selectCashless() {
        PaymentSelectionStore.setPaymentType("cashless");
    }

    public void selectGpay() {
        PaymentManager extendedPaymentManager = PaymentManager.getInstance();
        // When gPay is not both enabled and in sandbox, the stored payment type stays as it was.
        if (extendedPaymentManager.isGpayEnabled() && extendedPaymentManager.isSandbox()) {
            PaymentSelectionStore.setPaymentType("gPay");
        }
    }

    public void selectQr() {
        PaymentSelectionStore.setPaymentType("qr");
    }

    // Splits the amount left after bonuses onto the currently selected payment type.
    public void distributeSums() {
        cashSum = 0;
        cashlessSum = 0;
        cardSum = 0;
        String paymentType = PaymentSelectionStore.getPaymentType();
        switch (paymentType) {
            // QR is charged like cash. Types without a case, such as gPay, leave all three sums at
            // zero.
            case "qr":
            case "cash":
                cashSum = totalSum - bonusSum;
                break;
            case "card":
                // E.g. total 1000 with bonus 200 puts 800 on the card.
                cardSum = totalSum - bonusSum;
                selectCardState();
                break;
            case "cashless":
                cashlessSum = totalSum - bonusSum;
                selectCashlessAutoState();
                break;
            default:
                break;
        }
    }

    public void toggleBonus() {
        useBonus = !useBonus;
        PaymentSelectionStore.setSelectedBonuses(useBonus);

        setUseBonusForClient(useBonus);
    }

    public void setCommissionIncluded(boolean commissionIncluded) {
        this.commissionIncluded = commissionIncluded;
    }

    public boolean isCommissionIncluded() {
        return commissionIncluded;
    }

    public GpayTransaction getGpayTransaction() {
        return gpayTransaction;
    }

    public void setGpayTransaction(GpayTransaction gpayTransaction) {
        this.gpayTransaction = gpayTransaction;
    }

    /**
     * Reports bonusChanged, which setBonusSum sets and applyAutoPayment clears when the payment
     * changed.
     */
    public boolean isCardSelectedRecently() {
        return bonusChanged;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
        bonusChanged = true;

        setBonusSumForClient(bonusSum);
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public void a_2_placeholder_removed() {
    }

    /** A Google Pay card as the payment sheet describes it, e.g. "VISA" and "1234". */
    public static class GpayCardInfo {
        public String cardNetwork;
        public String cardDetails;
    }

    /** The bonus choice kept for one client. */
    @Keep
    static class BonusOptions {
        @SerializedName("use_bonus")
        boolean useBonus;
        @SerializedName("bonus_sum")
        double bonusSum;
    }

    private double bonusBalance;
    private double tipsLimit;

    /** "cash", "card", "gPay", "cashless", "cashless_n_cash", "qr", or "" when none is chosen. */
    public String getPaymentType() {
        String type = PaymentSelectionStore.getPaymentType();
        return type != null ? type : "";
    }

    public boolean isCashPayment() {
        return getPaymentType().equals("cash");
    }

    public boolean isCardPayment() {
        return getPaymentType().equals("card");
    }

    public boolean isGpayPayment() {
        return getPaymentType().equals("gPay");
    }

    public boolean isCashlessPayment() {
        return getPaymentType().equals("cashless");
    }

    public boolean isCashlessNCash() {
        return getPaymentType().equals("cashless_n_cash");
    }

    public boolean isQrSelected() {
        return getPaymentType().equals("qr");
    }

    /** The fare goes by QR: the client chose it, or the server's auto payment does. */
    public boolean isQrPayment() {
        return isQrSelected() || paySystem == OrdersHistoryItem.PaySystem.QR;
    }

    public boolean hasNoPaySystem() {
        return paySystem == null;
    }

    public boolean isCardSelected() {
        return isCardPayment() && !TextUtils.isEmpty(selectedCardId);
    }

    /** id must not be null. */
    public boolean isCardSelected(String id) {
        return isCardPayment() && id.equals(selectedCardId);
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public void setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
    }

    /** Nothing is chosen: no payment type and no card. */
    public void selectNoPayment() {
        PaymentSelectionStore.setPaymentType("");
        selectedCardId = null;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    /** The server pays the order cashless. */
    public boolean isCashlessDefault() {
        return clientUseCashless;
    }

    /** The server made the payment cashless on its own. */
    public boolean isCashlessForced() {
        return autoCashless;
    }

    /** The client's cashless account is on for the order (a default for a client with no choice stored, so not the choice itself). */
    public boolean isCashlessSelected() {
        return clientUseCashless;
    }

    public boolean isCashPaymentAllowed() {
        return !clientUseCashless && !autoCashless;
    }

    /** Set by selectCashlessAutoState: a balance or a total just moved onto cashless. */
    public boolean isCashlessRecently() {
        return cashlessAutoState;
    }

    public void selectCashlessAutoState() {
        cashlessAutoState = true;
    }

    public void selectCardState() {
        cardState = true;
    }

    /** The card's auto payment was confirmed. */
    public boolean isCardConfirmed() {
        return cardAutoState;
    }

    /** The auto states go back to unset. */
    public void resetSelection() {
        cashlessAutoState = false;
        cardAutoState = false;
        cardState = false;
        bonusChanged = false;
    }

    /** Sums, bonus use, card and Google Pay data go back to their defaults; the total stays. */
    public void resetDefaults() {
        cashSum = 0;
        cashlessSum = 0;
        cardSum = 0;
        bonusSum = 0;
        useBonus = false;
        selectedCardId = null;
        paySystem = null;
        gpayToken = null;
        gpayCardInfo = null;
        gpayTransaction = null;
        resetSelection();
    }

    public double getCashSum() {
        return cashSum;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public void setCardSum(double cardSum) {
        this.cardSum = cardSum;
    }

    public double getCardCommissionValue() {
        return cardCommission;
    }

    public void setCardCommission(double cardCommission) {
        this.cardCommission = cardCommission;
    }

    /** The bonus part of the fare. */
    public double getBonusToUse() {
        return bonusSum;
    }

    public void setBonusToUse(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public double getBonusAmount() {
        return bonusSum;
    }

    public void setBonusAmount(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        setUseBonusForClient(useBonus);
    }

    public boolean isPayFromBonus() {
        return isUseBonus();
    }

    public void setPayFromBonus(boolean useBonus) {
        setUseBonus(useBonus);
    }

    /** Bonuses pay a part of the fare. */
    public boolean isBonusEnabled() {
        return useBonus && bonusSum > 0;
    }

    /** The sum left after the bonus, never below 0, e.g. 500 with 120 in bonuses gives 380. */
    public double applyDiscount(double sum) {
        return isBonusEnabled() ? Math.max(sum - bonusSum, 0) : sum;
    }

    /** The client's bonus balance as the gate last told it. */
    public double getBonusBalance() {
        return bonusBalance;
    }

    public void setBonusBalance(double bonusBalance) {
        this.bonusBalance = bonusBalance;
    }

    public void setTipsLimit(double tipsLimit) {
        this.tipsLimit = tipsLimit;
    }

    public boolean isTipsAllowed() {
        return tipsLimit > 0;
    }

    public String getGpayToken() {
        return gpayToken;
    }

    public void setGpayToken(String gpayToken) {
        this.gpayToken = gpayToken;
    }

    public GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        this.gpayCardInfo = gpayCardInfo;
    }

    /** The client's balance on the card account. */
    protected double getClientBankBalance() {
        return PaymentBalance.getBalance();
    }

    protected boolean isCardBalanceAvailable() {
        return clientUseBankCard && getClientBankBalance() > 0;
    }

    protected boolean isBankCardAvailable() {
        return clientUseBankCard && !TextUtils.isEmpty(selectedCardId);
    }

    /** The current client's id, under which its bonus choice is kept, or null without a client. */
    protected Integer getBonusKey() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null ? client.getId() : null;
    }

    /** The bonus use kept for the current client, or null when none is kept. */
    protected Boolean getUseBonusOverride() {
        Integer key = getBonusKey();
        BonusOptions options = key != null ? bonusOptionsByCard.get(key) : null;
        return options != null ? options.useBonus : null;
    }

    public double getBonusSumForClient() {
        Integer key = getBonusKey();
        BonusOptions options = key != null ? bonusOptionsByCard.get(key) : null;
        return options != null ? options.bonusSum : 0;
    }

    protected void setUseBonusForClient(boolean useBonus) {
        Integer key = getBonusKey();
        if (key != null) {
            BonusOptions options = bonusOptionsByCard.containsKey(key) ? bonusOptionsByCard.get(key) : new BonusOptions();
            options.useBonus = useBonus;
            bonusOptionsByCard.put(key, options);
        }
    }

    protected void setBonusSumForClient(double bonusSum) {
        Integer key = getBonusKey();
        if (key != null) {
            BonusOptions options = bonusOptionsByCard.containsKey(key) ? bonusOptionsByCard.get(key) : new BonusOptions();
            options.bonusSum = bonusSum;
            bonusOptionsByCard.put(key, options);
        }
    }

    /** Drops the client's kept bonus choice and the chosen card. */
    public void clearSelection(int clientId) {
        bonusOptionsByCard.remove(clientId);
        selectedCardId = null;
    }

    /** The server's split or its auto payment changed since the last update. */
    private boolean isPaymentChanged(OrderCostInfo costInfo, AutoPaymentForState autoPayment) {
        return costInfo.getTotalSum() != totalSum || costInfo.getCashSum() != cashSum
                || costInfo.getCashlessSum() != cashlessSum || costInfo.getCardSum() != cardSum
                || (autoPayment != null && !TextUtils.equals(autoPayment.getStatus(), autoPaymentStatus));
    }

    /** The current order's Google Pay payment that PaymentManager stored, if any. */
    private void loadGpayTransaction() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        String json = order != null ? PaymentSelectionStore.getGpayTransaction(String.valueOf(order.getOrderId())) : null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JsonObject data = JsonParser.parseString(json).getAsJsonObject();
                gpayTransaction = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create().fromJson(data, new TypeToken<GpayTransaction>() {
                        }.getType());
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
    }

    /** The order is edited: its payment choices come from the edit. */
    public void applyMessages(PaymentOptionsForEdit edit) {
        cashSum = edit.cashSum;
        cashlessSum = edit.cashlessSum;
        cardSum = edit.cardSum;
        bonusSum = edit.bonusSum;
        clientUseBankCard = edit.clientUseBankCard;
        clientUseCashless = edit.clientUseCashless;
        // The server's cashless flag, which the first commit takes with clientUseCashless from one field (applyAutoPayment), is the edit's too.
        autoCashless = edit.clientUseCashless;
        paySystem = edit.paySystem;
        useBonus = edit.useBonus;
        selectedCardId = edit.selectedCardId;
        // Kept where the state's split (applyAutoPayment) reads the card back, as selectCard keeps it.
        PaymentSelectionStore.setSelectedCardId(selectedCardId);
        // The type the requests read (the edit's own selects set only the fields above).
        setPaymentType(clientUseCashless ? "cashless" : paySystem == OrdersHistoryItem.PaySystem.QR ? "qr" : clientUseBankCard ? "card" : "cash");
    }

    /** The edit chose another payment than the order has. */
    public boolean isDifferentFrom(PaymentOptionsForEdit edit) {
        return cashSum != edit.cashSum || cashlessSum != edit.cashlessSum || cardSum != edit.cardSum
                || bonusSum != edit.bonusSum || useBonus != edit.useBonus
                || clientUseBankCard != edit.clientUseBankCard || clientUseCashless != edit.clientUseCashless
                || paySystem != edit.paySystem || !TextUtils.equals(selectedCardId, edit.selectedCardId);
    }

    /**
     * The loaded card the client chose; null when none is chosen or cards aren't loaded.
     */
    public BankCard getSelectedCard() {
        List<BankCard> cards = PaymentCardStore.getCards();
        if (cards != null && selectedCardId != null) {
            for (BankCard card : cards) {
                if (selectedCardId.equals(card.getCardId())) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * The card with the id among a group's cards (a family's under its owner); null when absent.
     */
    public BankCard findCard(String groupCode, String cardId) {
        for (BankCard card : PaymentCardStore.getCardsByClient(groupCode)) {
            if (card.getCardId() != null && card.getCardId().equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    // The fare's parts as the finish screen sees them: the card part is the account part there,
    // and the server's auto payment tells whether the fare is held, paid or failed.

    /** The server takes the fare by itself for this order. */
    public boolean isAutoPay() {
        return !TextUtils.isEmpty(autoPaymentStatus);
    }

    /** The server holds the fare on the card before it charges it. */
    public boolean isHoldRequired() {
        return !TextUtils.isEmpty(autoPaymentHoldStatus);
    }

    /** The fare is held on the card and not yet charged. */
    public boolean isHoldPayment() {
        return "success".equals(autoPaymentHoldStatus) && !isPaid();
    }

    public boolean isPaid() {
        return "success".equals(autoPaymentStatus);
    }

    public boolean isPaymentFailed() {
        return "failed".equals(autoPaymentStatus);
    }

    /** Bonuses pay the whole fare. */
    public boolean isBonusOnly() {
        return totalSum > 0 && bonusSum >= totalSum;
    }

    /** Cash is the only way to pay: no cashless account, no bank card, no pay system. */
    public boolean isCashOnly() {
        return !clientUseCashless && !clientUseBankCard && paySystem == null;
    }

    /** The client's account pays the whole fare, with no bank card to charge. */
    public boolean isAccountOnly() {
        return totalSum > 0 && cardSum >= totalSum && !isCardPayment() && !isGpayPayment();
    }

    /** The company's cashless account pays the whole fare. */
    public boolean isCorporateOnly() {
        return totalSum > 0 && cashlessSum >= totalSum && clientUseCashless;
    }

    /** More than one of cash, cashless, card and bonuses pays a part of the fare. */
    public boolean isSplitPayment() {
        int parts = 0;
        for (double sum : new double[]{cashSum, cashlessSum, cardSum, bonusSum}) {
            parts += sum > 0 ? 1 : 0;
        }
        return parts > 1;
    }

    /** There is a fare to pay. */
    public boolean isPaymentAvailable() {
        return totalSum > 0;
    }

    /** The tips the client added to the current order. */
    public double getTipsSum() {
        return OrderManager.getInstance().getTipsAmount();
    }

    /** Takes what the server says of the finished order's payment: its card, auto payment and token. */
    public void updateFromState(String cardId, AutoPaymentForState autoPayment, String paymentToken) {
        if (!TextUtils.isEmpty(cardId)) {
            selectedCardId = cardId;
        }
        if (autoPayment != null) {
            autoPaymentStatus = autoPayment.getStatus();
            autoPaymentHoldStatus = autoPayment.getHoldStatus();
            paySystem = autoPayment.getPaySystem();
        }
        gpayToken = paymentToken;
    }

    /** The server's auto payment took the whole fare: nothing is left to pay in cash. */
    public boolean isFullyPaidByAuto() {
        return paySystem != null && !TextUtils.isEmpty(autoPaymentStatus) && cashSum == 0 && totalSum > 0;
    }

    /** The user changed the bonus part by hand. */
    public void markBonusChanged() {
        bonusChanged = true;
    }
}
