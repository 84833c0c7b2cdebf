package ml;

/**
 * Told when the user starts dragging a panel, lets it go far enough to close it, or lets it spring
 * back.
 */
public interface DragListener {
    void onDragStarted();

    void onDragFinished();

    void onDragCancelled();
}
