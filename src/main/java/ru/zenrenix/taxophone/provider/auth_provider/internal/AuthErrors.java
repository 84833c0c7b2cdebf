package ru.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * The ways a sign-in can fail that the start screen tells apart, each with its own dialog.
 */
public class AuthErrors {

    /** The server refuses this client access to the company. */
    public static class NoAccessError extends Exception {
    }

    /** The server could not be reached. */
    public static class ConnectionError extends Exception {
    }

    /** The client is on the company's blacklist. */
    public static class BlacklistedError extends Exception {
    }
}
