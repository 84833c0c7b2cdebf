// Shrunk name of io.reactivex.SingleSource.
package p8;

import io.reactivex.SingleSource;

public interface v_2<T> extends SingleSource<T> {
}
