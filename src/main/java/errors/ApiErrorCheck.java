package errors;

import java.io.IOException;

/**
 * The server did not accept the client's token (answer code 100): the client has to sign in
 * again.
 */
public class ApiErrorCheck extends IOException {
    public static final int CODE_UNAUTHORIZED = 100;

    public static boolean isApiError(int code) {
        return code == CODE_UNAUTHORIZED;
    }
}
