package dragevents;

/**
 * Events of the bundle info panel dragged by the finger: the drag begins, then the panel settles
 * open (shown) or closed (hidden).
 */
public interface DragListener {
    void onBundleInfoPrepare();

    void onBundleInfoShown();

    void onBundleInfoHidden();
}
