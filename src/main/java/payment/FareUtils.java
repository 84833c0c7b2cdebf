/*
 * Formats trip durations and money sums for display, reads the decimal-place count from a
 * printf-style format string, and caps a fare with the order's preliminary cost. limitFare reads
 * the shared client info and payment options and applies the cap only when the client's rounding
 * step exceeds 1. roundToStep then takes the smaller of the preliminary cost and the fare, and
 * rounds it down to a multiple of that step. The preliminary cost is non-zero only for a paid
 * order whose preliminary info and current crew type are both present.
 */
package payment;

import clientinfo.ClientInfoProvider;

import app.crew.CrewTypeManager;

import logging.ErrorReporter;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.order.OrderManager;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public class FareUtils {
    /**
     * Negative input becomes 0 and the fraction is truncated, so 125.7 gives 2 minutes and 5
     * seconds. Under 60 seconds, only the seconds format is used.
     */
    public static String formatDuration(double duration) {
        duration = duration < 0 ? 0 : duration;
        int durationInt = (int) duration;
        int minutes = durationInt / 60;
        int seconds = durationInt % 60;
        return minutes > 0 ?
                String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_hours_minutes_abbr), minutes, seconds) :
                String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_minutes_abbr), seconds);
    }

    /**
     * Because matches() is used, the whole string must have this shape: "%.2f" yields 2, while
     * "%2f" or "%.2fx" leave the result at 0.
     */
    private static final Pattern decimalPattern = Pattern.compile("^%\\.(\\d+)f");

    public static int parseDecimalPlaces(String str) {
        int res = 0;
        if (str != null && !str.isEmpty()) {
            Matcher m = decimalPattern.matcher(str);
            if (m.matches() && m.groupCount() == 1) {
                try {
                    String placesStr = m.group(1);
                    // A digit run too long for an int makes parseInt throw; the error is reported
                    // and 0 is returned.
                    res = (placesStr == null || placesStr.isEmpty()) ? 0 : Integer.parseInt(placesStr);
                } catch (Exception e) {
                    ErrorReporter.getInstance().reportError(e);
                }
            }
        }
        return res;
    }

    private static double getRoundingStep() {
        // With no client info, the step defaults to 1, which leaves whole-number sums unchanged.
        double step = 1;
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            step = clientInfo.getRoundingStep();
        }
        return step;
    }

    private static double roundToStep(double sum) {
        // cap at the preliminary cost and round down to the rounding step
        double preliminaryCost = Math.min(getPreliminaryCost(), sum);
        double roudingStep = getRoundingStep();
        // Subtracting the remainder rounds down: 537 with step 10 gives 537 - 7 = 530. A zero or
        // negative step skips rounding.
        if (roudingStep > 0) preliminaryCost -= preliminaryCost % roudingStep;
        return preliminaryCost;
    }

    private static double getPreliminaryCost() {
        double res = 0;
        OrderManager orderManager = OrderManager.getInstance();
        // An unpaid order, missing preliminary info or missing crew type all leave the cost at 0.
        if (orderManager.isOrderPaid()) {
            OrderPreliminaryInfo orderPreliminaryInfo = orderManager.getPreliminaryInfo();
            CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
            if (orderPreliminaryInfo != null && currentCrewType != null)
                res = orderPreliminaryInfo.getCostFor(currentCrewType).getCost();
        }
        return res;
    }

    public static double limitFare(double sum, double fareSum) {
        double resFareSum = sum;
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // A step of 1 or less, or missing client info or payment options, returns sum unchanged.
        if (clientInfo != null && paymentOptions != null && clientInfo.getRoundingStep() > 1) {
            // With sum 600, fareSum 537, preliminary cost 550 and step 10: min(550, 537) = 537,
            // rounded to 530, then min(530, 600) = 530.
            resFareSum = Math.min(roundToStep(fareSum), resFareSum);
        }

        return resFareSum;
    }

    /**
     * The sum without trailing zeros, e.g. 150.0 gives "150" and 150.5 gives "150.5".
     */
    public static String formatSum(double sum) {
        return BigDecimal.valueOf(sum).stripTrailingZeros().toPlainString();
    }
}
