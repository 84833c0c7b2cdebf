// Shrunk name of io.reactivex.ObservableSource.
package p8;

import io.reactivex.ObservableSource;

public interface p_2<T> extends ObservableSource<T> {
}
