package ru.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import clientinfo.ClientInfoProvider;

import config.AppConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.accounts.settings.addProperty("phone_mask", "+7 (###) ###-##-##");
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79001230000");
        server.accounts.cashless("+79001230000");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        ClientInfoProvider.getInstance().loadClientInfos().blockingGet();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** The side menu, opened on the main screen, shows Family, and a tap on it opens the family screen. */
    public static FamilyActivity openFromTheSideMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View family = main.findViewById(R.id.nav_item_favorites_family);
        assertEquals(View.VISIBLE, family.getVisibility());
        family.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aMemberIsAddedAndEditedAndMayNoLongerPayFromTheBalance() throws Exception {
        FamilyActivity activity = openFromTheSideMenu();

        activity.findViewById(R.id.family_invite_button).performClick();
        ((EditText) activity.findViewById(R.id.family_member_name)).setText("Anna");
        ((EditText) activity.findViewById(R.id.family_member_phone)).setText("+7 900 123-45-67");
        activity.findViewById(R.id.family_member_send).performClick();
        activity.onBackPressed();
        LinearLayout members = activity.findViewById(R.id.family_members);
        assertEquals("Anna, 79001234567", ((TextView) members.getChildAt(0)).getText().toString());

        members.getChildAt(0).performClick();
        ((EditText) activity.findViewById(R.id.family_member_name)).setText("Anna K");
        activity.findViewById(R.id.family_member_send).performClick();
        activity.onBackPressed();
        assertEquals("Anna K, 79001234567", ((TextView) members.getChildAt(0)).getText().toString());

        CheckBox balance = activity.findViewById(R.id.family_pay_cashless);
        assertTrue(balance.isShown() && balance.isChecked());
        balance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ClientInfoProvider.getInstance().getCurrentClientInfo().isCashAllowed());
    }
}
