package listeners;

/**
 * Events of a panel dragged by the finger: the drag starts, then the panel settles open or closed.
 */
public interface DragListener {
    void onDragStarted();

    void onExpanded();

    void onCollapsed();
}
