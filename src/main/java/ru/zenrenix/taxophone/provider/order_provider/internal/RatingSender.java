/*
 * Sends a trip rating, detailed feedback and trip photos to the server, and fetches a stored photo
 * URL. Each public method reads the auth token from AppSettings, builds a JSON body with a private
 * builder where one is needed, calls ApiClient and treats a body code of 0 as success. A non-zero
 * code throws IOException with that code as the message. Other failures end in an IOException,
 * including a failed call, a null body, and parse errors, which are reported first.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import logging.ErrorReporter;

import java.io.IOException;
import java.util.List;

import crew.Crew;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import app.order.OrderManager;

import settings.AppSettings;

import api.ApiClient;

import app.order2.Order;

public class RatingSender {

    /**
     * Only entries whose value is logical and whose feedback is selected are sent, so bool_value
     * is always true; null entries are skipped. Returns null rather than an empty array when the
     * input is null or empty or when nothing qualifies.
     */
    private static JsonArray buildAttributeValues(List<Requirement> feedbacks) {
        if (feedbacks == null || feedbacks.isEmpty()) {
            return null;
        }

        JsonArray values = new JsonArray();
        for (Requirement feedback : feedbacks) {
            if (feedback == null) {
                continue;
            }
            Requirement.Value value = feedback.getValue();
            if (value == null || !value.isLogicalValue() || !feedback.isSelectedFeedback()) {
                continue;
            }

            JsonObject jsonValue = new JsonObject();
            jsonValue.addProperty("id", feedback.getRequirementId());
            jsonValue.addProperty("bool_value", feedback.isSelectedFeedback());
            values.add(jsonValue);
        }

        if (values.isEmpty()) {
            return null;
        }

        return values;
    }

    /**
     * Reads the current order from OrderManager, and order_id is 0 when there is none.
     * favourite_kind comes from the order's source point and falls back to "usual" only when that
     * point is null. With no current order, a new Crew supplies the kind.
     */
    private static JsonObject buildRatingBody(int grade, String text) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("rating", grade);
        Order order = OrderManager.getInstance().getCurrentOrder();
        jsonObject.addProperty("order_id", order != null ? order.getOrderId() : 0);
        jsonObject.addProperty("text", text);
        Crew sourcePoint = order != null ? order.getSourcePoint() : new Crew();
        jsonObject.addProperty("favourite_kind", sourcePoint != null ? sourcePoint.getFavouriteKind() : "usual");
        return jsonObject;
    }

    private static JsonObject buildFeedbackBody(List<Requirement> feedbacks,
                                                int grade,
                                                String text,
                                                long orderId,
                                                String favouriteKind) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("rating", grade);
        jsonObject.addProperty("order_id", orderId);
        jsonObject.addProperty("text", text);
        jsonObject.addProperty("favourite_kind", favouriteKind);

        // With a non-null list the attribute_values key is always written. When
        // buildAttributeValues returns null, Gson stores it as a JSON null.
        if (feedbacks != null) {
            jsonObject.add("attribute_values", buildAttributeValues(feedbacks));
        }
        return jsonObject;
    }

    /**
     * The caller's index is sent as number, next to the order id and the photo string as given.
     */
    private static JsonObject buildPhotoBody(int index, String photo, long orderId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("number", index);
        jsonObject.addProperty("order_id", orderId);
        jsonObject.addProperty("photo", photo);
        return jsonObject;
    }

    /**
     * Built by buildRatingBody, so the rated order is whichever order OrderManager holds as
     * current at call time. A successful response with a null body falls through to the generic
     * IOException.
     */
    public static boolean sendRating(int grade, String text) throws IOException {
        String authToken = AppSettings.getInstance().getAuthToken();
        JsonObject jsonObject = buildRatingBody(grade, text);
        Response<JsonObject> response = ApiClient.getApi().postFeedback(authToken, jsonObject);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseObject = response.body();
                if (responseObject != null) {
                    int code = responseObject.get("code").getAsInt();
                    if (code == 0) {
                        return true;
                    }

                    throw new IOException(String.valueOf(code));
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }

        throw new IOException();
    }

    /**
     * Same response handling as sendRating, but the order id and favourite kind come from the
     * caller instead of the current order.
     */
    public static boolean sendFeedback(List<Requirement> feedbacks,
                                       int grade,
                                       String text,
                                       long orderId,
                                       String favouriteKind) throws IOException {
        String authToken = AppSettings.getInstance().getAuthToken();
        JsonObject jsonObject = buildFeedbackBody(feedbacks, grade, text, orderId, favouriteKind);

        Response<JsonObject> response = ApiClient.getApi().postFeedback(authToken, jsonObject);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseObject = response.body();
                if (responseObject != null) {
                    int code = responseObject.get("code").getAsInt();
                    if (code == 0) {
                        return true;
                    }

                    throw new IOException(String.valueOf(code));
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }

        throw new IOException();
    }

    /**
     * Returns the data.photo string under a zero code, or null when data or photo is missing. A
     * data value that is not a JSON object throws IllegalStateException, which is reported and
     * ends in the generic IOException.
     */
    public static String fetchPhotoUrl(long orderId, int index) throws IOException {
        String authToken = AppSettings.getInstance().getAuthToken();
        Response<JsonObject> response = ApiClient.getApi().getPhotoUrl(authToken, orderId, index);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseObject = response.body();
                if (responseObject != null) {
                    int code = responseObject.get("code").getAsInt();
                    if (code == 0) {
                        JsonElement dataElement = responseObject.get("data");
                        if (dataElement != null) {
                            JsonObject data = dataElement.getAsJsonObject();
                            if (data != null) {
                                JsonElement media = data.get("photo");
                                if (media != null) {
                                    return media.getAsString();
                                }
                            }
                        }
                        return null;
                    } else {
                        throw new IOException(String.valueOf(code));
                    }
                } else {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }

        throw new IOException();
    }

    /**
     * Unlike the other senders, the final fallback IOException names the photo, for example "photo
     * index 2" when number is 2.
     */
    public static boolean sendPhoto(int number, String photo, long orderId) throws IOException {
        String authToken = AppSettings.getInstance().getAuthToken();
        JsonObject jsonObject = buildPhotoBody(number, photo, orderId);

        Response<JsonObject> response = ApiClient.getApi().postPhoto(authToken, jsonObject);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseObject = response.body();
                if (responseObject != null) {
                    int code = responseObject.get("code").getAsInt();
                    if (code == 0) {
                        return true;
                    }

                    throw new IOException(String.valueOf(code));
                } else {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }

        throw new IOException(String.format("photo index %d", number));
    }

}
