package app.payment2;

import config.AppConfig;

/**
 * The company's payment settings from the server: the Google Pay merchant and gateway, the
 * currency and its format, the card binding flow and which payments are on. Until the settings are
 * loaded, texts are empty, numbers 0 and flags off.
 */
public class PaymentSettings {

    private static String text(String key) {
        String value = AppConfig.getInstance().getString(key);
        return value != null ? value : "";
    }

    private static boolean flag(String key) {
        return AppConfig.getInstance().getBoolean(key);
    }

    /** The company's merchant id at the Google Pay gateway. */
    public static String getPrimaryKey() {
        return text("gpay_merchant_id");
    }

    /** The Google Pay gateway's id. */
    public static String getSecretKey() {
        return text("gpay_gateway_id");
    }

    /** The pattern an amount is shown with, the amount its only argument, e.g. "%.0f ₽". */
    public static String getCurrencyKey() {
        return text("currency_pattern");
    }

    /** A format taking the sum, e.g. "%.2f ₽". */
    public static String getCurrencyFormat() {
        return text("currency_format");
    }

    /** The currency the gate charges in. */
    public static String getTransactionModeKey() {
        return text("payment_currency");
    }

    public static String getTokenKey() {
        return text("payment_terminal_id");
    }

    public static String getAccountKey() {
        return text("cash_account");
    }

    /** The payment format, e.g. "%.2f". */
    public static String getFormatKey() {
        return text("payment_format");
    }

    /** How a card is bound: "application" (typed into the app) or "webform" (the gate's form). */
    public static String getFlowType() {
        return text("card_binding_flow");
    }

    public static int getCardsCount() {
        return AppConfig.getInstance().getInt("max_cards");
    }

    public static boolean isPaymentEnabled() {
        return flag("payment_enabled");
    }

    public static boolean isBindingEnabled() {
        return flag("card_binding_enabled");
    }

    public static boolean isCardPaymentFlag() {
        return flag("card_payment_enabled");
    }

    public static boolean isCardPayAllowed() {
        return flag("cashless_allowed");
    }

    public static boolean isPrepaidFlag() {
        return flag("prepaid");
    }

    public static boolean isRoundingDisabled() {
        return flag("rounding_disabled");
    }

    /** Card payments may exceed the card's limit. */
    public static boolean isSoftLimit() {
        return flag("card_soft_limit");
    }

    public static boolean isGpayEnabledFlag() {
        return flag("gpay_enabled");
    }

    public static boolean isGpayOn() {
        return flag("gpay_on");
    }

    public static boolean isGpayReady() {
        return flag("gpay_ready");
    }

    public static boolean isGpayPending() {
        return flag("gpay_pending");
    }

    /** Google Pay runs in Google's test environment. */
    public static boolean isGpayTest() {
        return flag("gpay_test");
    }
}
