/*
 * Keeps the bonus part of the current payment within what the client may pay from bonuses.
 * applyPaymentLimits is the only public method: it reads PaymentOptions from PaymentManager and
 * client data from ClientInfoProvider, then keeps the requested bonus amount, clamps it to
 * getMaxPaymentLimit, or switches bonus payment off. The limits combine the bonus balance, the
 * maximum bonus payment, an optional bonus payment limit, the current crew type's cost from
 * OrderManager and a multiplicity the amount must divide by. Values are read from the singletons
 * on each call; nothing is stored here.
 */
package app.payment;

import clientinfo.ClientInfoProvider;

import app.crew.CrewTypeManager;

import java.math.BigDecimal;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import app.order.OrderManager;

public class PaymentLimits {

    /**
     * The cap is the bonus payment limit when the client has one, else the balance, lowered to the
     * crew type's cost when preliminary info exists. Example: limit 300, cost 250, multiplicity
     * 50: 200 passes, 220 fails on remainder 20, 300 exceeds 250.
     */
    private static boolean isAmountAllowed(double newBonusValue) {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            boolean payFromBonusAllowed = clientInfo.isBonusPaymentAllowed();

            double preliminaryCost = clientInfo.hasBonusPaymentLimit()
                    ? clientInfo.getBonusPaymentLimit()
                    : clientInfo.getBonusBalance();
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo != null) {
                // Unlike getPreliminaryCost, this does not check isOrderPaid or a null crew type.
                preliminaryCost = Math.min(preliminaryCost, orderPreliminaryInfo.getCrewTypeInfo(CrewTypeManager.getInstance().getCurrentCrewType()).getCost());
            }

            BigDecimal maxCostAmount = BigDecimal.valueOf(newBonusValue);
            BigDecimal limit = BigDecimal.valueOf(clientInfo.getBonusMultiplicity());
            // The remainder is taken only for a non-zero multiplicity because BigDecimal.remainder
            // throws on a zero divisor; BigDecimal.valueOf uses the double's decimal form, so 0.3
            // by 0.1 leaves exactly 0.
            BigDecimal remainder = limit.signum() != 0 ? maxCostAmount.remainder(limit) : BigDecimal.ZERO;

            if (!payFromBonusAllowed) {
                return false;
            } else if (newBonusValue > preliminaryCost) {
                return false;
            } else if (limit.doubleValue() > 0D) {
                // A zero or negative multiplicity skips the divisibility check entirely.
                return remainder.doubleValue() == 0D;
            } else {
                return true;
            }
        }

        return false;
    }

    private static double getMinLimit() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo != null) {
            // The smaller of the balance and the per-payment maximum; without client info the
            // limit is 0.
            return Math.min(clientInfo.getBonusBalance(), clientInfo.getMaxBonusPayment());
        }

        return 0;
    }

    private static double getPriceFactor() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo != null) {
            return clientInfo.getBonusMultiplicity();
        }

        // A factor of 1.0 is used only when client info is missing.
        return 1.0D;
    }

    // Rounds the limit down to a multiple of the price factor
    private static double getRoundedMinLimit() {
        // Example: cost 730, balance 500, maximum 1000 and factor 200 give a minimum of 500,
        // remainder 100, result 400.
        BigDecimal precalcedCounted = BigDecimal.valueOf(getPreliminaryCost());
        BigDecimal minLimit = BigDecimal.valueOf(Math.min(precalcedCounted.doubleValue(), getMinLimit()));
        BigDecimal priceMultiplicity = BigDecimal.valueOf(getPriceFactor());

        if (priceMultiplicity.doubleValue() > 0D) {
            return (
                    minLimit
                            .subtract(minLimit.remainder(priceMultiplicity))
                            .doubleValue()
            );
        } else {
            // A factor of zero or below leaves the minimum unrounded.
            return (
                    BigDecimal.valueOf(minLimit.doubleValue())
                            .doubleValue()
            );
        }
    }

    private static double getPreliminaryCost() {
        // A cost is known only once the order is paid and both the preliminary info and the
        // current crew type exist; otherwise 0 is returned, which makes getRoundedMinLimit 0 for
        // non-negative balances.
        if (OrderManager.getInstance().isOrderPaid()) {
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

            if (orderPreliminaryInfo != null && crewType != null) {
                return orderPreliminaryInfo.getCrewTypeInfo(crewType).getCost();
            }
        }

        return 0;
    }

    /**
     * Gives 0 when client info or options are missing, bonus payment is not allowed, or bonus
     * payment is neither switched on nor given an amount.
     */
    private static double getMaxPaymentLimit() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (clientInfo != null && paymentOptions != null) {

            if (!clientInfo.isBonusPaymentAllowed()) {
                return 0;
            } else if (paymentOptions.isPayFromBonus() || paymentOptions.getBonusAmount() > 0D) {
                BigDecimal maxLimit = BigDecimal.valueOf(Math.min(getPreliminaryCost(), getMinLimit()));
                BigDecimal allowedCost = BigDecimal.valueOf(clientInfo.getBonusMultiplicity());

                // With a positive multiplicity the rounded minimum is used; otherwise the plain
                // minimum of cost, balance and maximum.
                if (allowedCost.doubleValue() > 0D) {
                    return (
                            BigDecimal.valueOf(getRoundedMinLimit())
                                    .doubleValue()
                    );
                } else if (maxLimit.doubleValue() == 0D) {
                    return 0D;
                } else {
                    return maxLimit.doubleValue();
                }
            } else {
                return 0;
            }
        }

        return 0;
    }

    public static void applyPaymentLimits() {
        // While payment is locked the options are left exactly as they are.
        if (PaymentManager.getInstance().isPaymentLocked()) return;

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

            boolean payFromBonus = paymentOptions.isPayFromBonus();
            double bonusValue = paymentOptions.getBonusAmount();

            // A requested amount that passes isAmountAllowed is written back unchanged.
            if (payFromBonus && bonusValue > 0D && isAmountAllowed(bonusValue)) {
                paymentOptions.setBonusAmount(bonusValue);
            } else if (clientInfo != null && clientInfo.isBonusPaymentAllowed()){
                // Otherwise a requested amount is replaced by the largest allowed one: 120 with
                // multiplicity 50, a paid order costing 730, balance 500 and maximum 1000 becomes
                // 500. With bonus off or a zero amount nothing changes.
                if (payFromBonus && bonusValue > 0D){
                    paymentOptions.setBonusAmount(getMaxPaymentLimit());
                }
            } else {
                // Reached with no client info or when bonus payment is not allowed: bonus payment
                // is switched off and the amount zeroed.
                paymentOptions.setPayFromBonus(false);
                paymentOptions.setBonusAmount(0);
            }
        }
    }
}
