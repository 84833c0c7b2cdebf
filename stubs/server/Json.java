// Stand-in server part: JSON building and reading helpers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class Json {

    /** An object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value != null) object.add((String) keysAndValues[i], el(value));
        }
        return object;
    }

    static JsonArray arr(Object... values) {
        JsonArray array = new JsonArray();
        for (Object value : values) array.add(el(value));
        return array;
    }

    static JsonArray arr(Iterable<? extends JsonElement> values) {
        JsonArray array = new JsonArray();
        for (JsonElement value : values) array.add(value);
        return array;
    }

    private static JsonElement el(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(value.toString());
    }

    static boolean has(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull();
    }

    static String str(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsString() : "";
    }

    static long num(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsLong() : 0;
    }

    static double dbl(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsDouble() : 0;
    }

    static boolean bool(JsonObject object, String key) {
        return has(object, key) && object.get(key).getAsBoolean();
    }

    /** The "attributes" of a JSON:API body {"data": {"attributes": {...}}}. */
    static JsonObject attributes(JsonObject body) {
        JsonObject data = has(body, "data") ? body.getAsJsonObject("data") : new JsonObject();
        return has(data, "attributes") ? data.getAsJsonObject("attributes") : new JsonObject();
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }
}
