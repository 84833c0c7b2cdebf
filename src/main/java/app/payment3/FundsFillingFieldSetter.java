/*
 * Static helpers that assign the funds view and the payment form straight into a
 * FundsFillingActivity's fields, without checks.
 */
package app.payment3;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public final class FundsFillingFieldSetter {
    public static void setView(FundsFillingActivity target, FundsFillingView2 value) {
        target.fundsFillingView = value;
    }

    public static void setPaymentForm(FundsFillingActivity target, PaymentFormView value) {
        target.paymentFormView = value;
    }
}
