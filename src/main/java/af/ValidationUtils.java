package af;

/**
 * Checks that loaded data (crew types, requirements, the company's settings) is there to show.
 */
public final class ValidationUtils {
    private ValidationUtils() {
    }

    /**
     * The data was loaded: it is not null.
     */
    public static boolean isValid(Object data) {
        return data != null;
    }
}
