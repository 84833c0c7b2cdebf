package core;

import java.util.List;

import org.json.JSONObject;

/**
 * A server's answer to an upload: the errors it gave (null when none) and its JSON body (null when
 * it sent none).
 */
public class ApiResponse {
    private final List<String> errors;
    private final JSONObject json;

    public ApiResponse(List<String> errors, JSONObject json) {
        this.errors = errors;
        this.json = json;
    }

    public List<String> errors() {
        return errors;
    }

    public JSONObject json() {
        return json;
    }
}
