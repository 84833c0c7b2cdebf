package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import logging.ErrorReporter;

/**
 * Opening other apps for links, mail and calls.
 */
public class IntentUtils {

    /**
     * Opens the app that handles the address, e.g. a mail app for "mailto:"; without one nothing
     * opens and the failure is reported.
     */
    public static void openUri(Context context, String uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            ErrorReporter.getInstance().report(e);
        }
    }
}
