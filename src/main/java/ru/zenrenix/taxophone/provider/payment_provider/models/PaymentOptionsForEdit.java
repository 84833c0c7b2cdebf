/*
 * Keeps an editable copy of an order's payment settings and recomputes them as the user switches
 * payment method. The constructor copies the fields from an existing PaymentOptions. The select
 * methods then rewrite the sum and flag fields that the is…Payment checks read. getAvailableSum
 * combines getBonusLimit, getMaxCardSum and getClientCommission, each of which works from the
 * ClientInfo found by getClientInfo. distributeRemainder assigns totalSum minus bonusSum to
 * whichever field the current flags point at.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import clientinfo.ClientInfoProvider;

import payment.FareUtils;

import promo.PromoManager;

import promo.PromoCode;

import logging.ErrorReporter;

import app.order.OrderManager;

import app.order2.Order;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * Настройки оплаты заказа при его редактировании
 */
public class PaymentOptionsForEdit extends PaymentOptions {

    /**
     * A null source leaves every field at the default it gets from PaymentOptions.
     */
    public PaymentOptionsForEdit(PaymentOptions options) {
        if (options != null) {

            //Копируем настройки оплаты
            this.totalSum = options.totalSum;
            this.cashSum = options.cashSum;
            this.cashlessSum = options.cashlessSum;
            this.bonusSum = options.bonusSum;
            this.cardSum = options.cardSum;
            this.clientUseBankCard = options.clientUseBankCard;
            this.paySystem = options.paySystem;
            this.clientUseCashless = options.clientUseCashless;
            this.useBonus = options.useBonus;
            this.commissionIncluded = options.commissionIncluded;

            //selectedCardId только копируем в случае с картой
            this.selectedCardId = this.clientUseBankCard ? options.selectedCardId : null;

            //Запоминаем опции оплаты по картам отдельно
            this.setUseBonusForClient(useBonus);
            // Pushes the copied bonus flag and sum through the per-client setters as well, so the
            // per-client bonus state starts out equal to the copied fields.
            this.setBonusSumForClient(bonusSum);

        }
    }

    /**
     * Gives the amount credited for card payment. Entity clients get 0. Next comes the pre-order
     * price when it is enabled, not overridden and non-empty, then the price of the applied promo
     * code, otherwise 0. For example, a pre-order price of "350" gives 350.0, and "abc" is
     * reported and gives 0.0.
     */
    private double getClientCommission() {

        ClientInfo clientInfo = getClientInfo();

        if (clientInfo != null && clientInfo.getClientType() == ClientInfo.ClientType.ENTITY) {
            return 0.0;
        }

        PromoManager promoManager = PromoManager.getInstance();
        String preOrderPrice = promoManager.getPreOrderPrice();

        // Приоритет PreOrderPrice, если она заполнена
        if (promoManager.isPreOrderPriceEnabled() && !promoManager.isPreOrderPriceOverridden() && !TextUtils.isEmpty(preOrderPrice)) {
            try {
               return Double.parseDouble(preOrderPrice);
            } catch (Exception exception) {
                ErrorReporter.getInstance().reportError(exception);
                return 0.0;
            }
        }

        // Иначе проверяем промо-код
        if (promoManager.isPromoCodeApplied()) {
            // The current promo code id may not resolve to a code, and a missing code counts as no
            // commission.
            PromoCode currentPromoCode = promoManager.findPromoCode(promoManager.getCurrentPromoCodeId());
            if (currentPromoCode == null) {
                return 0.0;
            }

            String promoStr = currentPromoCode.getPrice();
            if (promoStr == null || promoStr.isEmpty()) {
                return 0.0;
            }

            try {
                return Double.parseDouble(promoStr);
            } catch (Exception exception) {
                ErrorReporter.getInstance().reportError(exception);
                return 0.0;
            }
        } else {
            return 0.0;
        }
    }

    /**
     * Prefers the client of the order being edited, which can differ from the signed-in client,
     * and falls back to the current client when there is no current order. The result may be null,
     * and each caller checks for that.
     */
    private ClientInfo getClientInfo() {
        ClientInfo clientInfo;

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            int orderClientId = currentOrder.getClientId();
            clientInfo = ClientInfoProvider.getInstance().getClientInfoById(orderClientId);
        } else {
            clientInfo = ClientInfoProvider.getInstance().getCurrentClientInfo();
        }

