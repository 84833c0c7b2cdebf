package mvp;

/**
 * A screen's presenter bound to its view V: the host attaches the view, starts the presenter and
 * detaches the view when it goes.
 */
public interface MvpView<V> {
    void attachView(V view);

    default void detachView() {
    }

    default void start() {
    }

    /** Loads what the view shows. */
    default void loadData() {
    }
}
