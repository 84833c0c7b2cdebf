package base;

/**
 * The common type of the payloads the server's settings come in.
 */
public class BasePayload {
}
