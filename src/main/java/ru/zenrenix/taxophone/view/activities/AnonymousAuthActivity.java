/*
 * Signs the user in anonymously with Firebase when no user is signed in, then reports the result.
 * A successful sign-in is logged to analytics as either a first-launch or a regular anonymous
 * sign-in, and failures go to the error reporter. The completion listener is bound to this
 * activity, so it is removed if the activity stops before the task finishes.
 */
package ru.zenrenix.taxophone.view.activities;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import logging.ErrorReporter;

import analytics.Analytics;

import settings.AppSettings;

public abstract class AnonymousAuthActivity extends BaseActivity {

    protected void signInAnonymouslyIfNeeded() {
        AppSettings appSettings = AppSettings.getInstance();
        FirebaseAuth auth = appSettings.getFirebaseAuth();
        // Skips the request when any user is already signed in, so repeated calls do nothing.
        if (auth.getCurrentUser() == null) {
            auth.signInAnonymously().addOnCompleteListener(this, task -> handleSignInResult(auth, appSettings, task));
        }
    }

    private static void handleSignInResult(FirebaseAuth auth, AppSettings appSettings, Task<AuthResult> task) {
        if (task.isSuccessful()) {
            // A successful task can still leave no current user; the exception is built here
            // because a successful task carries none.
            if (auth.getCurrentUser() != null) {
                if (appSettings.isFirstLaunch()) {
                    Analytics.getInstance().logFirstLaunchSignIn();

                } else {
                    Analytics.getInstance().logAnonymousSignIn();
                }
            } else {
                Exception e = new Exception("Anonymous user authorization error");
                ErrorReporter.getInstance().logError(e);
            }

        } else {
            ErrorReporter.getInstance().logError(task.getException());
        }
    }
}
