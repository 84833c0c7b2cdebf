// Stand-in server part: sign-in by SMS code, clients, app settings, cities and companies, saved addresses, news, promo codes, privacy policy, balance, family, account deletion, push devices.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import server.Server.Req;
import server.Server.Resp;

public class Accounts {
    static final int UNAUTHORIZED = 100, WRONG_PARAMS = 101, WRONG_CODE = 102, TOO_FREQUENT = 103, NOT_FOUND = 104, LIMIT = 109, ACTIVE_ORDER = 110;
    static final long CODE_INTERVAL = 60_000;
    // What a shared promo code gives: the friend on the first trip, the code's owner per friend.
    static final int FRIEND_BONUS = 100, OWNER_BONUS = 50;
    static final int MAX_ADDRESSES = 10;
    /** The company's promo codes and the fixed order price each gives ("" for none). */
    static final String[][] PROMO_CODES = {{"FIX199", "199"}, {"WELCOME", ""}};

    /** Each company's id, name, city ids (a company in several cities lists them with commas), key, phone and e-mail. */
    static final Object[][] COMPANIES = {
            {1, "City Taxi", 1, "city-taxi", "+74950000001", "office@city-taxi.example"},
            {2, "Comfort Line", 1, "comfort-line", "+74950000002", "office@comfort-line.example"},
            {3, "Ural Taxi", "2,3", "ural-taxi", "+73430000003", "office@ural-taxi.example"}};

    static final class Client {
        final long id;
        final String phone;
        String name = "", email = "", birthday = "";
        double balance, bonus;
        final List<JsonObject> balanceHistory = new ArrayList<>();
        final List<JsonObject> invoices = new ArrayList<>();
        final Map<Long, JsonObject> addresses = new HashMap<>();
        final Set<Long> readNews = new HashSet<>();
        final Set<Long> deletedNews = new HashSet<>();
        boolean policyAccepted, blocked, cashless, cards, bundles, corporate;
        // A partner of the company invites friends with the own promo code (the side menu's "Invite friends").
        boolean partner;
        // Family members' phones and their month limits, names and ids; what members may pay with.
        final Map<String, Double> family = new HashMap<>();
        final Map<String, String> familyNames = new HashMap<>();
        final Map<String, Integer> familyIds = new HashMap<>();
        final List<String> familyFeatures = new ArrayList<>(List.of("family"));

        Client(long id, String phone) {
            this.id = id;
            this.phone = phone;
        }

        JsonObject json(String type) {
            JsonObject json = Json.obj("client_id", id, "type", type, "phone", phone, "name", name, "email", email,
                    "birthday", birthday, "balance", balance, "bonus", bonus);
            if (type.equals("family_member")) {
                json.add("features", Json.arr(familyFeatures.toArray()));
            } else {
                // The owner's account carries what the family may pay with, and that it has a family.
                List<String> features = new ArrayList<>(familyFeatures);
                if (blocked) features.add("blocked");
                if (cashless) features.addAll(List.of("cashless", "add_funds"));
                if (cards) features.addAll(List.of("payment_history", "tips"));
                if (bundles) features.add("bundles");
                if (partner) features.add("partner");
                // Each client may type a friend's code (FRIEND and the friend's id) or a company's promo code.
                features.add("client_referral");
                if (!features.isEmpty()) json.add("features", Json.arr(features.toArray()));
                List<JsonElement> employees = new ArrayList<>();
                for (String member : family.keySet()) {
                    employees.add(Json.obj("id", memberId(member), "name", familyNames.getOrDefault(member, ""), "phone", member));
                }
                json.add("employees", Json.arr(employees));
            }
            return json;
        }

        int memberId(String memberPhone) {
            return familyIds.computeIfAbsent(memberPhone, p -> familyIds.size() + 1);
        }

        String memberPhone(long memberId) {
            for (Map.Entry<String, Integer> member : familyIds.entrySet()) {
                if (member.getValue() == memberId && family.containsKey(member.getKey())) return member.getKey();
            }
            return null;
        }
    }

    /** The app's settings as the registration server gives them; tests may add to them. */
    public final JsonObject settings = Json.obj("auth_required", true, "fast_mode_enabled", true, "fast_order", true, "max_order_count", 3,
            "currency_pattern", "%.0f ₽", "currency_format", "%.0f ₽", "payment_format", "%.2f", "map_type", "yandex",
            "family_available", true);

