/*
 * Fetches the text at meta.text from the server for the current access token and VTM key,
 * returning it or throwing IOException.
 */
package card.payment;

import api.ApiClient;

import application.ApplicationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import logging.ErrorReporter;

import java.io.IOException;

import retrofit2.Response;

import vtm.VtmGroupProvider;

public class CardMessages {
    public static String loadMetaText() throws IOException {
        String accessToken = ApplicationProvider.getInstance().getAccessToken();
        String vtmKey = VtmGroupProvider.getInstance().getVtmKey();
        Response<JsonObject> response = ApiClient.getService().getMetaText(accessToken, vtmKey);

        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            try {
                if (responseBody == null) {
                    throw new IOException();
                }

                // A null body throws IOException directly. A missing or wrong-typed meta or text
                // raises one of the caught exceptions, which is reported before the final
                // IOException, so the caller gets either a string or IOException.
                return responseBody.get("meta").getAsJsonObject().get("text").getAsString();
            } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }

        throw new IOException();
    }
}
