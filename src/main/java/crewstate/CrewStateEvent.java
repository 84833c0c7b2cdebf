package crewstate;

/**
 * Where the crew types state a listener receives came from.
 */
public class CrewStateEvent {

    public enum Reason {
        /** The list held from an earlier load, checked and kept. */
        CACHE_CHECKED,
        /** A list the server has just given. */
        NETWORK_VALID
    }
}
