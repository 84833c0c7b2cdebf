package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import promo.PromoManager;

import ru.zenrenix.taxophone.R;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class CodeInputViewTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79005550707");
        PromoManager.getInstance().clearPromoCode();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void aTypedCodeIsCheckedByTheServer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        CodeInputView view = new CodeInputView(activity);
        activity.setContentView(view);
        ReferralEditTextView field = view.findViewById(R.id.payment_options_referral_edit);
        EditText edit = (EditText) field.getChildAt(0);

        edit.setText("nosuch7");
        field.getChildAt(1).performClick();
        assertNull(PromoManager.getInstance().findPromoCode("nosuch7"));
        assertNotNull(edit.getError());

        edit.setText("welcome");
        field.getChildAt(1).performClick();
        assertEquals("WELCOME", PromoManager.getInstance().getSelectedCode());
        assertNull(edit.getError());
    }
}
