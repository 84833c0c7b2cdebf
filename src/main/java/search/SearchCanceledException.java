package search;

/**
 * Unchecked exception whose message is always a fixed cancellation text.
 */
public class SearchCanceledException extends RuntimeException {
    @Override
    public String getMessage() {
        return "Searching canceled by user";
    }
}
