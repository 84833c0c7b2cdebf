package app.payment2;

import config.AppConfig;

/**
 * The company's payment options from the server: which payment kinds are offered, the card fee,
 * the tips rate and the rounding step. Until the settings are loaded, all are off or 0.
 */
public class PaymentFlags {

    private static boolean flag(String key) {
        return AppConfig.getInstance().getBoolean(key);
    }

    /** 0 when absent or not a number. */
    private static double number(String key) {
        try {
            String value = AppConfig.getInstance().getString(key);
            return value != null ? Double.parseDouble(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isCashFlag() {
        return flag("cash_enabled");
    }

    public static boolean isCashlessFlag() {
        return flag("cashless_enabled");
    }

    public static boolean isCardFlag() {
        return flag("card_enabled");
    }

    public static boolean isCardSelectable() {
        return flag("card_selectable");
    }

    public static boolean isSafeMode() {
        return flag("payment_safe_mode");
    }

    public static double getFeeValue() {
        return number("card_fee");
    }

    public static double getRateValue() {
        return number("tips_rate");
    }

    public static double getRoundingStep() {
        return number("rounding_step");
    }

    public static String getPaymentLine() {
        String value = AppConfig.getInstance().getString("payment_line");
        return value != null ? value : "";
    }
}
