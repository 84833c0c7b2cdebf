// Stand-in for the card payment gate (billing): cards bind, but no payment is made unless a test's own call makes the gate pay.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import server.Accounts.Client;
import server.Server.Req;
import server.Server.Resp;

/**
 * A new card waits for its authorization: the gate holds a small amount on it, and the client
 * types that amount as the code (the gate's log shows it). With setWebForm(true) the gate takes
 * cards in its own web form instead: a card sent without data gets the form's address, and the
 * card typed there (fillForm, what the form's page sends) is bound. Payments answer "failed"
 * unless setPaying(true).
 */
public class Gate {
    static final class Card {
        String id, number, owner, taxiId;
        boolean authorized, familyAvailable;
        String code;
    }

    private final Server server;
    private final Random random = new Random();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, Card> authorizations = new LinkedHashMap<>();
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private boolean paying;
    private boolean webForm;

    Gate(Server server) {
        this.server = server;
    }

    /** Whether the payments made from now on go through. */
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    /** Whether new cards are typed into the gate's web form rather than sent by the app. */
    public synchronized void setWebForm(boolean webForm) {
        this.webForm = webForm;
    }

    /** The amount held on the card waiting for this authorization: its confirmation code. */
    public synchronized String confirmationCode(String authorizationId) {
        Card card = authorizations.get(authorizationId);
        return card == null ? null : card.code;
    }

    /** The card number typed into the web form at this address (or of this authorization): the card is bound. */
    public synchronized void fillForm(String formUrl, String number) {
        Card card = authorizations.get(formUrl.substring(formUrl.lastIndexOf('/') + 1));
        if (card != null && card.number == null && isCardNumber(number)) {
            card.number = mask(number);
            card.authorized = true;
            cards.put(card.id, card);
        }
    }

    /** A card bound for the client with the phone, as once its held amount is confirmed, for any company (a steering call); its id. */
    public synchronized String bind(String phone, String number) {
        Card card = new Card();
        int n = authorizations.size() + 1;
        card.id = String.format("00000000-0000-4000-8000-%012d", n);
        authorizations.put("auth-" + n, card);
        card.owner = Json.digits(phone);
        card.taxiId = "";
        card.number = mask(number);
        card.authorized = true;
        cards.put(card.id, card);
        return card.id;
    }

    /** The bound cards' masked numbers; with familyOnly those the family may pay with. */
    public synchronized java.util.List<String> cardNumbers(boolean familyOnly) {
        java.util.List<String> numbers = new java.util.ArrayList<>();
        for (Card card : cards.values()) if (card.authorized && (!familyOnly || card.familyAvailable)) numbers.add(card.number);
        return numbers;
    }

    /** The tips paid to the driver of the order. */
    synchronized double tips(long orderId) {
        double sum = 0;
        for (JsonObject payment : payments.values()) {
            JsonObject attributes = payment.getAsJsonObject("attributes");
            if (Json.str(payment, "type").equals("tips_by_order") && status(payment).equals("success")
                    && Json.str(attributes, "order_id").equals(String.valueOf(orderId))) sum += Json.dbl(attributes, "amount");
        }
        return sum;
    }

