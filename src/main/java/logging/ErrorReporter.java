package logging;

import android.util.Log;

/**
 * The app's one error reporter: every failure the app catches and does not show goes here.
 * Reports go to the Android log under the tag ErrorReporter, messages under the caller's class name.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void logException(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    /** An error the caller handled, e.g. a refused request it showed to the user. */
    public void logHandledException(Throwable error) {
        Log.w(TAG, String.valueOf(error), error);
    }

    public void reportError(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public void report(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public void logError(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public void log(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    /**
     * A message under a tag, e.g. the step the caller was at.
     */
    public void log(Class<?> source, String tag, String message) {
        Log.i(source.getSimpleName(), tag + ": " + message);
    }

    /**
     * A failure without an exception: what the caller was doing and what went wrong.
     */
    public void logError(Class<?> source, String context, String message) {
        Log.e(source.getSimpleName(), context + ": " + message);
    }

    /** Reports the errors of a stream it is handed to. */
    public static io.reactivex.functions.Consumer<Throwable> errorConsumer() {
        return instance::report;
    }

    /** A short line on a crew list for a report: how many and their ids. */
    public String describeCrews(java.util.List<crew.Crew> crews) {
        if (crews == null) {
            return "no crews";
        }
        StringBuilder ids = new StringBuilder();
        for (crew.Crew crew : crews) {
            ids.append(ids.length() > 0 ? "," : "").append(crew != null ? crew.getId() : 0);
        }
        return crews.size() + " crews [" + ids + "]";
    }
}
