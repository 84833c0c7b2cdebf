// Stand-in server part: tariffs, order requirements, cost, orders and their clock, cancel with penalty, driver, chat, feedback and photos, payment, history.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Accounts.Client;
import server.Server.Req;
import server.Server.Resp;

/**
 * An order's state moves on one step per clock step: new, crew_assigned, crew_at_place,
 * client_inside, finished. A cancelled order is aborted.
 */
public class Orders {
    static final int NOT_FOUND = 104, WRONG_STATE = 105, PENALTY_CHANGED = 106, NOT_ENOUGH = 108, NO_ROUTE = 116;
    static final String[] STATES = {"new", "crew_assigned", "crew_at_place", "client_inside", "finished"};
    /** Tariffs: id, name, minimum cost, cost of a kilometre. */
    static final Object[][] TARIFFS = {{1, "Economy", 150, 20}, {2, "Comfort", 250, 30}, {3, "Business", 500, 50}};
    /** Each tariff's features (the app's crew type switches), by tariff; and the list's version. */
    static final String[][] TARIFF_FEATURES = {{"instant", "pre_order"}, {"instant", "pre_order", "bonus"}, {"pre_order", "fixed_cost", "expandable"}};
    static final long TARIFFS_VERSION = 1;
    /** Order requirements: id, name, value type, default, the tariffs offering it (none: every tariff), tips; and the value's limits or choices. */
    /** The requirement that raises a sought order's fare so a car takes it sooner. */
    static final int SPEED_UP = 8;
    static final Object[][] REQUIREMENTS = {{1, "Child seat", "bool", false, Json.arr(1, 2), false},
            {2, "Pet", "bool", false, Json.arr(), false}, {3, "Tips", "num", 0, Json.arr(), true},
            {4, "Luggage pieces", "num", 0, Json.arr(2), false, Json.obj("num_min", 0, "num_max", 5)},
            {5, "Car colour", "enum", "Any", Json.arr(2), false, Json.obj("str_list", Json.arr("Any", "White", "Black"),
                    "enum", Json.arr(Json.obj("name", "Any"), Json.obj("name", "White"), Json.obj("name", "Black")))},
            {6, "Sign text", "str", "", Json.arr(2), false, Json.obj("str_max_len", 30)},
            {7, "Pick-up by", "date_time", 0, Json.arr(2), false},
            {SPEED_UP, "Speed up the search", "num", 0, Json.arr(), false, Json.obj("num_list", Json.arr(50, 100, 150))}};
    static final Object[][] REASONS = {{1, "Plans changed"}, {2, "The car is late"}, {3, "Ordered by mistake"}};
    static final double BONUS_SHARE = 0.05;

    static final class Order {
        long id;
        String guid;
        Client client;
        /** The account the order is made on: the client's own, or one the client may order on. */
        Client account;
        JsonArray addresses;
        int crewGroup;
        long crewId;
        double distance, cost, penalty, bonus;
        long created;
        boolean aborted, settled, clientComing, driverCalled, hidden, bankCard, cashless, qr, waitingConfirm;
        String comment, phoneToDial, cancelReason, cardId, sourceTime, flightNumber, promoCode;
        double speedUp;
        /** Booked for a later time (a pre-order). */
        boolean prior;
        /** The order's requirement values, by requirement; the speed-up is kept apart. */
        final Map<Long, JsonElement> requirements = new java.util.TreeMap<>();
        Integer grade;
        String feedback, favouriteKind;
        final JsonArray chat = new JsonArray();
        final Map<Integer, String> photos = new HashMap<>();
        JsonObject payment;
    }

    private final Server server;
    private final Map<Long, Order> orders = new HashMap<>();
    private long step = Long.getLong("taxophone.server.step", 30_000L);
    private long nextId = 1001;

    Orders(Server server) {
        this.server = server;
    }

    /** The driver writes in the order's chat; tests give the driver's side. */
    public synchronized void driverSays(long orderId, String text) {
        Order o = orders.get(orderId);
        o.chat.add(Json.obj("id", o.chat.size() + 1, "from", "driver", "text", text, "time", Accounts.stamp(server.now())));
    }