    private final Server server;
    private final Random random = new Random();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final List<JsonObject> news = new ArrayList<>();
    private long nextId = 1;

    Accounts(Server server) {
        this.server = server;
    }

    void routes() {
        server.on("POST", "/client/auth/code", this::sendCode);
        server.on("POST", "/client/auth/confirm", this::confirmCode);
        server.on("GET", "/client/server_time", r -> Resp.ok(Json.obj("server_time", stamp(server.now()))));
        server.on("POST", "/client/client/options", r -> Json.has(r.body, "options")
                ? Resp.ok(r.body.get("options")) : Resp.fail(WRONG_PARAMS, "no options", null));
        server.on("GET", "/registration/settings", r -> {
            // A client who accepted the privacy policy has none pending.
            Client client = client(r.token);
            JsonObject answer = settings.deepCopy();
            if (client != null && client.policyAccepted) answer.addProperty("privacy_policy_pending", false);
            return Resp.ok(answer);
        });
        server.on("GET", "/registration/cities", r -> Resp.ok(Json.obj("cities", cities())));
        server.on("GET", "/registration/companies", r -> Resp.ok(Json.obj("companies", companies(r.q("city_id")))));
        server.on("GET", "/client/clients", authed(this::clients));
        server.on("GET", "/client/client_info", authed((r, c) -> Resp.ok(byId(c, r.q("client_id")).json("personal"))));
        server.on("POST", "/client/client_info", authed(this::updateInfo));
        server.on("POST", "/client/delete", authed(this::deleteAccount));
        server.on("GET", "/client/addresses", authed((r, c) -> Resp.ok(Json.obj("addresses", Json.arr(c.addresses.values())))));
        server.on("POST", "/client/addresses", authed(this::saveAddress));
        server.on("POST", "/client/addresses/delete", authed((r, c) -> c.addresses.remove(Json.num(r.body, "id")) == null
                ? Resp.fail(NOT_FOUND, "no such address", null) : Resp.ok(null)));
        server.on("GET", "/client/news", authed(this::news));
        server.on("POST", "/client/news/read", authed((r, c) -> {
            c.readNews.add(Json.num(r.body, "id"));
            return Resp.ok(null);
        }));
        server.on("POST", "/client/news/delete", authed((r, c) -> {
            c.deletedNews.add(Json.num(r.body, "id"));
            return Resp.ok(null);
        }));
        server.on("GET", "/client/promo_code", authed((r, c) -> Resp.ok(Json.obj("promo_code", "FRIEND" + c.id,
                "friend_bonus", FRIEND_BONUS, "owner_bonus", OWNER_BONUS, "friends_count", 0))));
        server.on("POST", "/client/promo_code/check", authed(this::checkPromoCode));
        server.on("POST", "/client/privacy_policy/accept", authed((r, c) -> {
            c.policyAccepted = true;
            return Resp.ok(null);
        }));
        server.on("GET", "/client/balance", authed((r, c) -> {
            Client owner = byId(c, r.q("client_id"));
            return Resp.ok(Json.obj("balance", owner.balance, "bonus", owner.bonus, "currency", "RUB"));
        }));
        server.on("GET", "/client/balance/history", authed((r, c) -> Resp.ok(Json.obj("items", Json.arr(byId(c, r.q("client_id")).balanceHistory)))));
        server.on("POST", "/client/invoice", authed(this::invoice));
        server.on("GET", "/client/family", authed(this::family));
        server.on("POST", "/client/family/add", authed(this::addMember));
        server.on("POST", "/client/family/employee", authed(this::changeMember));
        server.on("POST", "/client/family/account", authed((r, c) -> {
            c.familyFeatures.clear();
            c.familyFeatures.add("family");
            if (!Json.bool(r.body, "cash")) c.familyFeatures.add("no_cash");
            if (Json.bool(r.body, "bonus")) c.familyFeatures.add("bonus");
            if (Json.bool(r.body, "card")) c.familyFeatures.add("card");
            return Resp.ok(null);
        }));
        server.on("POST", "/client/family/delete", authed((r, c) -> c.family.remove(Json.digits(Json.str(r.body, "phone"))) == null
                ? Resp.fail(NOT_FOUND, "no such member", null) : Resp.ok(null)));
        server.on("POST", "/push/devices", r -> {
            if (Json.str(r.body, "push_token").isEmpty()) return new Resp(400, Json.obj("error", "push_token is empty"));
            devices.put(Json.str(r.body, "push_token"), r.body);
            return new Resp(200, new JsonObject());
        });
        server.on("POST", "/push/devices/auth", r -> new Resp(sessions.containsKey(r.token) ? 200 : 401, new JsonObject()));
        server.on("POST", "/push/devices/remove", r -> new Resp(devices.remove(Json.str(r.body, "push_token")) == null ? 404 : 200, new JsonObject()));
    }

