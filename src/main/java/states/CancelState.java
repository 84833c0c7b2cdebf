package states;

/**
 * Where the cancel-reasons panel's order stands in being cancelled; the panel only keeps it for
 * its host.
 */
public enum CancelState {
}
