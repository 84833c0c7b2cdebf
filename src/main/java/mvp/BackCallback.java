package mvp;

/**
 * What a top bar's back button does.
 */
public interface BackCallback {
    void call();
}
