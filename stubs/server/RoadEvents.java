// Stand-in server part: road events the client marks on the map.
package server;

import com.google.gson.JsonObject;

import server.Accounts.Client;
import server.Server.Req;
import server.Server.Resp;

/**
 * A new road event needs a type (road_event_type_id of 0 or more) and a place (lat and lon both
 * non-zero); it is answered with its id.
 */
public class RoadEvents {
    private final Server server;
    private long nextId = 7001;

    RoadEvents(Server server) {
        this.server = server;
    }

    void routes() {
        server.on("POST", "/client/road_events", server.accounts.authed(this::create));
    }

    private Resp create(Req r, Client c) {
        if (!Json.has(r.body, "road_event_type_id") || Json.num(r.body, "road_event_type_id") < 0
                || Json.dbl(r.body, "lat") == 0 || Json.dbl(r.body, "lon") == 0) {
            return Resp.fail(100, "no type or place", null);
        }
        JsonObject event = r.body.deepCopy();
        event.addProperty("id", nextId++);
        return Resp.ok(event);
    }
}
