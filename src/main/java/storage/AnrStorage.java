package storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import core.ApiResponse;

import network.BaseHttpConfig;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The ANR reports waiting to be sent, one JSON file each in the app's files/anr folder, and their
 * upload to the registration server.
 */
public final class AnrStorage {

    public interface ResponseListener {
        void onResponse(ApiResponse response);
    }

    private static File folder() {
        return new File(TaxophoneApplication.instance().getFilesDir(), "anr");
    }

    public static List<File> reportFiles() {
        File[] files = folder().listFiles();
        return files != null ? Arrays.asList(files) : new ArrayList<>();
    }

    public static void save(long timestamp, JSONObject report) throws IOException {
        File folder = folder();
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, timestamp + ".json"))) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Posts the JSON to the path on the registration server; the listener hears on OkHttp's thread,
     * a failed call as an answer with its error and no body.
     */
    public static void upload(String path, JSONArray body, ResponseListener listener) {
        String address = TaxophoneApplication.instance().getString(R.string.service_address);
        Request request = new Request.Builder()
                .url(address + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build();
        new BaseHttpConfig().createHttpClientBuilder().build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onResponse(new ApiResponse(Collections.singletonList(String.valueOf(e)), null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<String> errors = response.isSuccessful() ? null : Collections.singletonList("HTTP " + response.code());
                JSONObject json = null;
                try {
                    json = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    // no JSON body
                }
                listener.onResponse(new ApiResponse(errors, json));
            }
        });
    }
}