    /** The last SMS code sent to the phone (any format), or null. */
    public synchronized String smsCode(String phone) {
        String[] sent = codes.get(Json.digits(phone));
        return sent == null ? null : sent[0];
    }

    /** A news item every client sees; a discount goes on the discounts tab. */
    public synchronized void addNews(String title, String text, boolean discount) {
        news.add(Json.obj("id", news.size() + 1, "title", title, "text", text, "date", stamp(server.now()), "discount", discount));
    }

    /** Whether the client with this phone (any format) accepted the privacy policy. */
    public synchronized boolean policyAccepted(String phone) {
        Client client = byPhone(phone);
        return client != null && client.policyAccepted;
    }

    /** The birthday the client with this phone saved in the profile, "" for none. */
    public synchronized String birthday(String phone) {
        return byPhone(phone).birthday;
    }

    /** The push device registered with the push token, or null. */
    public synchronized JsonObject device(String pushToken) {
        return devices.get(pushToken);
    }

    /** The client behind a session token, or null. */
    Client client(String token) {
        String phone = token == null ? null : sessions.get(token);
        return phone == null ? null : clients.get(phone);
    }

    /** The company blacklists the client: the account can no longer order. */
    public synchronized void block(String phone) {
        byPhone(phone).blocked = true;
    }

    /** The company lets the client pay from the balance (and share it with the family). */
    public synchronized void cashless(String phone) {
        byPhone(phone).cashless = true;
    }

    /** A company account, paid from its balance, that the client with the phone may also order on (a second account); its id. */
    public synchronized long corporate(String phone, String name) {
        Client company = new Client(nextId++, "company-" + nextId);
        company.name = name;
        company.corporate = company.cashless = true;
        company.family.put(Json.digits(phone), 0d);
        clients.put(company.phone, company);
        return company.id;
    }

    /** The invoices sent for the company account with the id: sum and e-mail. */
    public synchronized List<JsonObject> invoices(long companyId) {
        for (Client owner : clients.values()) {
            if (owner.id == companyId) return owner.invoices;
        }
        return List.of();
    }

    /** The company lets the client (and the family) pay part of a fare with bonuses. */
    public synchronized void bonusPayments(String phone) {
        byPhone(phone).familyFeatures.add("bonus");
    }

    /** The company makes the client its partner: the client may invite friends with the own promo code. */
    public synchronized void partner(String phone) {
        byPhone(phone).partner = true;
    }

    /** The company lets the client pay by bound cards, and tip the driver. */
    public synchronized void cards(String phone) {
        byPhone(phone).cards = true;
    }

    /** The balance of the client with the phone. */
    public synchronized double balance(String phone) {
        return byPhone(phone).balance;
    }

    /** The bonus of the client with the phone. */
    public synchronized double bonus(String phone) {
        return byPhone(phone).bonus;
    }

    /** The company lets the client order special transport in bundles and see their history. */
    public synchronized void bundles(String phone) {
        byPhone(phone).bundles = true;
    }

    Client byPhone(String phone) {
        return clients.get(Json.digits(phone));
    }

    /** Adds to the balance (or bonus) of the client with the phone, as the server's own operations do. */
    public synchronized void credit(String phone, double sum, boolean bonus, String descr) {
        credit(byPhone(phone), sum, bonus, descr);
    }

    /** Adds to the client's balance or bonus, with a line in the balance history. */
    void credit(Client client, double sum, boolean bonus, String descr) {
        if (bonus) client.bonus += sum; else client.balance += sum;
        client.balanceHistory.add(Json.obj("date", stamp(server.now()), "sum", sum, "kind", bonus ? "bonus" : "balance", "descr", descr));
    }

