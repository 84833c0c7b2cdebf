package il;

/**
 * How the main screen's footer works now: the fast one-step order, the full order's middle or last
 * screen, the special transport order, or not known yet (no company settings).
 */
public enum AppMode {
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_FAST_MODE,
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_SPECIAL_TRANSPORT_MODE
}
