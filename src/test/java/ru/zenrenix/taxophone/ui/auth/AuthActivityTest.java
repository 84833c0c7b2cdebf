/*
 * Covers the sign-in screen in three ways: a typed SMS code, a code read through the SMS consent
 * flow, and the profile form opened from the side menu. codeAskedFromTheLauncher builds the
 * launcher while no one is signed in, follows it to AuthActivity, types PHONE and taps next. The
 * SMS code always comes from server.accounts.smsCode, so the tests hold whatever code the server
 * issues. Each test starts a fresh server and clears the app-wide orders, and the teardown resets
 * Rx.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.order.OrderManager;
import clientinfo.ClientInfoProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * Used both for signing in and for reading the code the server sent.
     */
    private static final String PHONE = "+79001230000";
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // No order an earlier test left in the app-wide manager
        OrderManager.getInstance().clearAll();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /**
     * Polls at most 200 times with a 50 ms sleep each, about 10 seconds. Each round idles the main
     * looper so posted work runs, then reads the next started intent. It returns null if no
     * activity started in that time.
     */
    private static Intent nextScreen(android.app.Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Takes the most recent AlertDialog and assumes its custom view is an EditText, then types the
     * code and confirms. The final idle lets the answer's handling run before the caller checks.
     */
    private static void sendCode(String code) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        Sessions.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in screen the launcher opens, the phone typed and the code asked for. */
    private static AuthActivity codeAskedFromTheLauncher() throws Exception {
        // Only fine location is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With no one signed in, the launcher's start ends in a start of AuthActivity.
        // AuthActivity is then built from that intent so its extras arrive.
        Intent auth = nextScreen(Robolectric.buildActivity(InitialActivity.class).setup().get());
        Sessions.rxInCallingThread();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();

        ((EditText) activity.findViewById(R.id.auth_phone)).setText(PHONE);
        Sessions.tap(activity.findViewById(R.id.auth_next));
        return activity;
    }

    @Test
    public void theLauncherAsksForThePhoneAndTheSmsCodeSignsIn() throws Exception {
        AuthActivity activity = codeAskedFromTheLauncher();
        // Sends a code that is surely wrong. If the server issued "0000" it sends "1111", and
        // otherwise "0000"; for example, "4821" gives "0000".
        sendCode("0000".equals(server.accounts.smsCode(PHONE)) ? "1111" : "0000");

        AlertDialog wrong = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(wrong.isShowing());
        assertEquals(activity.getString(R.string.auth_wrong_code), shadowOf(wrong).getMessage().toString());
        assertFalse(AppSettings.getInstance().isAuthorized());

        // The right code is confirmed through the same dialog path after the wrong-code dialog.
        sendCode(server.accounts.smsCode(PHONE));

        assertTrue(AppSettings.getInstance().isAuthorized());
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(activity).getNextStartedActivity();
        // A successful sign-in finishes the screen and restarts the launcher.
        assertEquals(InitialActivity.class.getName(), start.getComponent().getClassName());

        // With a profile required and no name, the start asks for the profile only when no phone is kept; sign-in keeps it.
        server.accounts.settings.addProperty("profile_required", true);
        // The launcher is rebuilt from the very intent sign-in started, and reached reports where
        // its start ends.
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(Robolectric.buildActivity(InitialActivity.class, start).setup().get(), ""));
    }

    @Test
    public void theSmsTheUserLetsTheAppReadSignsInWithoutTyping() throws Exception {
        AuthActivity activity = codeAskedFromTheLauncher();

        // Broadcasts what Play services send when an SMS arrives: SMS_RETRIEVED_ACTION with a
        // SUCCESS status and a consent intent. It is sent with SmsRetriever's send permission.
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")),
                SmsRetriever.SEND_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        // The app answers the broadcast by starting the consent intent for a result. That result
        // is fed back as RESULT_OK with the code embedded in a sentence, so the app must pick the
        // code out of the text.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent()
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code " + server.accounts.smsCode(PHONE) + " to sign in"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppSettings.getInstance().isAuthorized());
        assertTrue(activity.isFinishing());
    }

    /** The photo of the profile, from the main screen's side menu, opens the profile's form. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSignedInUserFillsInTheProfile() throws Exception {
        Sessions.signIn(server, PHONE);
        // Storage permission is granted together with location before the profile opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        UserInfoActivity profile = Sessions.fromSideMenu(R.id.menu_header_clickable, UserInfoActivity.class);
        // The photo takes its tap once the clients have loaded in the background
        Sessions.until(() -> profile.findViewById(R.id.user_info_photo).hasOnClickListeners());
        // Rx switches to the calling thread only after the background load of the clients has been
        // waited for.
        Sessions.rxInCallingThread();
        // No photo saved: its place shows a placeholder to tap.
        assertTrue(Sessions.draws(profile.findViewById(R.id.user_info_photo)));
        Sessions.tap(profile.findViewById(R.id.user_info_photo));
        // The photo's tap opens AuthActivity, which here serves as the profile form.
        AuthActivity activity = Sessions.next(profile, AuthActivity.class);
        EditText email = activity.findViewById(R.id.auth_email);

        // "anna@" has no domain, so next shows "wrong e-mail" under the form.
        email.setText("anna@");
        Sessions.tap(activity.findViewById(R.id.auth_next));
        assertEquals("wrong e-mail", ((TextView) activity.findViewById(R.id.auth_message)).getText().toString());

        Sessions.tap(activity.findViewById(R.id.auth_birthday));
        shadowOf(Looper.getMainLooper()).idle();
        // The birthday picker is a DialogFragment found by its tag, and its dialog holds the
        // DatePicker.
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ((DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("BIRTHDAY_PICKER_DIALOG_TAG")).getDialog();
        ((DatePicker) picker.findViewById(R.id.date_time_picker_date)).updateDate(1990, Calendar.MAY, 17);
        Sessions.tap(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Sessions.draws(activity.findViewById(R.id.auth_photo)));
        Sessions.tap(activity.findViewById(R.id.auth_photo));
        // The photo's tap starts a picker for a result. The result is an 8x8 JPEG written to the
        // cache and returned as a file Uri.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (java.io.OutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ((EditText) activity.findViewById(R.id.auth_name)).setText("Anna");
        email.setText("anna@example.com");
        Sessions.tap(activity.findViewById(R.id.auth_next));
        assertEquals("anna@example.com", ClientInfoProvider.getInstance().getEmail());
        assertEquals("Anna", ClientInfoProvider.getInstance().getCurrentClient().getName());
        assertEquals("1990-05-17", server.accounts.birthday(PHONE));
        // The picked image must end up copied to profile.jpg in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "profile.jpg").exists());
        assertEquals("Anna", AppSettings.getInstance().getUserName());
        assertTrue(activity.isFinishing());
        // Back on the profile: the typed name and the picked photo, which Glide loads from profile.jpg.
        TextView name = profile.findViewById(R.id.user_info_name);
        // The profile refreshes asynchronously once the form finishes, so until waits for the new
        // name.
        Sessions.until(() -> "Anna".contentEquals(name.getText()));
        assertEquals("Anna", name.getText().toString());
        assertTrue(name.isShown());
        // The cast expects the ImageView to hold a BitmapDrawable, that is, the loaded photo and
        // not the earlier placeholder.
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) profile.findViewById(R.id.user_info_photo)).getDrawable()).getBitmap());
    }
}
