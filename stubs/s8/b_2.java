// Shrunk name of io.reactivex.disposables.Disposable.
package s8;

import io.reactivex.disposables.Disposable;

public interface b_2 extends Disposable {
    default void e() {
        dispose();
    }

    default boolean k() {
        return isDisposed();
    }

    /** Hands a real Disposable on under this name. */
    static b_2 of(Disposable disposable) {
        return new b_2() {
            @Override
            public void dispose() {
                disposable.dispose();
            }

            @Override
            public boolean isDisposed() {
                return disposable.isDisposed();
            }
        };
    }
}