    /** How the client's feedback on the order lists its driver: "favourite", "black" or "usual". */
    public synchronized String favouriteKind(long orderId) {
        return orders.get(orderId).favouriteKind;
    }

    /** The order as the server gives it; tests read what was sent. */
    public synchronized JsonObject order(long id) {
        return json(orders.get(id));
    }

    /** How the app paid the order's fare: its final payment's pay system ("" when none came). */
    public synchronized String paySystem(long orderId) {
        JsonObject payment = orders.get(orderId).payment;
        return payment == null || !payment.has("auto_payment") ? "" : Json.str(payment.getAsJsonObject("auto_payment"), "pay_system");
    }

    /** The length of one state step of the order clock, in milliseconds. */
    public synchronized void setStep(long millis) {
        step = millis;
    }

    void routes() {
        Accounts a = server.accounts;
        server.on("GET", "/client/tariffs", r -> Resp.ok(Json.obj("crew_groups", tariffs(), "version", TARIFFS_VERSION)));
        server.on("GET", "/client/crews", a.authed((r, c) -> Resp.ok(Json.obj("crews", r.q("lat").isEmpty() ? freeCrews(55.75, 37.62)
                : freeCrews(Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("lon")))))));
        server.on("GET", "/client/crew", a.authed((r, c) -> Resp.ok(crewCard(r.qi("crew_id"), Boolean.parseBoolean(r.q("details"))))));
        server.on("GET", "/client/requirements", r -> Resp.ok(Json.obj("requirements", requirements())));
        server.on("GET", "/client/order/cancel_reasons", r -> Resp.ok(Json.obj("reasons", reasons())));
        server.on("POST", "/client/order/cost", a.authed(this::cost));
        server.on("POST", "/client/order/create", a.authed(this::create));
        server.on("GET", "/client/order/state", a.authed((r, c) -> withOrder(r, c, o -> Resp.ok(json(o)))));
        server.on("GET", "/client/orders/state", a.authed(this::active));
        server.on("GET", "/client/order/route", a.authed((r, c) -> withOrder(r, c, this::route)));
        server.on("POST", "/client/order/update", a.authed((r, c) -> withOrder(r, c, o -> update(o, r.body))));
        server.on("GET", "/client/order/cancel_penalty", a.authed((r, c) -> withOrder(r, c, o -> Resp.ok(Json.obj("sum", penalty(o))))));
        server.on("POST", "/client/order/cancel", a.authed((r, c) -> withOrder(r, c, o -> cancel(o, 0, r.body))));
        server.on("POST", "/client/order/cancel_with_penalty", a.authed((r, c) ->
                withOrder(r, c, o -> cancel(o, Json.dbl(r.body, "cancel_order_penalty_sum"), r.body))));
        server.on("POST", "/client/order/notify_driver", a.authed((r, c) -> withOrder(r, c, o -> driver(o, true))));
        server.on("POST", "/client/order/connect_driver", a.authed((r, c) -> withOrder(r, c, o -> driver(o, false))));
        server.on("GET", "/client/order/chat", a.authed((r, c) -> withOrder(r, c, o -> Resp.ok(Json.obj("messages", o.chat)))));
        server.on("POST", "/client/order/chat", a.authed((r, c) -> withOrder(r, c, o -> chat(o, Json.str(r.body, "text")))));
        server.on("POST", "/client/order/feedback", a.authed(this::feedback));
        server.on("POST", "/client/order/photo", a.authed((r, c) -> withOrder(r, c, o -> {
            o.photos.put((int) Json.num(r.body, "number"), Json.str(r.body, "photo"));
            return Resp.ok(null);
        })));
        server.on("GET", "/client/order/photo", a.authed((r, c) -> withOrder(r, c, o -> Resp.ok(o.photos.containsKey(Integer.parseInt(r.q("number")))
                ? Json.obj("photo", "http://127.0.0.1:" + server.port() + "/client/photos?order_id=" + o.id + "&number=" + r.q("number"))
                : null))));
        server.on("GET", "/client/photos", r -> {
            Order o = orders.get(r.orderId());
            String photo = o == null ? null : o.photos.get(Integer.parseInt(r.q("number")));
            Resp resp = new Resp(photo == null ? 404 : 200, null);
            if (photo != null) resp.raw = Base64.getDecoder().decode(photo);
            return resp;
        });
        server.on("POST", "/client/order/payment", a.authed((r, c) -> withOrder(r, c, o -> pay(o, r.body))));
        server.on("GET", "/client/orders/history", a.authed(this::history));
        server.on("POST", "/client/orders/history/delete", a.authed((r, c) -> withOrder(r, c, o -> {
            if (!isOver(o)) return Resp.fail(WRONG_STATE, "the order is not over", null);
            o.hidden = true;
            return Resp.ok(null);
        })));
    }

    interface OrderHandler {
        Resp handle(Order o);
    }

    private Resp withOrder(Req r, Client c, OrderHandler handler) {
        Order o = orders.get(r.orderId());
        return o == null || o.client != c ? Resp.fail(NOT_FOUND, "no such order", null) : handler.handle(o);
    }

    private synchronized JsonArray tariffs() {
        JsonArray result = new JsonArray();
        for (int i = 0; i < TARIFFS.length; i++) {
            Object[] t = TARIFFS[i];
            result.add(Json.obj("id", t[0], "name", t[1], "min_cost", t[2], "per_km", t[3], "sort", i,
                    "kind", "normal", "features", deferred.contains(t[0]) ? Json.arr("deferred") : Json.arr((Object[]) TARIFF_FEATURES[i]), "parent_id", parents.get(t[0])));
        }
        result.addAll(superGroups);
        return result;
    }

    /** Tariff super groups, special-transport vehicle kinds and partner tariffs, listed after the tariffs; there are none until a test adds one. */
    private final JsonArray superGroups = new JsonArray();
    private final Map<Object, Integer> parents = new HashMap<>();

    /** Tariffs whose orders are dispatched later (feature deferred, not instant): a running order may change between them. */
    private final Set<Object> deferred = new HashSet<>();

    public synchronized void setDeferred(Object... tariffIds) {
        deferred.addAll(List.of(tariffIds));
    }

    public synchronized void addSuperGroup(int id, String name, int... tariffIds) {
        superGroups.add(Json.obj("id", id, "name", name, "sort", TARIFFS.length + superGroups.size(), "kind", "super_group",
                "features", Json.arr()));
        for (int tariffId : tariffIds) parents.put(tariffId, id);
    }

    /** A partner's tariff, listed after the tariffs: its page is the html given, or with none the partner's site in a frame (frame_url). */
    public synchronized void addPartner(int id, String name, String html, String frameUrl) {
        superGroups.add(Json.obj("id", id, "name", name, "sort", TARIFFS.length + superGroups.size(), "kind", html != null ? "partner" : "frame_partner",
                "features", Json.arr("group_crew", "expandable"), "html", html, "frame_url", frameUrl));
    }

    /** The order waits for the client to confirm it (state waiting_confirm), as the server holds an order it can't take as it stands. */
    public synchronized void awaitConfirmation(long orderId) {
        orders.get(orderId).waitingConfirm = true;
    }

    /** A vehicle kind a special-transport order can take (a tariff with the special_transport feature). */
    public synchronized void addSpecialTransport(int id, String name) {
        superGroups.add(Json.obj("id", id, "name", name, "sort", TARIFFS.length + superGroups.size(), "kind", "normal",
                "features", Json.arr("special_transport")));
    }

    /** One free car of each tariff, north of the point asked about (the city centre when none is), each next tariff's further east: all in view at street zoom. */
    private static JsonArray freeCrews(double lat, double lon) {
        JsonArray result = new JsonArray();
        for (Object[] t : TARIFFS) {
            result.add(Json.obj("crew_id", 200 + (int) t[0], "crew_group_id", t[0], "lat", lat + 0.002, "lon", lon + 0.001 * ((int) t[0] - 1),
                    "first_name", "Driver", "car_number", "B" + t[0] + "BB", "arrival_minutes", 3 * (int) t[0]));
        }
        return result;
    }

    private static JsonArray requirements() {
        JsonArray result = new JsonArray();
        for (Object[] q : REQUIREMENTS) {
            JsonObject value = Json.obj("type", q[2], "default", q[3]);
            if (q.length > 6) ((JsonObject) q[6]).entrySet().forEach(e -> value.add(e.getKey(), e.getValue()));
            result.add(Json.obj("id", q[0], "name", q[1], "value", value,
                    "crew_groups", q[4], "in_orders", true, "tips", q[5], "acceleration", (int) q[0] == SPEED_UP));
        }
        return result;
    }

    private static JsonArray reasons() {
        JsonArray result = new JsonArray();
        for (Object[] reason : REASONS) result.add(Json.obj("id", reason[0], "name", reason[1]));
        return result;
    }

    private static Object[] tariff(int id) {
        for (Object[] t : TARIFFS) if ((int) t[0] == id) return t;
        return null;
    }

    /** The route's length in kilometres, along its points. */
    static double distance(JsonArray points) {
        double meters = 0;
        for (int i = 1; i < points.size(); i++) {
            JsonObject a = points.get(i - 1).getAsJsonObject(), b = points.get(i).getAsJsonObject();
            meters += Geo.meters(Json.dbl(a, "lat"), Json.dbl(a, "lon"), Json.dbl(b, "lat"), Json.dbl(b, "lon"));
        }
        return Math.round(meters / 100) / 10.0;
    }

    /** The tariff's minimum, or its kilometres' cost when that is more, in whole roubles. */
    static double cost(Object[] tariff, double km) {
        return Math.max((int) tariff[2], Math.round((int) tariff[3] * km));
    }

    private static boolean hasPoints(JsonObject body) {
        if (!Json.has(body, "addresses") || body.getAsJsonArray("addresses").size() == 0) return false;
        for (JsonElement point : body.getAsJsonArray("addresses")) {
            if (!Json.has(point.getAsJsonObject(), "lat") || !Json.has(point.getAsJsonObject(), "lon")) return false;
        }
        return true;
    }

    private static int group(JsonObject body, String key) {
        return Json.has(body, key) ? (int) Json.num(body, key) : 1;
    }

    private Resp cost(Req r, Client c) {
        if (!hasPoints(r.body)) return Resp.fail(Accounts.WRONG_PARAMS, "no route points", Json.obj("incorrect_field", "addresses"));
        double km = distance(r.body.getAsJsonArray("addresses"));
        Object[] tariff = tariff(group(r.body, "crew_group_id"));
        if (tariff == null) return Resp.fail(Accounts.WRONG_PARAMS, "no such tariff", Json.obj("incorrect_field", "crew_group_id"));
        JsonArray costs = new JsonArray();
        for (Object[] t : TARIFFS) costs.add(Json.obj("crew_group_id", t[0], "cost", cost(t, km)));
        return Resp.ok(Json.obj("cost", cost(tariff, km), "distance", km, "duration", Math.round(km * 2), "costs", costs,
                "route", Json.bool(r.body, "need_route") ? r.body.getAsJsonArray("addresses") : null,
                "source_time", Json.bool(r.body, "need_estimated_source_time") ? Math.max(1, step / 60_000) : null));
    }

    private Resp create(Req r, Client c) {
        return create(r.q("guid"), r.body, c);
    }

    /** Puts an order for the client with the phone on the server, its fields as the app's create sends them (a steering call); its id. */
    public long place(String phone, JsonObject body) {
        synchronized (server) {
            return Json.num(create("", body, server.accounts.byPhone(phone)).body.getAsJsonObject().getAsJsonObject("data"), "order_id");
        }
    }

    private Resp create(String guid, JsonObject body, Client c) {
        for (Order o : orders.values()) {
            if (o.client == c && !guid.isEmpty() && guid.equals(o.guid)) return Resp.ok(Json.obj("order_id", o.id, "cost", o.cost, "state", state(o)));
        }
        if (c.blocked) return refuse(Accounts.WRONG_PARAMS, "Orders from this client are not taken", "client");
        if (!hasPoints(body)) return refuse(Accounts.WRONG_PARAMS, "The route has no points", "source_address");
        Object[] tariff = tariff(group(body, "crew_group"));
        if (tariff == null) return refuse(Accounts.WRONG_PARAMS, "No such tariff", "crew_group");
        if (Json.dbl(body, "bonus_sum") > c.bonus) return refuse(NOT_ENOUGH, "Not enough bonus: " + c.bonus, "client");
        Order o = new Order();
        o.id = nextId++;
        o.guid = guid;
        o.client = c;
        o.account = server.accounts.byId(c, Json.str(body, "client_id"));
        o.addresses = body.getAsJsonArray("addresses");
        if (Json.has(body, "attribute_values")) {
            for (JsonElement value : body.getAsJsonArray("attribute_values")) o.requirements.put(Json.num(value.getAsJsonObject(), "id"), value);
        }
        o.crewGroup = (int) tariff[0];
        o.crewId = Json.has(body, "crew_id") ? Json.num(body, "crew_id") : 0;
        o.distance = distance(o.addresses);
        o.cost = cost(tariff, o.distance);
        o.created = server.now();
        o.prior = Json.bool(body, "is_prior");
        o.comment = Json.str(body, "comment");
        o.phoneToDial = Json.str(body, "phone_to_dial");
        if (Json.has(body, "source_time")) o.sourceTime = Json.str(body, "source_time");
        o.flightNumber = Json.str(body, "flight_number");
        o.promoCode = Json.str(body, "promo_code");
        o.bankCard = Json.bool(body, "client_use_bank_card");
        if (body.has("auto_payment")) o.cardId = Json.str(body.getAsJsonObject("auto_payment"), "card_id");
        // The client's bonus part: the sum asked for, or all the bonus the fare takes; the account pays the rest when asked.
        o.bonus = Math.min(o.cost, Json.bool(body, "client_use_bonus") ? c.bonus : Json.dbl(body, "bonus_sum"));
        o.cashless = Json.bool(body, "is_cashless");
        o.qr = body.has("auto_payment") && "qr".equals(Json.str(body.getAsJsonObject("auto_payment"), "pay_system"));
        if (o.qr) o.cardId = null;
        orders.put(o.id, o);
        return Resp.ok(Json.obj("order_id", o.id, "cost", o.cost, "state", state(o), "can_create_order", true));
    }

    /** A refused new order: what was wrong, and that it may be sent again once fixed. */
    private static Resp refuse(int code, String message, String source) {
        return Resp.fail(code, message, Json.obj("message", message, "can_create_order", true, "error_source", source));
    }

    /** The state the clock has moved the order to; a finished order adds its bonus once. */
    String state(Order o) {
        if (o.aborted) return "aborted";
        if (o.waitingConfirm) return "waiting_confirm";
        int index = (int) Math.min(STATES.length - 1, (server.now() - o.created) / Math.max(1, step));
        if (index == STATES.length - 1 && !o.settled) {
            o.settled = true;
            server.accounts.credit(o.client, Math.round(o.cost * BONUS_SHARE), true, "bonus for order " + o.id);
            // A fare on the account is taken from it (and the bonus part from the bonus) as the order finishes.
            if (o.cashless) {
                server.accounts.credit(o.client, -o.bonus, true, "order " + o.id);
                server.accounts.credit(o.account, o.bonus - o.cost, false, "order " + o.id);
            }
        }
        // A fare the client pays from the app (card, Google Pay, QR or bonus) waits for that payment before the order is finished.
        if (index == STATES.length - 1 && (o.cardId != null || o.bankCard || o.bonus > 0) && !o.cashless
                && !(o.payment != null && Json.bool(o.payment, "is_final"))) return "pay_type_defined";
        return STATES[index];
    }

    private int stateIndex(Order o) {
        return java.util.Arrays.asList(STATES).indexOf(state(o));
    }

    /** Whether the client has an order that isn't over. */
    synchronized boolean hasActive(Client c) {
        return orders.values().stream().anyMatch(o -> o.client == c && !isOver(o));
    }

    private boolean isOver(Order o) {
        String state = state(o);
        return state.equals("finished") || state.equals("aborted");
    }

    /** How far (0..1) the order is through its current step. */
    private double stepShare(Order o) {
        return ((server.now() - o.created) % Math.max(1, step)) / (double) Math.max(1, step);
    }

    /** The car: on its way to the departure, there, then along the route with the client. */
    private JsonObject crew(Order o) {
        int index = stateIndex(o);
        if (index < 1) return null;
        JsonObject first = o.addresses.get(0).getAsJsonObject(), last = o.addresses.get(o.addresses.size() - 1).getAsJsonObject();
        double lat = Json.dbl(first, "lat"), lon = Json.dbl(first, "lon"), share = stepShare(o);
        if (index == 1) {
            lat += 0.01 * (1 - share);
        } else if (index == 3) {
            lat += (Json.dbl(last, "lat") - lat) * share;
            lon += (Json.dbl(last, "lon") - lon) * share;
        } else if (index == 4) {
            lat = Json.dbl(last, "lat");
            lon = Json.dbl(last, "lon");
        }
        long crewId = o.crewId > 0 ? o.crewId : 100 + o.id % 3;
        return Json.obj("crew_id", crewId, "driver_name", "Driver " + crewId, "first_name", "Driver " + crewId, "driver_phone", "+7900000" + crewId,
                "car_model", "Sedan", "car", "Sedan", "car_number", "A" + crewId + "AA", "lat", lat, "lon", lon);
    }

    /** A crew's card: its driver and car; with details, the driver's rating and photo too. */
    private static JsonObject crewCard(int crewId, boolean details) {
        JsonObject card = Json.obj("crew_id", crewId, "first_name", "Driver " + crewId, "car", "Sedan", "car_number", "A" + crewId + "AA");
        if (details) {
            card.addProperty("rating", 4.8);
            card.addProperty("photo", "No photo");
        }
        return card;
    }

    double penalty(Order o) {
        int index = stateIndex(o);
        return index == 1 ? Math.round(o.cost * 0.1) : index == 2 ? Math.round(o.cost * 0.2) : 0;
    }

    JsonObject json(Order o) {
        String state = state(o);
        return Json.obj("order_id", o.id, "state", state, "created", Accounts.stamp(o.created),
                "finish_time", state.equals("finished") ? Accounts.stamp(o.created + step * (STATES.length - 1)) : null,
                "source_time", o.sourceTime != null ? o.sourceTime : Accounts.stamp(o.created + 2 * step), "is_prior", o.prior, "speed_up", o.speedUp,
                "crew_group", o.crewGroup, "tariff_name", tariff(o.crewGroup)[1], "addresses", o.addresses,
                "cost", Json.obj("cost", o.cost, "distance", o.distance, "bonus_sum", o.bonus, "auto_cashless", o.cashless,
                        // A QR fare is paid by the code the client shows, not by a card, and counted like cash.
                        "client_use_bank_card", o.bankCard && !o.qr, o.cashless ? "cashless_sum" : (o.cardId != null || o.bankCard) && !o.qr ? "card_sum" : "cash_sum", o.cost - o.bonus),
                "comment", o.comment, "phone_to_dial", o.phoneToDial, "flight_number", o.flightNumber, "promo_code", o.promoCode, "client_id", o.account.id,
                // A bank card fare with no bound card is paid with Google Pay.
                "payment_type", o.qr ? "qr" : o.cardId != null ? "card" : o.bankCard ? "gPay" : o.cashless ? "cashless" : "cash", "card_id", o.cardId,
                "bonus_sum", o.bonus, "auto_payment", o.qr ? Json.obj("pay_system", "qr") : null, "cancel_penalty", o.aborted ? o.penalty : penalty(o),
                "client_coming", o.clientComing, "driver_called", o.driverCalled, "crew", crew(o), "rating", o.grade,
                "feedback", o.feedback, "payment", o.payment, "photos", photos(o), "cancel_reason", o.cancelReason,
                "attribute_values", Json.arr(o.requirements.values()));
    }

    /** A past order as the history lists it: also its requirements and the tips paid for it on the gate. */
    private JsonObject pastJson(Order o) {
        JsonObject result = json(o);
        double tips = server.gate.tips(o.id);
        for (Object[] q : REQUIREMENTS) {
            if (tips > 0 && (boolean) q[5]) result.getAsJsonArray("attribute_values").add(Json.obj("id", q[0], "num_value", tips));
        }
        return result;
    }

    /** The feedback's photos, numbered from 1. */
    private static JsonArray photos(Order o) {
        JsonArray result = new JsonArray();
        for (int number = 1; o.photos.containsKey(number); number++) result.add(Json.obj("available", true));
        return result;
    }

    private Resp active(Req r, Client c) {
        JsonArray result = new JsonArray();
        // The app sends the ids it keeps as a list, e.g. "1001, 1002".
        List<String> ids = java.util.Arrays.asList(r.q("order_id").split(",\\s*"));
        orders.values().stream().filter(o -> o.client == c && (!isOver(o) || ids.contains(String.valueOf(o.id))))
                .sorted(Comparator.comparingLong(o -> o.id)).forEach(o -> result.add(json(o)));
        return Resp.ok(Json.obj("orders", result));
    }

    /** The track so far: from the departure to where the car is now. */
    private Resp route(Order o) {
        int index = stateIndex(o);
        if (index < 3) return Resp.fail(NO_ROUTE, "the trip has not begun", null);
        JsonObject crew = crew(o);
        return Resp.ok(Json.obj("route", Json.arr(o.addresses.get(0), Json.obj("lat", Json.dbl(crew, "lat"), "lon", Json.dbl(crew, "lon")))));
    }

    private Resp update(Order o, JsonObject body) {
        if (stateIndex(o) > 1 || o.aborted) {
            return Resp.fail(WRONG_STATE, "the order can't be changed now", Json.obj("message", "The car is already there", "can_create_order", false));
        }
        if (Json.has(body, "addresses")) {
            if (!hasPoints(body)) {
                return Resp.fail(Accounts.WRONG_PARAMS, "no route points",
                        Json.obj("message", "The route has no points", "incorrect_field", "addresses", "can_create_order", true));
            }
            o.addresses = body.getAsJsonArray("addresses");
        }
        if (Json.has(body, "crew_group")) {
            if (tariff((int) Json.num(body, "crew_group")) == null) {
                return Resp.fail(Accounts.WRONG_PARAMS, "no such tariff",
                        Json.obj("message", "No such tariff", "incorrect_field", "crew_group", "can_create_order", true));
            }
            o.crewGroup = (int) Json.num(body, "crew_group");
        }
        if (Json.has(body, "comment")) o.comment = Json.str(body, "comment");
        if (Json.has(body, "phone_to_dial")) o.phoneToDial = Json.str(body, "phone_to_dial");
        if (Json.has(body, "source_time")) o.sourceTime = Json.str(body, "source_time");
        if (Json.has(body, "requirements")) {
            for (JsonElement value : body.getAsJsonArray("requirements")) {
                if (Json.num(value.getAsJsonObject(), "id") == SPEED_UP) o.speedUp = Json.dbl(value.getAsJsonObject(), "num_value");
                else o.requirements.put(Json.num(value.getAsJsonObject(), "id"), value);
            }
        }
        o.distance = distance(o.addresses);
        o.cost = cost(tariff(o.crewGroup), o.distance) + o.speedUp;
        return Resp.ok(json(o));
    }

    /**
     * Cancels when the order is still cancelable and the offered sum covers the penalty, which is charged; the
     * reason chosen, or the client's comment, is kept.
     */
    private Resp cancel(Order o, double offered, JsonObject body) {
        if (stateIndex(o) > 2 || o.aborted) return Resp.fail(WRONG_STATE, "the order can't be cancelled now", null);
        double penalty = penalty(o);
        if (offered < penalty) return Resp.fail(PENALTY_CHANGED, "the penalty is " + penalty, Json.obj("sum", penalty));
        o.aborted = true;
        o.penalty = penalty;
        for (Object[] reason : REASONS) if ((int) reason[0] == Json.num(body, "order_cancel_reason_id")) o.cancelReason = (String) reason[1];
        if (o.cancelReason == null) o.cancelReason = Json.str(body, "client_comment");
        if (penalty > 0) server.accounts.credit(o.client, -penalty, false, "penalty for order " + o.id);
        return Resp.ok(Json.obj("sum", penalty));
    }

    /** "I'm coming out" while the car comes or waits; a call while there is a car. */
    private Resp driver(Order o, boolean notify) {
        int index = stateIndex(o);
        if (index < 1 || index > (notify ? 2 : 3) || o.aborted) return Resp.fail(WRONG_STATE, "no car for the order now", null);
        if (notify) o.clientComing = true; else o.driverCalled = true;
        return Resp.ok(notify ? null : Json.obj("driver_phone", Json.str(crew(o), "driver_phone")));
    }

    private Resp chat(Order o, String text) {
        if (text.trim().isEmpty()) return Resp.fail(Accounts.WRONG_PARAMS, "empty message", null);
        if (isOver(o)) return Resp.fail(WRONG_STATE, "the order is over", null);
        o.chat.add(Json.obj("id", o.chat.size() + 1, "from", "client", "text", text, "time", Accounts.stamp(server.now())));
        return Resp.ok(Json.obj("id", o.chat.size()));
    }

    /** Feedback on a finished order, or on the app when there is no order id. */
    private Resp feedback(Req r, Client c) {
        // The app's rating screens send "rating"; "grade" is the older name.
        long grade = Json.num(r.body, r.body.has("rating") ? "rating" : "grade");
        if (grade < 1 || grade > 5) return Resp.fail(Accounts.WRONG_PARAMS, "the grade is 1 to 5", Json.obj("incorrect_field", "grade"));
        if (r.orderId() <= 0) return Resp.ok(null);
        return withOrder(r, c, o -> {
            if (!state(o).equals("finished")) return Resp.fail(WRONG_STATE, "the order is not finished", null);
            o.grade = (int) grade;
            o.feedback = Json.str(r.body, "text");
            o.favouriteKind = Json.str(r.body, "favourite_kind");
            return Resp.ok(null);
        });
    }

    /** The fare's split: bonus and the account (cashless) are charged to the client, when they cover it. */
    private Resp pay(Order o, JsonObject body) {
        double bonus = Json.dbl(body, "bonus_sum"), cashless = Json.dbl(body, "cashless_sum");
        if (bonus > o.client.bonus) return Resp.fail(NOT_ENOUGH, "not enough bonus", Json.obj("bonus", o.client.bonus));
        if (cashless > o.account.balance) return Resp.fail(NOT_ENOUGH, "not enough money on the account", Json.obj("balance", o.account.balance));
        if (Json.bool(body, "is_final")) {
            if (bonus > 0) server.accounts.credit(o.client, -bonus, true, "order " + o.id);
            if (cashless > 0) server.accounts.credit(o.account, -cashless, false, "order " + o.id);
        }
        // Before it is final, a payment is the client's choice of how the order is paid: from the account, by a card (its auto payment) or not.
        if (!Json.bool(body, "is_final")) {
            String system = Json.str(body.getAsJsonObject("auto_payment"), "pay_system");
            o.cashless = Json.bool(body, "cashless");
            o.bankCard = Json.bool(body, "client_use_bank_card");
            o.qr = system.equals("qr");
            o.cardId = system.equals("card") ? Json.str(body.getAsJsonObject("auto_payment"), "card_id") : null;
        }
        o.payment = body;
        return Resp.ok(null);
    }

    private Resp history(Req r, Client c) {
        List<Order> found = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.client == c && !o.hidden && isOver(o) && Accounts.stamp(o.created).startsWith(r.q("date").replaceAll("[^0-9]", ""))) found.add(o);
        }
        found.sort(Comparator.comparingLong((Order o) -> o.created).thenComparingLong(o -> o.id));
        if (Boolean.parseBoolean(r.q("date_sort"))) java.util.Collections.reverse(found);
        int page = Math.max(1, r.qi("page")), size = 10;
        JsonArray result = new JsonArray();
        for (Order o : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) result.add(pastJson(o));
        return Resp.ok(Json.obj("orders", result, "pages", (found.size() + size - 1) / size));
    }
}
