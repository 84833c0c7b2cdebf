// Stand-in for Google Pay's AutoResolveHelper (billing): answers "not paid" (RESULT_CANCELED) unless a test has set the next payment.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class AutoResolveHelper {
    private static String nextPaymentDataForTest;

    private AutoResolveHelper() {
    }

    /** For tests only: the next resolveTask delivers RESULT_OK with this payment data JSON. */
    public static void setNextResultForTest(String paymentDataJson) {
        nextPaymentDataForTest = paymentDataJson;
    }

    /** Delivers the outcome to the activity's onActivityResult on the main looper, as the payment sheet would on closing. */
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        String paymentDataJson = nextPaymentDataForTest;
        nextPaymentDataForTest = null;
        int resultCode = paymentDataJson == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        Intent data = paymentDataJson == null ? null : new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, paymentDataJson);
        new Handler(Looper.getMainLooper()).post(() -> deliver(activity, requestCode, resultCode, data));
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
