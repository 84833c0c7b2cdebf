/*
 * Copies the app's ANR exits, as the system records them, into AnrStorage as JSON reports. It
 * keeps the newest timestamp handled in the "anr" preferences, so each init call picks up only
 * ANRs newer than the last run.
 */
package anr;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.taxophone.TaxophoneApplication;

import storage.AnrStorage;

/**
 * Takes the ANRs the system recorded for the app (Android 11 and later) since it last looked and
 * stores each as a report for the next start to send.
 */
public final class MessengerType {
    private static final String PREFS_NAME = "anr";
    private static final String KEY_LAST = "last_anr";

    public static void init() {
        // getHistoricalProcessExitReasons exists only from Android 11 (API R), so on older systems
        // nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        Context context = TaxophoneApplication.instance();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long last = prefs.getLong(KEY_LAST, 0);
        long newest = last;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null package means this app's own, and a zero pid and zero count ask for every record
        // kept.
        for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(null, 0, 0)) {
            // Records at or before the saved mark were handled on an earlier run. On the first run
            // the mark is 0, so every ANR qualifies.
            if (exit.getReason() != ApplicationExitInfo.REASON_ANR || exit.getTimestamp() <= last) {
                continue;
            }
            try (InputStream trace = exit.getTraceInputStream()) {
                JSONObject report = new JSONObject()
                        .put("timestamp", exit.getTimestamp())
                        .put("description", exit.getDescription())
                        .put("trace", trace != null ? new String(readAll(trace), StandardCharsets.UTF_8) : "");
                // A report that fails to read or build is skipped and does not move the mark by
                // itself.
                AnrStorage.save(exit.getTimestamp(), report);
                newest = Math.max(newest, exit.getTimestamp());
            } catch (IOException | JSONException e) {
                // this one is not stored
            }
        }
        prefs.edit().putLong(KEY_LAST, newest).apply();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads chunks of at most 8192 bytes until read gives 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
