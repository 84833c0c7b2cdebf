package ru.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * The digit place of a phone mask: the company's settings write it as '#', the mask parser reads
 * '_'.
 */
public final class AuthSeparators {
    public static final String OLD_SEPARATOR = "#";
    public static final String NEW_SEPARATOR = "_";

    private AuthSeparators() {
    }
}
