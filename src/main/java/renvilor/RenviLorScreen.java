package renvilor;

/**
 * The two states that RenviLorView stores through setScreen and reports through getScreen.
 */
public enum RenviLorScreen {
    BUNDLES_LIST,
    BUNDLE_DETAIL
}
