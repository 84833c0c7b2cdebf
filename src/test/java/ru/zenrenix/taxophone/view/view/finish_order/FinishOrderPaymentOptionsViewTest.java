package ru.zenrenix.taxophone.view.view.finish_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

@RunWith(RobolectricTestRunner.class)
public class FinishOrderPaymentOptionsViewTest {

    @Test
    public void theBonusEditorOpensFromTheOptionsAndBackReturnsToThem() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FinishOrderPaymentOptionsView view = new FinishOrderPaymentOptionsView(context);
        View options = view.findViewById(R.id.finish_order_payment_options);
        View bonus = view.findViewById(R.id.finish_order_bonus_view);
        int[] shown = {0};
        view.setListener(new Listener() {
            @Override
            public void onPaymentOptionsShown() {
                shown[0]++;
            }
        });

        view.onBonusOpened();
        assertTrue(view.isBonusOptionsShown());
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(View.VISIBLE, bonus.getVisibility());

        view.onBackRequested();
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(View.GONE, bonus.getVisibility());
        assertEquals(1, shown[0]);
    }

    private static class Listener implements FinishOrderPaymentOptionsView.FinishOrderListener {
        public void onPaymentReset() {}
        public void onPaymentFailed() {}
        public void onBonusShown() {}
        public void onBonusHidden() {}
        public void onPaymentCancelled() {}
        public void onFinishClicked() {}
        public void onPaymentOptionChosen(PaymentOptionsListView.PaymentType paymentType) {}
        public void onRetryRequested() {}
        public void onPaymentAmountsChanged(double prepaid, double cash, double cashless, double card) {}
        public void onPaymentOptionsShown() {}
    }
}
