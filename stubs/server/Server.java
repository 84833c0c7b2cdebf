// Stand-in for the app's servers (order server, registration, geocoders, card payment gate, push service) on loopback.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * One HTTP server for all the app's servers, each under its own path prefix (the addresses in
 * strings_api.xml). State lives in memory; the order clock runs from the server's own time, which
 * tests may move on. start() publishes the port in the system property "taxophone.port", which the
 * app's clients read.
 */
public class Server {
    static final Logger LOG = Logger.getLogger("server");
    static final Gson GSON = new Gson();

    public final Accounts accounts = new Accounts(this);
    public final Geo geo = new Geo();
    public final Orders orders = new Orders(this);
    public final Gate gate = new Gate(this);
    public final SpecialTransport special = new SpecialTransport(this);
    public final RoadEvents roadEvents = new RoadEvents(this);

    private final Map<String, Function<Req, Resp>> routes = new HashMap<>();
    private HttpServer http;
    private long clockOffset;

    /** Starts on the port (0: any free one) and points the app's clients at it. */
    public static Server start(int port) throws IOException {
        Server server = new Server();
        server.accounts.routes();
        server.geo.routes(server);
        server.orders.routes();
        server.gate.routes();
        server.special.routes();
        server.roadEvents.routes();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        System.setProperty("taxophone.port", String.valueOf(server.port()));
        LOG.info("listening on " + server.port());
        return server;
    }

    /** The start command: java server.Server [port] (8080 by default) [step seconds]. */
    public static void main(String[] args) throws IOException {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) server.orders.setStep(Long.parseLong(args[1]) * 1000);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("taxophone.port");
    }

    /** The server's clock, in milliseconds. */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the server's clock on. */
    public synchronized void advance(long millis) {
        clockOffset += millis;
    }

    void on(String method, String path, Function<Req, Resp> handler) {
        routes.put(method + " " + path, handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = new Req(exchange);
            Function<Req, Resp> handler = routes.get(req.method + " " + req.route);
            synchronized (this) {
                resp = handler == null ? new Resp(404, error("no such endpoint")) : handler.apply(req);
            }
            LOG.info(req.method + " " + exchange.getRequestURI() + " -> " + resp.status);
        } catch (RuntimeException e) {
            LOG.warning(e.toString());
            resp = new Resp(400, error(e.toString()));
        }
        byte[] bytes = resp.raw != null ? resp.raw : resp.body == null ? null : GSON.toJson(resp.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", resp.type != null ? resp.type : resp.raw != null ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(resp.status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static JsonObject error(String text) {
        return Json.obj("errors", Json.arr(Json.obj("detail", text)));
    }

    /** A request: the route is the path with the ids in it replaced by "{id}". */
    static class Req {
        final String method;
        final String route;
        final String id;
        final Map<String, String> query = new HashMap<>();
        final String token;
        final JsonObject body;
        /** A web form's fields (application/x-www-form-urlencoded). */
        final Map<String, String> form = new HashMap<>();

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String found = null;
            StringBuilder route = new StringBuilder();
            for (String part : path.substring(1).split("/")) {
                boolean isId = part.matches(".*\\d.*") && route.length() > 0;
                if (isId) found = part;
                route.append('/').append(isId ? "{id}" : part);
            }
            this.route = route.toString();
            this.id = found;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            token = exchange.getRequestHeaders().getFirst("Token");
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                boolean isForm = "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (isForm) {
                    for (String pair : text.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                JsonElement json = text.isEmpty() || isForm ? null : JsonParser.parseString(text);
                body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            }
        }

        String q(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        double qd(String name) {
            return Double.parseDouble(query.get(name));
        }

        int qi(String name) {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : 0;
        }

        long orderId() {
            return query.containsKey("order_id") ? Long.parseLong(q("order_id")) : Json.num(body, "order_id");
        }
    }

    static class Resp {
        final int status;
        final JsonElement body;
        byte[] raw;
        String type;

        Resp(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        /** The order server's answer: {"code": 0, "descr": "OK", "data": data}. */
        static Resp ok(JsonElement data) {
            return new Resp(200, Json.obj("code", 0, "descr", "OK", "data", data == null ? new JsonObject() : data));
        }

        /** The order server's refusal, with its code; the data may tell more. */
        static Resp fail(int code, String descr, JsonObject data) {
            return new Resp(200, Json.obj("code", code, "descr", descr, "data", data == null ? new JsonObject() : data));
        }
    }
}
