/*
 * Imports saved addresses from a JSON array string. The text is parsed into a Gson array, and each
 * element becomes a ClientAddressSource, then a HistoryAddress, which is stored through
 * AddressManager.saveRecentAddress. Each save runs on the IO scheduler, and its result is observed
 * on the main thread. Failures while parsing, building a source or saving are passed to
 * ErrorReporter and are not thrown.
 */
package app.addresses;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import address.history.HistoryAddress;

import addressdata.ClientAddressSource;

import schedulers.MainScheduler;

import logging.ErrorReporter;

import address.AddressManager;

import schedulers.IoScheduler;

public class SavedAddressesImporter {
    /**
     * Returns at once when parsing gives null. Each element is handled on its own, so a source
     * that fails to build is reported and skipped while the rest still import. A save is started
     * for each element and not awaited, so the method returns before the saves finish.
     */
    public static void importFromJson(String addressesJsonString) {
        HistoryAddress historyAddress;
        JsonArray asJsonArray = parseJsonArray(addressesJsonString);

        if (asJsonArray == null) {
            return;
        }

        for (int i = 0; i < asJsonArray.size(); i++) {
            JsonObject jsonObject = asJsonArray.get(i).getAsJsonObject();

            ClientAddressSource clientAddressSource = null;
            try {
                // A constructor failure is reported and leaves the source null, which makes the
                // check below skip this element.
                clientAddressSource = new ClientAddressSource(jsonObject);
            } catch (Exception exception) {
                ErrorReporter.getInstance().report(exception);
            }

            if (clientAddressSource != null) {
                historyAddress = new HistoryAddress(clientAddressSource);

                AddressManager.saveRecentAddress(historyAddress).
                        subscribeOn(IoScheduler.io()).
                        observeOn(MainScheduler.mainThread()).
                        subscribe(SavedAddressesImporter::onImportComplete, SavedAddressesImporter::onImportError);
            }
        }
    }

    /**
     * Returns null in two cases: when the text parses to JSON null, and when parsing or the cast
     * to JsonArray throws, which is reported first. For example, a JSON object where an array is
     * expected fails the cast.
     */
    private static JsonArray parseJsonArray(String AddressesJsonAsArray) {
        JsonParser jsonParser = new JsonParser();
        JsonArray asJsonArray = null;
        try {
            JsonElement parse = jsonParser.parse(AddressesJsonAsArray);
            if (!parse.isJsonNull()) {
                asJsonArray = (JsonArray) jsonParser.parse(AddressesJsonAsArray);
            }
        } catch (Exception exception) {
            ErrorReporter.getInstance().report(exception);
            return null;
        }

        return asJsonArray;
    }

    /**
     * Success callback for each save; it does nothing.
     */
    private static void onImportComplete() throws Exception {
    }

    private static void onImportError(Throwable th) throws Exception {
        ErrorReporter.getInstance().report(th);
    }

    /**
     * Returns null only when the key is absent; a key that is present is read with getAsString.
     */
    public static String getStringOrNull(String str, JsonObject jsonObject) {
        if (jsonObject.has(str)) {
            return jsonObject.get(str).getAsString();
        }
        return null;
    }
}
