package ru.zenrenix.taxophone.provider.payment_provider.models;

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

import promocodes.PromoCode;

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

        if (!OrderManager.getInstance().isOrderFinished()) {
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
}
