package style;

/**
 * How a top bar's buttons are backed: on a white plate, or bare over the content.
 */
public enum ButtonBackgroundType {
    WHITE,
    CLEAR
}
