/*
 * Sends the chosen interface language to the server as client options. sendLanguage reads the
 * application token and builds the JSON when it is called, then hands b_2.q a lambda that posts
 * them through ApiClient.sendClientOptions.
 */
package locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import language.AddressItem;

import logging.ErrorReporter;

import p8.b_2;

import application.ApplicationProvider;

import api.ApiClient;

public class LocaleOptionsSender {

    /**
     * For code "fr" the body is {"options":{"language":"fr"}}.
     */
    private static JsonObject buildOptionsJson(AddressItem language) {
        JsonObject languageObj = new JsonObject();
        languageObj.add("language", new JsonPrimitive(language.getLanguageCode()));

        JsonObject rootObject = new JsonObject();
        rootObject.add("options", languageObj);

        return rootObject;
    }

    private static void sendOptions(
            String applicationToken,
            JsonObject options
    ) throws Exception {
        sendOptionsRequest(applicationToken, options);
    }

    public static b_2 sendLanguage(AddressItem language) {
        String applicationToken = ApplicationProvider.getInstance().getApplicationToken();

        final JsonObject options = buildOptionsJson(language);

        return b_2.q(() -> sendOptions(applicationToken, options));
    }

    /**
     * Any Throwable from the request is reported to ErrorReporter and swallowed, so sendOptions
     * returns normally even when sending fails.
     */
    private static void sendOptionsRequest(String applicationToken, JsonObject options) {
        try {
            ApiClient
                    .getInstance()
                    .sendClientOptions(applicationToken, options);
        } catch (Throwable error) {
            ErrorReporter.getInstance().reportError(error);
        }
    }
}
