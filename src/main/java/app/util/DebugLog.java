/*
 * Debug logging under the tag _TST, switched on by a boolean resource. Null, empty and
 * single-space strings get marker messages instead of their content. Other strings are split into
 * 2048-character chunks, and any non-string object is logged through toString.
 */
package app.util;

import android.util.Log;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Дополнительные методы отладки.
 */
public class DebugLog {
    public static void logLongMessage(Object msg) {
        // The flag is read from resources on every call; when it is false nothing is logged at
        // all.
        boolean isOptionActive = TaxophoneApplication.instance().getResources().getBoolean(R.bool.is_option_active);
        if (isOptionActive) {
            if (msg == null) {
                Log.d("_TST", "--- object is null --- !!!!!!!!!!!!!");
                return;
            }
            // An exact class check, so only String itself takes the chunking path.
            if (msg.getClass().equals(String.class)) {
                String message = (String) msg;
                if (message.isEmpty()) {
                    Log.d("_TST", "--- string empty --- !!!!!!!!!!!!!");
                    return;
                }
                // A string that is exactly one space gets a marker line instead of being logged.
                if (!msg.equals(" ")) {
                    int maxLogSize = 2 * 1024;
                    // The loop runs length/2048 + 1 times: 5000 chars give 0-2048, 2048-4096 and
                    // 4096-5000, while exactly 4096 chars give a third pass from 4096 to 4096 that
                    // logs an empty line.
                    for (int i = 0; i <= message.length() / maxLogSize; i++) {
                        int start = i * maxLogSize;
                        int end = (i + 1) * maxLogSize;
                        end = end > message.length() ? message.length() : end;
                        Log.d("_TST", message.substring(start, end));
                    }
                } else {
                    Log.d("_TST", "--- string equals space --- !!!!!!!!!!!!!");
                }
            } else {
                Log.d("_TST", msg.toString());
            }
        }
    }

    /**
     * Alias that forwards to logLongMessage.
     */
    public static void log(Object msg) {
        logLongMessage(msg);
    }
}
