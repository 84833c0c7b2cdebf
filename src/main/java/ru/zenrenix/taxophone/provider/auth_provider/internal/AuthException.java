package ru.zenrenix.taxophone.provider.auth_provider.internal;

import java.io.IOException;

/**
 * The server's refusal of an account request: the account may not do it, it has an order on the
 * way, or it asked for sign-in codes too often.
 */
public class AuthException extends IOException {

    AuthException(String message) {
        super(message);
    }

    public static class NoPermission extends AuthException {
        public NoPermission(String message) {
            super(message);
        }
    }

    public static class ActiveOrder extends AuthException {
        public ActiveOrder(String message) {
            super(message);
        }
    }

    public static class TooFrequent extends AuthException {
        public TooFrequent(String message) {
            super(message);
        }
    }
}
