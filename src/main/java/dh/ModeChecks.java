package dh;

import config.AppConfig;

/**
 * The company's payment modes from the server settings; all off until the settings are loaded.
 */
public class ModeChecks {

    /** Online payment is on. */
    public static boolean isPaymentMode() {
        return AppConfig.getInstance().getBoolean("payment_mode");
    }

    /** Payment waits for the server's fare calculation (the order's "calc_completed" state). */
    public static boolean isCalcMode() {
        return AppConfig.getInstance().getBoolean("calc_mode");
    }

    /** Google Pay charges automatically instead of cash. */
    public static boolean isCashPaymentMode() {
        return AppConfig.getInstance().getBoolean("gpay_auto");
    }

    /** Google Pay is offered on this platform. */
    public static boolean isPlatformGpay() {
        return AppConfig.getInstance().getBoolean("gpay_platform");
    }
}
