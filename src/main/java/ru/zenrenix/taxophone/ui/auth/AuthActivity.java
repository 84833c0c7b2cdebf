/*
 * Hosts the sign-in screen. The static start methods keep an optional callback in a static field
 * and pass the RESTART and BACK flags as extras. onCreate injects the screen and presenter, puts
 * the screen in the container, and sets up the top bar's back button from BACK before it attaches
 * the presenter and starts it. Results from the photo picker and the SMS consent flow come back
 * through onActivityResult and go to the presenter. When the presenter reports an outcome through
 * onItemSelected, an OK restarts the app or runs the stored callback, and the activity then
 * finishes in every case.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.di2.AuthActivityInjectorFactory;
import app.di3.AuthModule;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import auth2.AuthPresenter;
import auth2.AuthPresenter2;
import auth2.AuthScreen;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Sign-in by phone number and SMS code, or the signed-in user's e-mail and photo. Signed in from
 * the start, the app starts over from the launcher; opened from a screen, it goes back there.
 */
public class AuthActivity extends BaseActivity implements AuthPresenter.Callback, BackCallback {
    private static final String EXTRA_RESTART = "RESTART";
    private static final String EXTRA_BACK = "BACK";
    /**
     * Runs once the user signs in, e.g. to refresh the screen that opened this one.
     */
    private static BaseOrderActivity.Callback resultCallback;

    /**
     * The injector fills both fields in onCreate, and every later call relies on that. The screen
     * is cast to View, so the injected AuthScreen must be a View.
     */
    public AuthScreen screen;
    public AuthPresenter presenter;

    /**
     * Restart with no back button and no callback: after sign-in, InitialActivity starts the app
     * over.
     */
    public static void start(Context context) {
        start(context, true, false, null);
    }

    /**
     * No restart, and the back button is shown.
     */
    public static void launch(Context context) {
        start(context, false, true, null);
    }

    public static void launchWithBack(Context context, boolean withBack) {
        start(context, false, withBack, null);
    }

    /**
     * The callback lives in a static field, not in the intent. A second start before the first
     * sign-in ends replaces the first caller's callback.
     */
    public static void start(Context context, boolean restart, boolean withBack, BaseOrderActivity.Callback callback) {
        resultCallback = callback;
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(EXTRA_RESTART, restart);
        intent.putExtra(EXTRA_BACK, withBack);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with the tariffs screen. Only its container and top bar are used
        // here.
        setContentView(R.layout.activity_tariffs);
        // Injection must come before the next line, because screen and presenter are null until
        // then.
        AuthActivityInjectorFactory.builder().setComponent(new AuthModule(this)).build().inject(this);
        setViewInContainerById(R.id.container, (View) screen);

        TopBarView topBarView = findViewById(R.id.top_bar_view);
        // The back button is shown only when BACK is true, and a missing extra counts as false.
        topBarView.setupButtons(getIntent().getBooleanExtra(EXTRA_BACK, false), false);
        // The callback is set and the view attached before setupTopBar and onStart, so the
        // presenter can use both from its first call.
        presenter.setCallback(this);
        presenter.attachView(screen);
        presenter.setupTopBar(topBarView, this);
        presenter.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked photo needs RESULT_OK and a non-null Uri, and anything else is ignored. The SMS
        // consent branch hands the message text to the presenter, which must then be an
        // AuthPresenter2.
        if (requestCode == AuthPresenter2.PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            presenter.onPhotoCaptured(data.getData());
        } else if (requestCode == AuthPresenter2.SMS_CONSENT_REQUEST && resultCode == RESULT_OK && data != null) {
            ((AuthPresenter2) presenter).onSmsReceived(data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
        }
    }

    @Override
    public void onItemSelected(int resultCode) {
        // The code is passed on to any caller that waits for a result, whatever its value.
        setResult(resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (getIntent().getBooleanExtra(EXTRA_RESTART, false)) {
                InitialActivity.start(this);
            } else if (resultCallback != null) {
                resultCallback.execute();
            }
            // The callback is cleared only on OK. On other codes it stays until the next start
            // overwrites it.
            resultCallback = null;
        }
        finish();
    }

    @Override
    public void onCancel() {
        // Finishes without setResult.
        finish();
    }

    @Override
    public void call() {
        // The top bar's back goes through onBackPressed, so both paths reach the presenter.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back alone does not close the activity; the presenter decides
        // what follows.
        presenter.onBackPressed3();
    }

    @Override
    protected void onDestroy() {
        // The view is detached before super tears down the activity.
        presenter.detachView();
        super.onDestroy();
    }
}
