/*
 * Wraps the bank-card endpoints of ApiClient in static calls: loading the card list, adding a
 * card, confirming an authorization with a code, verifying a code, and switching a card's family
 * availability. Request bodies are nested JSON objects holding data with a type, an optional id
 * and attributes, and card responses are read through CardDeserializer. Adding a card may return
 * authorization details instead of a card, and authorizeCard then completes that authorization
 * with the user's code. The list loaders also set PaymentManager's auto-pay flag. It is set true
 * whenever a successful response yields a list and false when loading fails.
 */
package card.payment;

import androidx.core.util.Pair;

import api.ApiClient;

import app.payment.PaymentManager;

import application.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import logging.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardData;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;

import settings.AppSettings;

import vtm.VtmGroupProvider;

public class CardApi {
    /**
     * Returns true only for a non-null, successful response; the body is not read.
     */
    public static boolean confirmCode(String codeString) {
        String accessToken = ApplicationProvider.getInstance().getAccessToken();
        Response<JsonObject> response = ApiClient.getService()
                .verifyCode(accessToken, codeString);

        return response != null && response.isSuccessful();
    }

    /**
     * Returns the authorized card or throws IOException. A missing body or data key throws
     * directly, because the catch below does not cover IOException. Parse errors are reported and
     * fall through to the final throw.
     */
    public static BankCard authorizeCard(CardForGate card, String codeString) throws IOException {
        String authorizationId = card.getAuthorizationId();
        // The authorization id is passed as its own argument and also inside the body.
        JsonObject body = buildAuthorizationBody(card, codeString);
        Response<JsonObject> response = ApiClient.getService()
                .confirmAuthorization(authorizationId, body);

        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            try {
                if (responseBody == null || !responseBody.has("data")) {
                    throw new IOException();
                }
                return parseCard(responseBody.get("data").getAsJsonObject());
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
        throw new IOException();
    }

    public static List<BankCard> loadCards(boolean isSilent) throws IOException {
        String accessToken = ApplicationProvider.getInstance().getAccessToken();
        String vtmKey = VtmGroupProvider.getInstance().getVtmKey();
        String userPhone = AppSettings.getInstance().getUserPhone();
        // Keeps digits only, so "+1 (555) 010-0100" becomes "15550100100"; requires a non-null
        // phone.
        String userId = userPhone.replaceAll("[^0-9]", "");

        // The last argument is null here, while loadCardsForOwner passes false.
        Response<JsonObject> response = ApiClient.getService().getCards(accessToken, vtmKey, userId, null);
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            try {
                // A successful response with no body counts as an empty list in silent mode and as
                // a failure otherwise.
                if (responseBody == null) {
                    if (isSilent) {
                        PaymentManager.getInstance().setAutoPay(true);
                        return new ArrayList<>();
                    }
                    PaymentManager.getInstance().setAutoPay(false);
                    throw new IOException("card load error");
                }

                JsonArray data = responseBody.get("data").getAsJsonArray();
                // An empty array is a valid result: auto-pay is enabled and an empty list
                // returned.
                if (data.isEmpty()){
                    PaymentManager.getInstance().setAutoPay(true);
                    return new ArrayList<>();
                }
                // A fresh Gson with CardDeserializer turns each array element into a BankCard.
                List<BankCard> cards = new GsonBuilder()
                        .registerTypeAdapter(BankCard.class, new CardDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                        .fromJson(data, new TypeToken<ArrayList<BankCard>>() {}.getType());
                PaymentManager.getInstance().setAutoPay(true);
                // Each card is tagged with the unformatted phone, not the digits-only id.
                return assignOwner(cards, userPhone);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
        // Failure path, reached for an unsuccessful or null response and after a reported parse
        // error; silent callers get an empty list instead of an exception.
        PaymentManager.getInstance().setAutoPay(false);
        if (!isSilent) {
            throw new IOException("card load error");
        }
        return new ArrayList<>();
    }

    // Reloads the cards every 10 seconds until more than cardCount are present or the wait time runs out
    public static Pair<List<BankCard>, Boolean> waitForCards(int cardCount, long waitTime) throws IOException {
        // This is a non-silent load, so any load failure ends the wait with IOException. Trace
        // with cardCount 1 and waitTime 25000: loads run with 25000, 15000 and 5000 left, each
        // followed by a 10 s sleep. A fourth load at -5000 then returns with the size test, so
        // there are at most four loads and 30 s of sleep. Each retry is a recursive call.
        List<BankCard> cards = loadCards(false);

        if (waitTime > 0) {
            if (cards.size() > cardCount) {
                return Pair.create(cards, true);
            } else {
                try {
                    // Blocks the calling thread for 10 s.
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with a null list and false; the catch leaves the
                    // thread's interrupted status cleared.
                    return Pair.create(null, false);
                }

                return waitForCards(cardCount, waitTime - 10 * 1000);
            }
        }

        // Out of time: the last load alone decides the flag.
        return Pair.create(cards, cards.size() > cardCount);
    }

    public static List<BankCard> loadCardsForOwner(boolean isSilent, String ownerId) throws IOException, IllegalArgumentException {
        // All three inputs are checked before any request, each throwing IllegalArgumentException
        // when null or empty.
        if (ownerId == null || ownerId.isEmpty()) {
            throw new IllegalArgumentException("owner id cannot be empty");
        }

        String vtmKey = VtmGroupProvider.getInstance().getVtmKey();
        if (vtmKey  == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("vtm key cannot be empty");
        }

        String userPhone = AppSettings.getInstance().getUserPhone();
        if (userPhone == null || userPhone.isEmpty()) {
            throw new IllegalArgumentException("user phone cannot be empty");
        }

        // The phone is trimmed and formatted by AppSettings before sending; the owner id takes the
        // slot that loadCards fills with the access token.
        String formattedPhone = AppSettings.getInstance().formatPhone(userPhone.trim());

        Response<JsonObject> response = ApiClient.getService().getCards(ownerId, vtmKey, formattedPhone, false);
        // Response handling matches loadCards, including the auto-pay side effects.
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            try {
                if (responseBody == null) {
                    if (isSilent) {
                        PaymentManager.getInstance().setAutoPay(true);
                        return new ArrayList<>();
                    }
                    PaymentManager.getInstance().setAutoPay(false);
                    throw new IOException("card load error");
                }

                JsonArray data = responseBody.get("data").getAsJsonArray();
                if (data.isEmpty()){
                    PaymentManager.getInstance().setAutoPay(true);
                    return new ArrayList<>();
                }
                List<BankCard> cards = new GsonBuilder()
                        .registerTypeAdapter(BankCard.class, new CardDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                        .fromJson(data, new TypeToken<ArrayList<BankCard>>() {}.getType());
                PaymentManager.getInstance().setAutoPay(true);
                // Cards are tagged with the raw, untrimmed phone, not with ownerId.
                return assignOwner(cards, userPhone);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }
        PaymentManager.getInstance().setAutoPay(false);
        if (!isSilent) {
            throw new IOException("card load error");
        }
        return new ArrayList<>();
    }

    /**
     * Mutates the given cards in place and returns the same list; both callers pass the user's
     * phone as the value.
     */
    private static List<BankCard> assignOwner(List<BankCard> cards, String ownerId) {
        for (BankCard card : cards) {
            card.setExtra(ownerId);
        }

        return cards;
    }

    /**
     * Produces {"data":{"type":"authorizations","id":…,"attributes":{"confirm_code":…}}}.
     */
    private static JsonObject buildAuthorizationBody(CardForGate card, String codeString) {
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("confirm_code", codeString);
        data.addProperty("type", "authorizations");
        data.addProperty("id", card.getAuthorizationId());
        data.add("attributes", attributes);
        root.add("data", data);

        return root;
    }

    /**
     * Serializes the card with Gson, skipping final, transient and static fields, and nests the
     * result as the attributes of a data object of type cards.
     */
    private static JsonObject buildCardBody(CardForGate card) throws IOException {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        JsonElement attributes;
        try {
            // The JSON text is parsed back into a tree so it can be added under data; a parse
            // error is reported and rethrown as IOException.
            attributes = new JsonParser().parse(gson.toJson(card));
        } catch (JsonParseException e) {
            ErrorReporter.getInstance().reportError(e);
            throw new IOException();
        }
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("type", "cards");
        data.add("attributes", attributes);
        root.add("data", data);

        return root;
    }

    /**
     * Produces {"data":{"type":"card_update","attributes":{"family_available":…}}}.
     */
    private static JsonObject buildFamilyUpdateBody(boolean isFamilyAvailable) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("family_available", isFamilyAvailable);

        JsonObject data = new JsonObject();
        data.addProperty("type", "card_update");
        data.add("attributes", attributes);

        JsonObject root = new JsonObject();
        root.add("data", data);

        return root;
    }

    /**
     * Builds a new Gson per call; CardDeserializer does the field mapping.
     */
    private static BankCard parseCard(JsonObject data) {
        return new GsonBuilder()
                .registerTypeAdapter(BankCard.class, new CardDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(data, BankCard.class);
    }

    /**
     * Copies the authorization id and confirmation type onto the card and returns the same object.
     * Only the confirmation "web_form" also reads authorization_path.
     */
    private static CardForGate applyAuthorization(JsonObject data, CardForGate card) throws JsonParseException, IllegalStateException {
        card.setAuthorizationId(data.get("id").getAsString());
        JsonObject attributes = data.get("attributes").getAsJsonObject();

        String confirmation = attributes.get("confirmation").getAsString();
        card.setAuthorizationType(confirmation);
        if (confirmation.equals("web_form")) {
            card.setAuthorizationPath(attributes.get("authorization_path").getAsString());
        }

        return card;
    }

    /**
     * Returns either the input card, filled with authorization details when the response data has
     * type authorizations, or a BankCard parsed from the data, so the two outcomes differ in
     * runtime type. A missing body throws IOException directly. Parse errors are reported and end
     * in the final IOException.
     */
    public static CardData addCard(CardForGate card) throws IOException {
        JsonObject body = buildCardBody(card);
        Response<JsonObject> response = ApiClient.getService()
                .addCard(body);

        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            try {
                if (responseBody == null) {
                    throw new IOException();
                }

                JsonObject data = responseBody.get("data").getAsJsonObject();
                if (data.get("type").getAsString().equals("authorizations")) {
                    return applyAuthorization(data, card);
                }

                return parseCard(data);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorReporter.getInstance().reportError(e);
            }
        }

        throw new IOException();
    }

    /**
     * Returns true only for status 204. Any other outcome, including a 200, throws IOException, so
     * false is never returned.
     */
    public static boolean updateFamilyAvailable(String cardId, boolean isFamilyAvailable) throws IOException {
        String accessToken = ApplicationProvider.getInstance().getAccessToken();
        JsonObject body = buildFamilyUpdateBody(isFamilyAvailable);

        Response<JsonObject> response = ApiClient.getService()
                .updateFamilyAvailable(cardId, accessToken, body);

        if (response != null && response.isSuccessful() && response.code() == 204) {
            return true;
        }

        throw new IOException("card update error");
    }
}
