package crewtypes;

import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import crewmodels.CrewTypeList;

import java.io.IOException;

import retrofit2.Response;

import settings.AppSettings;

/**
 * Loads the crew types (tariffs) list from the order server.
 */
public class CrewTypeLoader {

    /**
     * Blocks on the network. An unreachable server, an HTTP failure or a non-zero server code
     * throws IOException.
     */
    public static CrewTypeList load() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getTariffs(AppSettings.getInstance().getToken());
        JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("crew types not loaded");
        }
        return new Gson().fromJson(body.get("data"), CrewTypeList.class);
    }
}