        return clientInfo;
    }

    // Проверка что способ оплаты наличные - остальные отключены
    public boolean isCashOnly() {
        // True only when no cashless flag, no bank-card flag and no pay system are set, whatever
        // the sums hold.
        return !clientUseCashless && !clientUseBankCard && (paySystem == null);
    }

    // Проверка что выбранный способ оплаты карта по переданному id
    private boolean isSelectedCardPayment(String id) {
        // Matches bonus plus card where bonuses cover the whole order, compared with exact double
        // equality. For example, totalSum 500 and bonusSum 500 with this card selected and a null
        // or CARD pay system gives true.
        return useBonus && !clientUseCashless && clientUseBankCard && (bonusSum == totalSum) && id.equals(selectedCardId)
              && ((paySystem == null) || (paySystem == OrdersHistoryItem.PaySystem.CARD));
    }

    /**
     * With a balance limit, the bonus limit is min(limit, bonusSum). For example, a limit of 300
     * and a bonusSum of 500 give 300. Without a limit it is min(balance, bonusSum). A client with
     * no info gets 0.
     */
    private double getBonusLimit() {
        double bonusLimit = 0d;

        ClientInfo clientInfo = getClientInfo();

        if (clientInfo != null) {
            if (clientInfo.hasBalanceLimit()) {
                double entityBalance = clientInfo.getBalanceLimit();

                // Bonuses switched on with bonusSum still 0 take the whole reachable amount from
                // getMaxCardSum instead of a chosen sum.
                if (useBonus && (bonusSum == 0)) {
                    bonusLimit = getMaxCardSum();
                } else {
                    bonusLimit = Math.min(entityBalance, bonusSum);
                }
            } else {
                bonusLimit = (useBonus && (bonusSum == 0)) ? getMaxCardSum() : Math.min(clientInfo.getBalance(), bonusSum);
            }
        }

        return bonusLimit;
    }

    // Получить максимальную доступную сумму карт
    private double getMaxCardSum() {
        // Adds the bank-card balance, or else the bonus balance, to the client balance, checking
        // card balance availability first and bank-card availability second.
        double maxCardSum = 0;

        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            // Without a balance limit the sum is uncapped, and a non-positive balance with no card
            // source gives 0.
            if (!clientInfo.hasBalanceLimit()) {
                if (isCardBalanceAvailable()) {
                    maxCardSum = getClientBankBalance() + clientInfo.getBalance();
                } else if (isBankCardAvailable()) {
                    maxCardSum = getBonusBalance() + clientInfo.getBalance();
                } else if (clientInfo.getBalance() > 0) {
                    maxCardSum = clientInfo.getBalance();
                } else {
                    maxCardSum = 0;
                }
            } else {
                // Сумма ограничена лимитом клиента
                if (clientInfo.getBalanceLimit() > 0) {
                    // A positive limit caps the sum. For example, a limit of 1000, a balance of
                    // 400 and a bank balance of 800 give min(1000, 1200) = 1000.
                    if (isCardBalanceAvailable()) {
                        maxCardSum = Math.min(clientInfo.getBalanceLimit(), (clientInfo.getBalance() + getClientBankBalance()));
                    } else if (isBankCardAvailable()) {
                        maxCardSum = Math.min(clientInfo.getBalanceLimit(), (clientInfo.getBalance() + getBonusBalance()));
                    } else {
                        maxCardSum = Math.min(clientInfo.getBalanceLimit(), clientInfo.getBalance());
                    }
                } else {
                    // With a limit of 0 or less, a non-negative balance is added uncapped.
                    if (clientInfo.getBalance() >= 0) {
                        if (isCardBalanceAvailable()) {
                            maxCardSum = (clientInfo.getBalance() + getClientBankBalance());
                        } else if (isBankCardAvailable()) {
                            maxCardSum = (clientInfo.getBalance() + getBonusBalance());
                        } else {
                            maxCardSum = clientInfo.getBalance();
                        }
                    } else {
                        // A negative balance is left out entirely, so only the card-side balance
                        // counts, and the result stays 0 when no card source is available.
                        if (isCardBalanceAvailable()) {
                            maxCardSum = getClientBankBalance();
                        } else if (isBankCardAvailable()) {
                            maxCardSum = getBonusBalance();
                        }
                    }
                }
            }
        }

        return maxCardSum;
    }

    /**
     * Установить выбранную карту
     */
    @Override
    public void selectCard(String id) {
        // A null or empty id changes nothing. Otherwise the amount from getNonZeroSum goes into
        // cashSum, and the card and cashless sums are cleared.
        if (id!=null && !id.isEmpty()) {
            cashSum = getNonZeroSum();
            cardSum = 0;
            cashlessSum = 0;
            clientUseCashless = false;
            clientUseBankCard = true;
            selectedCardId = id;
            paySystem = OrdersHistoryItem.PaySystem.CARD;
        }
    }

    /**
     * Установить оплату наличными
     */
    @Override
    public void selectCash() {
        // Clears every non-cash marker, so isCashOnly holds afterwards.
        cashSum = getNonZeroSum();
        cardSum = 0;
        cashlessSum = 0;
        clientUseBankCard = false;
        clientUseCashless = false;
        paySystem = null;
        selectedCardId = null;
    }

    /**
     * Установить оплату безналичными
     */
    @Override
    public void selectCashless() {
        // This is the one select method that writes the amount into cashlessSum and zeroes
        // cashSum.
        cashlessSum = getNonZeroSum();
        cardSum = 0;
        cashSum = 0;
        clientUseCashless = true;
        clientUseBankCard = false;
        paySystem = null;
        selectedCardId = null;
    }

    /**
     * Установить оплату QR-кодом
     */
    @Override
    public void selectQr() {
        // Sets the bank-card flag without a card id, so isCardSelected is false for every id, and
        // distributeRemainder routes the remainder to cashSum.
        cashSum = getNonZeroSum();
        cardSum = 0;
        cashlessSum = 0;
        clientUseCashless = false;
        clientUseBankCard = true;
        selectedCardId = null;
        paySystem = OrdersHistoryItem.PaySystem.QR;
    }

    /**
     * Настройка оплаты бонусами
     *
     * @return - Boolean - включено ли использование бонусов
     */
    @Override
    public boolean isUseBonus() {
        // A non-null value from getUseBonusOverride takes precedence over the stored flag.
        Boolean useBonusOverride = this.getUseBonusOverride();
        if (useBonusOverride != null) return useBonusOverride;
        return this.useBonus;
    }

    /**
     * Проверка является ли карта выбранной
     *
     * @param id - идендификтор карты
     * @return true - если выбрана карта или выбрана связка бонусы+карта
     */
    @Override
    public boolean isCardSelected(String id) {
        // id must be non-null because id.equals is called on it. The QR pay system never counts as
        // a selected card.
        return (clientUseBankCard && id.equals(selectedCardId) && (paySystem == null || paySystem == OrdersHistoryItem.PaySystem.CARD)) || (isSelectedCardPayment(id));
    }

    /**
     * Расчет наличной оплаты
     *
     * @return Boolean  - расчитывается наличными
     */
    @Override
    public boolean isCashPayment() {
        // For example, totalSum 500, bonusSum 200 and cashSum 300 with no other flags give true.
        // With zero sums it is still true through isCashOnly.
        return ((cashSum > 0) || (cashSum + bonusSum == totalSum) || isCashOnly())
              && !clientUseCashless && !clientUseBankCard && (paySystem == null);
    }

    /**
     * * Расчет безналичной оплаты
     *
     * @return Boolean  - расчитывается без наличными
     */
    @Override
    public boolean isCashlessPayment() {
        // Because clientUseCashless is also required in the second group, the result reduces to
        // that flag being set with no bank card and no pay system.
        return ((cashlessSum > 0) || (cashlessSum + bonusSum == totalSum) || clientUseCashless)
              && clientUseCashless && !clientUseBankCard && (paySystem == null);
    }

    /**
     * Расчет комбинированной оплаты наличными+безналичными
     *
     * @return Boolean  - расчитывается наличными и безналичными
     */
    @Override
    public boolean isCashlessNCash() {
        // For example, cash 200, cashless 100 and bonus 200 against a total of 500 give true.
        return ((cashSum>0) && (cashlessSum > 0) && (cashSum + cashlessSum + bonusSum == totalSum)) && (paySystem == null);
    }

    /**
     * Расчет внешней оплаты с помощью QR-кода
     *
     * @return Boolean  - расчитывается QR-кодом
     */
    @Override
    public boolean isQrPayment() {
        // The null check is implied by the equality test, so only the QR pay system yields true.
        return (paySystem != null) && (paySystem == OrdersHistoryItem.PaySystem.QR);
    }

    // Доступность безналичных и карт для оплаты всего заказа в том числе с учетом комиссий
    public double getAvailableSum() {
        // Adds the bonus part, when bonuses are in use, and the card commission part, when a card
        // source exists, then clamps the total by the card maximum and by the order total. For
        // example, parts summing to 650 with a maximum of 1000 and a total of 600 give 600.
        double cardAvailableSum = 0;

        // A negative maximum is treated as 0, so neither part can push the result below zero.
        double maxCardSum = Math.max(0d, getMaxCardSum());

        // Бонусы
        if (isUseBonus()) {
            double bonusLimit = getBonusLimit();
            cardAvailableSum += Math.max(0, FareUtils.limitFare(bonusLimit, maxCardSum));
        }

        // Карта
        if (isCardBalanceAvailable() || isBankCardAvailable()) {
            cardAvailableSum += Math.max(0, FareUtils.limitFare(getClientCommission(), maxCardSum));
        }

        return Math.min(Math.min(cardAvailableSum, maxCardSum), totalSum);
    }

    /**
     * Выбрана ли безналичная оплата
     */
    public boolean isCashlessEnabled() {
        return clientUseCashless;
    }

    /**
     * Only one field receives totalSum - bonusSum, and the other sums are left untouched. For
     * example, a total of 500 with 200 in bonuses writes 300 to cardSum for a card, to cashSum for
     * QR or cash, and to cashlessSum for cashless.
     */
    public void distributeRemainder() {
        if (clientUseBankCard) {
            if (paySystem != OrdersHistoryItem.PaySystem.QR) {
                cardSum = totalSum - bonusSum;
            } else {
                cashSum = totalSum - bonusSum;
            }
        } else {
            if (clientUseCashless) {
                cashlessSum = totalSum - bonusSum;
            } else {
                cashSum = totalSum - bonusSum;
            }
        }
    }

    /**
     * Установка суммы списания бонусами
     *
     * @param bonusSum - сумма списания бонусами
     */
    @Override
    public void setBonusSum(double bonusSum) {
        // When getBonusKey returns a key, the sum is recorded under that key together with the
        // current useBonus flag. When it returns null, only the field is updated.
        Integer key = getBonusKey();
        if (key != null) {
            PaymentOptions.BonusOptions bonusOptions = bonusOptionsByCard.get(key);
            if (bonusOptions != null) {
                bonusOptions.useBonus = useBonus;
                bonusOptions.bonusSum = bonusSum;
            } else {
                bonusOptions = new PaymentOptions.BonusOptions();
                bonusOptions.useBonus = useBonus;
                bonusOptions.bonusSum = bonusSum;
            }
            bonusOptionsByCard.put(key, bonusOptions);
        }
        this.bonusSum = bonusSum;
    }

    @Override
    public String toString() {
        return "PaymentOptionsForEdit{" +
              ", totalSum=" + totalSum +
              ", cashSum=" + cashSum +
              ", cashlessSum=" + cashlessSum +
              ", cardSum=" + cardSum +
              ", bonusSum=" + bonusSum +
              ", useBonus=" + useBonus +
              ", useBonusMax=" + commissionIncluded +
              ", clientUseBankCard=" + clientUseBankCard +
              ", clientUseCashless=" + clientUseCashless +
              ", autoPaymentSystem=" + paySystem +
              "selectedCardId='" + selectedCardId + '\'' +
              '}';
    }

    @Override
    public void setUseBonus(boolean useBonus) {
        // Updates the field and the per-client store together. isUseBonus still returns the
        // override while one is set.
        this.useBonus = useBonus;
        this.setUseBonusForClient(useBonus);
    }
}
