package il;

/**
 * How the order screen's panel is drawn: the crew list expanded, one crew to choose, collapsed to a
 * message, or the order's status with its crew.
 */
public enum ContainerState {
    EXPANDED,
    SELECTION,
    COLLAPSED,
    STATUS
}