    void routes() {
        server.on("POST", "/gate/cards", this::addCard);
        server.on("PATCH", "/gate/authorizations/{id}", r -> {
            Card card = authorizations.get(r.id);
            if (card == null || card.code == null) return error(404, "no such authorization");
            if (!card.code.equals(Json.str(Json.attributes(r.body), "confirm_code"))) return error(422, "wrong code");
            card.authorized = true;
            return new Resp(200, Json.obj("data", json(card)));
        });
        server.on("GET", "/gate/cards", this::cards);
        server.on("PATCH", "/gate/cards/{id}", r -> {
            Card card = cards.get(r.id);
            if (card == null) return error(404, "no such card");
            card.familyAvailable = Json.bool(Json.attributes(r.body), "family_available");
            return new Resp(204, null);
        });
        server.on("DELETE", "/gate/cards/{id}", r -> cards.remove(r.id) != null ? new Resp(204, null) : error(404, "no such card"));
        server.on("GET", "/gate/form/{id}", r -> {
            Resp page = new Resp(200, null);
            page.raw = ("<html><body><form method=\"post\"><input name=\"number\" placeholder=\"Card number\">"
                    + "<button>Bind the card</button></form></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            page.type = "text/html; charset=utf-8";
            return page;
        });
        server.on("POST", "/gate/form/{id}", r -> {
            fillForm(r.id, r.form.getOrDefault("number", "").replaceAll("\\s", ""));
            Resp page = new Resp(200, null);
            page.raw = "<html><body>Done: go back to the app.</body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            page.type = "text/html; charset=utf-8";
            return page;
        });
        server.on("GET", "/gate/meta", r -> {
            String company = "the taxi company";
            for (Object[] c : Accounts.COMPANIES) if (c[3].equals(r.q("taxi_id"))) company = (String) c[1];
            return new Resp(200, Json.obj("meta", Json.obj("text", "Card payments to " + company
                    + " go through the payment gate. A small amount is held on a new card to check it.")));
        });
        for (String type : new String[]{"order_payments", "balance_payments", "tips_by_order"}) {
            server.on("POST", "/gate/" + type, r -> pay(type, Json.attributes(r.body)));
        }
        server.on("POST", "/gate/order_payments/{id}/confirm", r -> {
            JsonObject payment = payments.get(r.id);
            if (payment == null) return error(404, "no such payment");
            return status(payment).equals("success") ? new Resp(204, null) : error(422, "the payment was not made");
        });
        server.on("DELETE", "/gate/order_payments/{id}", r -> {
            JsonObject payment = payments.get(r.id);
            if (payment == null) return error(404, "no such payment");
            payment.getAsJsonObject("attributes").addProperty("status", "cancelled");
            return new Resp(204, null);
        });
        server.on("GET", "/gate/payments/{id}", r -> payments.containsKey(r.id)
                ? new Resp(200, Json.obj("data", payments.get(r.id))) : error(404, "no such payment"));
        server.on("GET", "/gate/payments", r -> {
            // The latest payment of the order (of the type, when asked), or a new one when none.
            JsonObject found = Json.obj("type", "payments", "id", "", "attributes", Json.obj("status", "new"));
            for (JsonObject payment : payments.values()) {
                if ((r.q("order_id").isEmpty() || r.q("order_id").equals(Json.str(payment.getAsJsonObject("attributes"), "order_id")))
                        && (r.q("type").isEmpty() || r.q("type").equals(Json.str(payment, "type")))) found = payment;
            }
            return new Resp(200, Json.obj("data", found));
        });
    }

    private static Resp error(int status, String detail) {
        return new Resp(status, Json.obj("errors", Json.arr(Json.obj("detail", detail))));
    }

    private static String status(JsonObject payment) {
        return Json.str(payment.getAsJsonObject("attributes"), "status");
    }

    private static boolean isCardNumber(String number) {
        if (!number.matches("\\d{16}")) return false;
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            int digit = number.charAt(15 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private Resp addCard(Req r) {
        JsonObject attributes = Json.attributes(r.body);
        String number = Json.str(attributes, "number").replaceAll("\\s", "");
        if (!number.isEmpty() && !isCardNumber(number)) return error(422, "wrong card number");
        if (number.isEmpty() && !webForm) return error(422, "no card data");
        Card card = new Card();
        int n = authorizations.size() + 1;
        card.id = String.format("00000000-0000-4000-8000-%012d", n);
        String authorization = "auth-" + n;
        authorizations.put(authorization, card);
        card.owner = Json.digits(Json.has(attributes, "owner_id") ? Json.str(attributes, "owner_id") : Json.str(attributes, "phone"));
        card.taxiId = Json.str(attributes, "taxi_id");
        if (number.isEmpty()) {
            // No card data: the client types it into the gate's own form.
            return new Resp(201, Json.obj("data", Json.obj("type", "authorizations", "id", authorization, "attributes", Json.obj(
                    "confirmation", "web_form", "authorization_path", "http://127.0.0.1:" + server.port() + "/gate/form/" + authorization))));
        }
        card.number = mask(number);
        card.code = String.valueOf(1 + random.nextInt(99));
        cards.put(card.id, card);
        Server.LOG.info("gate holds " + card.code + " on " + card.number);
        return new Resp(201, Json.obj("data", Json.obj("type", "authorizations", "id", authorization,
                "attributes", Json.obj("confirmation", "amount", "card_id", card.id))));
    }

    private static String mask(String number) {
        return number.substring(0, 4) + "XXXXXXXX" + number.substring(12);
    }

    private static JsonObject json(Card card) {
        String system = card.number.startsWith("4") ? "visa" : card.number.startsWith("5") ? "mastercard" : "mir";
        return Json.obj("type", "cards", "id", card.id, "attributes", Json.obj("number", card.number,
                "brand", system.toUpperCase(), "authorized", card.authorized, "payment_system", system,
                "family_available", card.familyAvailable));
    }

    /** The owner's bound cards; with family=true only those the family may use. */
    private Resp cards(Req r) {
        String owner = Json.digits(r.q("owner_id"));
        if (owner.isEmpty()) return error(400, "no owner");
        JsonArray result = new JsonArray();
        for (Card card : cards.values()) {
            if (card.authorized && card.owner.equals(owner) && (!r.q("family").equals("true") || card.familyAvailable)
                    && (r.q("taxi_id").isEmpty() || card.taxiId.isEmpty() || card.taxiId.equals(r.q("taxi_id")))) {
                result.add(json(card));
            }
        }
        return new Resp(200, Json.obj("data", result));
    }

    /** Records the payment; only when the gate is paying does it succeed, and a paid refill goes to the client's account. */
    private Resp pay(String type, JsonObject attributes) {
        double amount = Json.dbl(attributes, "amount");
        if (Json.str(attributes, "taxi_id").isEmpty() || Json.str(attributes, "pay_token").isEmpty()
                || Json.str(attributes, "payment_systems").isEmpty() || amount <= 0) {
            return error(422, "wrong payment");
        }
        String id = "pay-" + (payments.size() + 1);
        String status = paying ? "success" : "failed";
        Client client = server.accounts.byPhone(Json.str(attributes, "phone"));
        boolean bonus = Json.str(attributes, "payment_systems").equals("bonus") && client != null;
        JsonObject payment = Json.obj("type", type, "id", id, "attributes", Json.obj("status", status, "amount", amount,
                "order_id", Json.str(attributes, "order_id"), "payment_system", Json.str(attributes, "payment_systems"),
                "bonus_balance", bonus ? String.valueOf(client.bonus) : null));
        payments.put(id, payment);
        if (paying && type.equals("balance_payments") && client != null) {
            server.accounts.credit(client, amount, false, "account refill " + id);
        }
        return new Resp(201, Json.obj("data", payment));
    }
}
