// Stand-in server part: special-transport work types, the special-transport order being made and the client's bundles of them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import server.Accounts.Client;
import server.Server.Resp;

/**
 * Work types: id, title, shift hours, attributes (id, name, value type, default). An order's
 * vehicles without times get the work type's shift from the order's start.
 */
public class SpecialTransport {
    static final Object[][] WORK_TYPES = {{1, "Digging", 8, new Object[][]{{101, "Bucket width, m", "num", 1}}},
            {2, "Moving loads", 4, new Object[][]{{201, "Load, t", "num", 5}, {202, "Loader", "bool", false}}},
            {3, "Snow removal", 12, new Object[][]{}}};

    private final Server server;
    private final Map<Long, JsonObject> orders = new HashMap<>();
    private final Map<Long, Client> owners = new HashMap<>();
    private long nextId = 5001;

    SpecialTransport(Server server) {
        this.server = server;
    }

    void routes() {
        Accounts a = server.accounts;
        server.on("GET", "/client/special_transport/work_types", a.authed((r, c) -> Resp.ok(Json.obj("work_types", workTypes()))));
        server.on("POST", "/client/special_transport/order", a.authed((r, c) -> update(r.body, c)));
        server.on("GET", "/client/special_transport/bundles", a.authed((r, c) -> Resp.ok(Json.obj("bundles", bundles(c)))));
    }

    /** The order as the server keeps it; null for an unknown id. */
    public synchronized JsonObject order(long id) {
        return orders.get(id);
    }

    /** Puts a special-transport order for the client with the phone on the server, its fields as the app's order sends them (a steering call); its id. */
    public long place(String phone, JsonObject body) {
        synchronized (server) {
            return Json.num(update(body, server.accounts.byPhone(phone)).body.getAsJsonObject().getAsJsonObject("data"), "id");
        }
    }

    private static JsonArray workTypes() {
        JsonArray result = new JsonArray();
        for (Object[] w : WORK_TYPES) {
            JsonArray attrs = new JsonArray();
            for (Object[] q : (Object[][]) w[3]) {
                attrs.add(Json.obj("id", q[0], "name", q[1], "value", Json.obj("type", q[2], "default", q[3]), "in_orders", true));
            }
            result.add(Json.obj("id", w[0], "title", w[1], "work_hours", w[2], "requirements", attrs));
        }
        return result;
    }

    private static Object[] workType(long id) {
        for (Object[] w : WORK_TYPES) if (((Integer) w[0]) == id) return w;
        return null;
    }

    private Resp update(JsonObject body, Client c) {
        long id = Json.has(body, "id") ? Json.num(body, "id") : nextId++;
        if (Json.has(body, "id") && owners.get(id) != c) return Resp.fail(Orders.NOT_FOUND, "no such order", null);
        Object[] type = Json.has(body, "work_type_id") ? workType(Json.num(body, "work_type_id")) : null;
        if (Json.has(body, "work_type_id") && type == null) return Resp.fail(Orders.NOT_FOUND, "no such work type", null);
        Set<Long> offered = new HashSet<>();
        if (type != null) for (Object[] q : (Object[][]) type[3]) offered.add(((Integer) q[0]).longValue());
        JsonArray requirements = body.has("requirements") ? body.getAsJsonArray("requirements") : new JsonArray();
        for (JsonElement q : requirements) {
            if (!offered.contains(Json.num(q.getAsJsonObject(), "id"))) return Resp.fail(Orders.WRONG_STATE, "the attribute is not of the work type", null);
        }
        long start = Json.num(body, "start");
        long shift = type == null ? 0 : (Integer) type[2] * 3_600_000L;
        JsonArray items = new JsonArray();
        for (JsonElement e : body.has("items") ? body.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            long from = Json.has(item, "start") ? Json.num(item, "start") : start;
            long to = Json.has(item, "end") ? Json.num(item, "end") : from + shift;
            if (to <= from || from < start || to > start + shift) return Resp.fail(Orders.WRONG_STATE, "the time is outside the shift", null);
            item.addProperty("start", from);
            item.addProperty("end", to);
            item.addProperty("available", true);
            items.add(item);
        }
        JsonObject order = Json.obj("id", id, "state", "new", "work_type_id", type == null ? null : type[0],
                "requirements", requirements, "start", start, "items", items,
                "addresses", body.has("addresses") ? body.getAsJsonArray("addresses") : new JsonArray(),
                "comment", body.get("comment"));
        orders.put(id, order);
        owners.put(id, c);
        return Resp.ok(order);
    }

    /** The client's orders, each the one order of its bundle (the bundle's id is the order's), oldest first. */
    private synchronized JsonArray bundles(Client c) {
        JsonArray result = new JsonArray();
        orders.keySet().stream().sorted().filter(id -> owners.get(id) == c).forEach(id -> {
            JsonObject order = orders.get(id);
            result.add(Json.obj("id", id, "addresses", order.get("addresses"), "requirements", attributes(order),
                    "orders", Json.arr(order)));
        });
        return result;
    }

    /** The order's work type's attributes, each with the value the order chose or its default. */
    private static JsonArray attributes(JsonObject order) {
        JsonArray result = new JsonArray();
        Object[] type = Json.has(order, "work_type_id") ? workType(Json.num(order, "work_type_id")) : null;
        for (Object[] q : type == null ? new Object[][]{} : (Object[][]) type[3]) {
            JsonObject value = Json.obj("type", q[2], "default", q[3], "current", q[3]);
            for (JsonElement chosen : order.getAsJsonArray("requirements")) {
                JsonObject c = chosen.getAsJsonObject();
                if (Json.num(c, "id") == (Integer) q[0] && c.has("value")) value.add("current", c.getAsJsonObject("value").get("current"));
            }
            result.add(Json.obj("id", q[0], "name", q[1], "value", value));
        }
        return result;
    }
}
