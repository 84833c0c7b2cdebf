package errors;

/**
 * The chosen company has no server id, so there is no server to load its data from.
 */
public class ServerAddressMissingException extends Exception {
}
