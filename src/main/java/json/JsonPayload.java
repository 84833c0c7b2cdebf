/*
 * Wraps a Gson JsonObject together with a timestamp and offers typed readers for its fields. Each
 * reader catches the listed exceptions and returns a default instead: false, 0, null, or an empty
 * list. This covers a missing key, a JSON null, the wrong element type and an unparsable number.
 * getWorkStatus uses getInt to map the "work_status" field onto the WorkStatus enum.
 */
package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import base.BasePayload;

public class JsonPayload extends BasePayload {
    private JsonObject json;
    private long timestamp;

    public JsonPayload(long timestamp, JsonObject json)
    {
        super();
        this.timestamp = timestamp;
        this.json = json;
    }

    public boolean getBoolean(String name)
    {
        boolean value = false;
        try
        {
            // Gson's get returns null for an absent key, so the chained call throws
            // NullPointerException, which is caught and leaves false. A JSON null value throws
            // UnsupportedOperationException instead, with the same result.
            value = json.get(name).getAsBoolean();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored)
        {
        }
        return value;
    }

    public double getDouble(String name)
    {
        double value = 0;
        try
        {
            // A string value such as "1.5" is parsed by Gson into 1.5, while "abc" raises
            // NumberFormatException and leaves 0.
            value = json.get(name).getAsDouble();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException ignored)
        {
        }
        return value;
    }

    public int getInt(String name)
    {
        int value = 0;
        try
        {
            value = json.get(name).getAsInt();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException ignored)
        {
        }
        return value;
    }

    public JsonObject getJsonObject()
    {
        return json;
    }

    public long getLong(String name)
    {
        long value = 0;
        try
        {
            value = json.get(name).getAsLong();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException ignored)
        {
        }
        return value;
    }

    public JsonObject getJsonObjectByKey(String key)
    {
        JsonObject object = null;
        try
        {
            // Returns null rather than an empty object when the key is missing or holds something
            // other than an object.
            object = json.get(key).getAsJsonObject();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored)
        {
        }
        return object;
    }

    public ArrayList<String> getStringList(String name)
    {
        ArrayList<String> value = new ArrayList<>();
        try
        {
            // A failure partway through keeps the strings already added. For example, ["a", {},
            // "c"] returns just ["a"], because the object element cannot be read as a string.
            for (JsonElement element: json.get(name).getAsJsonArray())
            {
                value.add(element.getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored)
        {
        }
        return value;
    }

    public ArrayList<String> getSourceList(String name)
    {
        ArrayList<String> value = new ArrayList<>();
        try {
            for (JsonElement element : json.get(name).getAsJsonArray()) {
                // Each element must be an object whose "src" member is read as a string. The first
                // element that fails stops the loop, and earlier values are kept.
                value.add(element.getAsJsonObject().get("src").getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored)
        {
        }
        return value;
    }

    public String getString(String name)
    {
        String value = null;
        try
        {
            value = json.get(name).getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored)
        {
        }
        return value;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public enum WorkStatus {
        Unknown(-1), Ok(0), TemorarilyUnavailable(1), ServiceClosed(2), ServiceClosedForNonpayment(3), ServiceAbandonedApplication(4), Count(5);

        private final int code;

        WorkStatus(int code)
        {
            this.code = code;
        }

        public static WorkStatus fromCode(int code)
        {
            for (WorkStatus workStatus : WorkStatus.values())
            {
                if (workStatus.code == code)
                    return workStatus;
            }
            // A code with no match falls back to Ok, not Unknown. For example, 7 gives Ok, while
            // -1 gives Unknown.
            return Ok;
        }
    }


    public WorkStatus getWorkStatus()
    {
        // A missing or unreadable work_status makes getInt return 0, which maps to Ok.
        return WorkStatus.fromCode(getInt("work_status"));
    }
}