    static String stamp(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    interface Handler {
        Resp handle(Req r, Client c);
    }

    /** Answers code 100 when the token isn't a session's. */
    Server.Resp authed(Req r, Handler handler) {
        Client client = client(r.token);
        return client == null ? Resp.fail(UNAUTHORIZED, "authorization required", null) : handler.handle(r, client);
    }

    java.util.function.Function<Req, Resp> authed(Handler handler) {
        return r -> authed(r, handler);
    }

    private Resp sendCode(Req r) {
        String phone = Json.digits(Json.str(r.body, "phone"));
        if (phone.length() < 10) return Resp.fail(WRONG_PARAMS, "wrong phone", Json.obj("incorrect_field", "phone"));
        String[] sent = codes.get(phone);
        long wait = sent == null ? 0 : Long.parseLong(sent[1]) + CODE_INTERVAL - server.now();
        if (wait > 0) return Resp.fail(TOO_FREQUENT, "too frequent", Json.obj("timeout", (wait + 999) / 1000));
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        codes.put(phone, new String[]{code, String.valueOf(server.now())});
        Server.LOG.info("SMS to +" + phone + ": code " + code);
        return Resp.ok(Json.obj("code_length", 4, "timeout", CODE_INTERVAL / 1000));
    }

    private Resp confirmCode(Req r) {
        String phone = Json.digits(Json.str(r.body, "phone"));
        String[] sent = codes.get(phone);
        if (sent == null || !sent[0].equals(Json.str(r.body, "code"))) return Resp.fail(WRONG_CODE, "wrong code", null);
        codes.remove(phone);
        Client client = clients.computeIfAbsent(phone, p -> new Client(nextId++, p));
        String token = UUID.randomUUID().toString();
        sessions.put(token, phone);
        return Resp.ok(Json.obj("token", token, "client_id", client.id));
    }

    private static JsonArray cities() {
        JsonArray result = new JsonArray();
        for (Object[] city : Geo.CITIES) {
            result.add(Json.obj("id", city[0], "name", city[1], "lat", city[2], "lon", city[3], "time_zone", city[4]));
        }
        return result;
    }

    private static JsonArray companies(String cityId) {
        JsonArray result = new JsonArray();
        for (Object[] company : COMPANIES) {
            if (cityId.isEmpty() || List.of(String.valueOf(company[2]).split(",")).contains(cityId)) {
                result.add(Json.obj("id", company[0], "name", company[1], "city_id", company[2], "vtm_key", company[3],
                        "phone", company[4], "email", company[5]));
            }
        }
        return result;
    }

    /** The client's own account, then the accounts whose family the client is in. */
    private Resp clients(Req r, Client c) {
        List<JsonElement> result = new ArrayList<>();
        result.add(c.json("personal"));
        for (Client owner : clients.values()) {
            if (owner.family.containsKey(c.phone)) result.add(owner.json(owner.corporate ? "corporate" : "family_member"));
        }
        return Resp.ok(Json.obj("clients", Json.arr(result)));
    }

    /** The client's own account, or the family (or company) account with that id the client is in. */
    Client byId(Client c, String clientId) {
        for (Client owner : clients.values()) {
            if (String.valueOf(owner.id).equals(clientId) && (owner == c || owner.family.containsKey(c.phone))) return owner;
        }
        return c;
    }

    /** An invoice for the sum to top up a company account the client orders on, sent to the client's e-mail. */
    private Resp invoice(Req r, Client c) {
        Client account = byId(c, Json.str(r.body, "client_id"));
        double sum = Json.dbl(r.body, "sum");
        if (!account.corporate || sum <= 0) return Resp.fail(WRONG_PARAMS, "no invoice for that", Json.obj("incorrect_field", sum <= 0 ? "sum" : "client_id"));
        if (c.email.isEmpty()) return Resp.fail(WRONG_PARAMS, "no e-mail to send the invoice to", Json.obj("incorrect_field", "email"));
        account.invoices.add(Json.obj("sum", sum, "email", c.email, "date", stamp(server.now())));
        return Resp.ok(Json.obj("invoice_id", account.invoices.size()));
    }

    private Resp updateInfo(Req r, Client c) {
        String email = Json.str(r.body, "email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Resp.fail(WRONG_PARAMS, "wrong e-mail", Json.obj("incorrect_field", "email"));
        }
        if (Json.has(r.body, "name")) c.name = Json.str(r.body, "name");
        if (Json.has(r.body, "email")) c.email = email;
        if (Json.has(r.body, "birthday")) c.birthday = Json.str(r.body, "birthday");
        return Resp.ok(c.json("personal"));
    }

    private Resp saveAddress(Req r, Client c) {
        long id = Json.num(r.body, "id");
        if (Json.str(r.body, "name").trim().isEmpty()) return Resp.fail(WRONG_PARAMS, "empty name", Json.obj("incorrect_field", "name"));
        if (!c.addresses.containsKey(id)) {
            if (c.addresses.size() >= MAX_ADDRESSES) return Resp.fail(LIMIT, "saved addresses limit reached", null);
            id = c.addresses.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        }
        JsonObject address = r.body.deepCopy();
        address.addProperty("id", id);
        c.addresses.put(id, address);
        return Resp.ok(Json.obj("id", id));
    }

    private Resp news(Req r, Client c) {
        JsonArray result = new JsonArray();
        for (JsonObject item : news) {
            if (c.deletedNews.contains(Json.num(item, "id"))) continue;
            JsonObject copy = item.deepCopy();
            copy.addProperty("read", c.readNews.contains(Json.num(item, "id")));
            result.add(copy);
        }
        return Resp.ok(Json.obj("news", result));
    }

    private Resp family(Req r, Client c) {
        JsonArray result = new JsonArray();
        for (Map.Entry<String, Double> member : c.family.entrySet()) {
            Client known = clients.get(member.getKey());
            result.add(Json.obj("phone", member.getKey(), "name", known == null ? "" : known.name, "limit", member.getValue()));
        }
        return Resp.ok(Json.obj("members", result));
    }

    /** Deletes the account and ends its sessions, unless it has an order on the way. */
    private Resp deleteAccount(Req r, Client c) {
        if (server.orders.hasActive(c)) return Resp.fail(ACTIVE_ORDER, "the client has an active order", null);
        clients.remove(c.phone);
        sessions.values().removeIf(c.phone::equals);
        return Resp.ok(Json.obj("deleted", true));
    }

    /** A company promo code, or another client's own code (FRIEND and the client's id) as a referral. */
    private Resp checkPromoCode(Req r, Client c) {
        String code = Json.str(r.body, "code").trim().toUpperCase(Locale.ROOT);
        for (String[] promo : PROMO_CODES) {
            if (promo[0].equals(code)) return Resp.ok(Json.obj("code", code, "type", "promo", "price", promo[1]));
        }
        for (Client owner : clients.values()) {
            if (owner != c && code.equals("FRIEND" + owner.id)) return Resp.ok(Json.obj("code", code, "type", "referral", "price", ""));
        }
        return Resp.fail(NOT_FOUND, "no such code", Json.obj("incorrect_field", "code"));
    }

    /** Adds ("add"), renames or re-phones ("edit") or removes ("delete") a family member, by the member's id. */
    private Resp changeMember(Req r, Client c) {
        String action = Json.str(r.body, "action");
        String phone = Json.has(r.body, "phone") ? Json.digits(Json.str(r.body, "phone")) : null;
        if (action.equals("add")) {
            Resp added = addMember(r, c);
            if (Json.num(added.body.getAsJsonObject(), "code") == 0) c.familyNames.put(phone, Json.str(r.body, "name"));
            return added;
        }
        String known = c.memberPhone(Json.num(r.body, "id"));
        if (known == null) return Resp.fail(NOT_FOUND, "no such member", null);
        if (action.equals("delete")) {
            c.family.remove(known);
            return Resp.ok(null);
        }
        if (phone != null && !phone.equals(known)) {
            if (phone.length() < 10 || phone.equals(c.phone)) return Resp.fail(WRONG_PARAMS, "wrong phone", Json.obj("incorrect_field", "phone"));
            c.family.put(phone, c.family.remove(known));
            c.familyNames.put(phone, c.familyNames.remove(known));
            c.familyIds.put(phone, c.familyIds.remove(known));
            known = phone;
        }
        if (Json.has(r.body, "name")) c.familyNames.put(known, Json.str(r.body, "name"));
        return Resp.ok(null);
    }

    private Resp addMember(Req r, Client c) {
        String phone = Json.digits(Json.str(r.body, "phone"));
        if (phone.length() < 10 || phone.equals(c.phone)) {
            return Resp.fail(WRONG_PARAMS, "wrong phone", Json.obj("incorrect_field", "phone"));
        }
        c.family.put(phone, Json.dbl(r.body, "limit"));
        return Resp.ok(null);
    }
}
