// Stand-in server part: the geocoders over a small address list of two cities.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import server.Server.Req;
import server.Server.Resp;

/** Address search by text near a point, the entries around a point (nearest first), time zones. */
public class Geo {
    static final class Place {
        final String city, street, house, point;
        final double lat, lon;

        Place(String city, String street, String house, String point, double lat, double lon) {
            this.city = city; this.street = street; this.house = house; this.point = point; this.lat = lat; this.lon = lon;
        }

        String kind() {
            return !point.isEmpty() ? "point" : !house.isEmpty() ? "house" : "street";
        }

        JsonObject json() {
            return Json.obj("city", city, "street", street, "house", house, "point", point, "kind", kind(), "lat", lat, "lon", lon);
        }

        String text() {
            return (city + " " + street + " " + house + " " + point).toLowerCase(Locale.ROOT);
        }
    }

    static final List<Place> PLACES = List.of(
            new Place("Moscow", "Tverskaya", "7", "", 55.7579, 37.6130),
            new Place("Moscow", "Tverskaya", "13", "", 55.7616, 37.6090),
            new Place("Moscow", "Arbat", "10", "", 55.7512, 37.5960),
            new Place("Moscow", "Leningradsky prospekt", "37", "", 55.7900, 37.5330),
            new Place("Moscow", "Tverskaya Zastava", "7", "Belorussky station", 55.7766, 37.5817),
            new Place("Moscow", "Sheremetyevo", "1", "Sheremetyevo airport", 55.9726, 37.4146),
            new Place("Yekaterinburg", "Lenina", "24", "", 56.8380, 60.6030),
            new Place("Yekaterinburg", "Malysheva", "51", "", 56.8357, 60.6148),
            new Place("Yekaterinburg", "Vainera", "9", "", 56.8370, 60.5990),
            new Place("Yekaterinburg", "Bakhchivandzhi", "1", "Koltsovo airport", 56.7431, 60.8027));

    /** The cities: name, centre, time zone. */
    static final Object[][] CITIES = {
            {1, "Moscow", 55.7558, 37.6173, "Europe/Moscow"},
            {2, "Yekaterinburg", 56.8389, 60.6057, "Asia/Yekaterinburg"},
            {3, "Chelyabinsk", 55.1644, 61.4368, "Asia/Yekaterinburg"}};

    void routes(Server s) {
        s.on("GET", "/client/addresses/search", this::legacySearch);
        s.on("POST", "/client/addresses/by_location", r -> Resp.ok(Json.obj("addresses",
                around(Json.dbl(r.body, "lat"), Json.dbl(r.body, "lon"), Json.dbl(r.body, "radius")))));
        s.on("GET", "/geo/timezone", r -> new Resp(200, timezone(r.qd("lat"), r.qd("lon"), s.now())));
        s.on("GET", "/geo/search", r -> list(search(r.q("text"), r.qd("lat"), r.qd("lon"), r.qi("limit"))));
        s.on("GET", "/yandex/geocode", r -> list(search(r.q("geocode"), lat(r.q("ll")), lon(r.q("ll")), r.qi("results"))));
        s.on("GET", "/allalin/items", r -> list(search(r.q("q"), lat(r.q("point")), lon(r.q("point")), r.qi("page_size"))));
    }

    private static double lat(String lonLat) {
        return Double.parseDouble(lonLat.split(",")[1]);
    }

    private static double lon(String lonLat) {
        return Double.parseDouble(lonLat.split(",")[0]);
    }

    private static Resp list(List<JsonElement> addresses) {
        return new Resp(200, Json.obj("addresses", Json.arr(addresses)));
    }

    /** Entries holding every word of the text, nearest to the point first. */
    static List<JsonElement> search(String text, double lat, double lon, int limit) {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            boolean all = true;
            for (String word : words) all &= place.text().contains(word);
            if (all) found.add(place);
        }
        found.sort(Comparator.comparingDouble(p -> meters(lat, lon, p.lat, p.lon)));
        List<JsonElement> result = new ArrayList<>();
        for (Place place : found.subList(0, Math.min(found.size(), limit > 0 ? limit : found.size()))) result.add(place.json());
        return result;
    }

    /** Entries within the radius (meters) of the point, nearest first. */
    static JsonElement around(double lat, double lon, double radius) {
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) if (meters(lat, lon, place.lat, place.lon) <= radius) found.add(place);
        found.sort(Comparator.comparingDouble(p -> meters(lat, lon, p.lat, p.lon)));
        List<JsonElement> result = new ArrayList<>();
        for (Place place : found) result.add(place.json());
        return Json.arr(result);
    }

    /**
     * The legacy text search: the city (with the street in it unless contains_city), street, house
     * (spaces around it ignored; with none, a number the street ends in, as "Tverskaya 13"). The point
     * is not read: the app's searcher sends its radius there.
     */
    private Resp legacySearch(Req r) {
        String city = r.q("city").toLowerCase(Locale.ROOT), street = r.q("street").toLowerCase(Locale.ROOT), house = r.q("house").trim();
        java.util.regex.Matcher typed = java.util.regex.Pattern.compile("(.+?)[\\s,]+(\\d\\S*)").matcher(street);
        if (house.isEmpty() && typed.matches()) {
            street = typed.group(1);
            house = typed.group(2);
        }
        List<JsonElement> result = new ArrayList<>();
        for (Place place : PLACES) {
            String where = Boolean.parseBoolean(r.q("contains_city")) ? place.city : place.city + " " + place.street;
            if (where.toLowerCase(Locale.ROOT).startsWith(city)
                    && place.street.toLowerCase(Locale.ROOT).startsWith(street)
                    && place.house.startsWith(house)) {
                result.add(place.json());
            }
        }
        return Resp.ok(Json.obj("addresses", Json.arr(result)));
    }

    /** The nearest city's zone: {"timezone": name, "utc_offset": minutes} at the server's time. */
    static JsonObject timezone(double lat, double lon, long now) {
        Object[] city = nearestCity(lat, lon);
        ZoneId zone = ZoneId.of((String) city[4]);
        int minutes = zone.getRules().getOffset(Instant.ofEpochMilli(now)).getTotalSeconds() / 60;
        return Json.obj("timezone", zone.getId(), "utc_offset", minutes);
    }

    static Object[] nearestCity(double lat, double lon) {
        Object[] best = CITIES[0];
        for (Object[] city : CITIES) {
            if (meters(lat, lon, (double) city[2], (double) city[3]) < meters(lat, lon, (double) best[2], (double) best[3])) best = city;
        }
        return best;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
