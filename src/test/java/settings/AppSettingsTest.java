/*
 * Exercises the AppSettings singleton: session state, a kept deep link, first-launch counting and
 * phone handling. signIn writes the token and phone straight into the app_settings shared
 * preferences, where AppSettings reports them as a signed-in session. Logout goes through
 * ApplicationProvider.clearSession, not AppSettings.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import application.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.TaxophoneApplication;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private static void signIn(String token, String phone) {
        // apply() updates the in-memory preferences at once, so the next line already sees the
        // session.
        TaxophoneApplication.instance().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("phone", phone).apply();
    }

    @Test
    public void logoutEndsTheSessionButKeepsThePhone() {
        signIn("session-1", "+79001234567");
        assertTrue(AppSettings.getInstance().isAuthorized());

        // Logging out through ApplicationProvider must clear the token, but the phone stays.
        ApplicationProvider.getInstance().clearSession();

        assertFalse(AppSettings.getInstance().isAuthorized());
        assertEquals("+79001234567", AppSettings.getInstance().getPhone());
    }

    @Test
    public void referralLinkKeptForTheStartSequenceBecomesTheReferralCode() {
        AppSettings.getInstance().setDeepLink(Uri.parse("https://example.org/ref?referral_code=FRIEND5"));
        // A link that has been set counts as kept until it is cleared.
        assertTrue(AppSettings.getInstance().hasDeepLink());

        // Applying the link takes the referral_code parameter, FRIEND5, as the referral code;
        // clearing it afterwards does not remove that code.
        AppSettings.getInstance().applyDeepLink();
        AppSettings.getInstance().clearDeepLink();

        assertEquals("FRIEND5", AppSettings.getInstance().getReferralCode());
        assertFalse(AppSettings.getInstance().hasDeepLink());
    }

    @Test
    public void theWholeFirstSessionCountsAsFirstLaunch() {
        assertTrue(AppSettings.getInstance().isFirstLaunch());
        AppSettings.getInstance().updateLaunchInfo();
        // After one updateLaunchInfo the session still counts as the first launch; only the second
        // call ends it.
        assertTrue(AppSettings.getInstance().isFirstLaunch());
        AppSettings.getInstance().updateLaunchInfo();
        assertFalse(AppSettings.getInstance().isFirstLaunch());
    }

    @Test
    public void phonesWithSeparatorsAreNormalizedAndChecked() {
        AppSettings settings = AppSettings.getInstance();
        // Spaces, brackets and hyphens are dropped, and a plus is put before the 7.
        assertEquals("+79001234567", settings.formatPhone("7 (900) 123-45-67"));
        assertTrue(settings.isValidPhone("+7 900 123-45-67"));
        // Five digits are too short to be a valid phone.
        assertFalse(settings.isValidPhone("12345"));
    }
}
