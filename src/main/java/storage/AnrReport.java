package storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored ANR report: the JSON of its file (timestamp, description, main thread trace).
 */
public class AnrReport extends JSONObject {
    private final File file;

    private AnrReport(File file, String json) throws JSONException {
        super(json);
        this.file = file;
    }

    private AnrReport(File file) {
        this.file = file;
    }

    public boolean isValid() {
        return has("timestamp") && has("trace");
    }

    /**
     * Newer reports come first.
     */
    public int compareWith(AnrReport other) {
        return Long.compare(other.optLong("timestamp"), optLong("timestamp"));
    }

    /**
     * The server has the report: its file goes, so it is sent once.
     */
    public void send() {
        file.delete();
    }

    public static final class AnrReportFactory {

        /**
         * An unreadable file gives an empty, invalid report.
         */
        public static AnrReport create(File file) {
            try {
                return new AnrReport(file, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                return new AnrReport(file);
            }
        }
    }
}
