// Shrunk name of io.reactivex.functions.Function.
package v8;

import io.reactivex.functions.Function;

public interface f_2<T, R> extends Function<T, R> {
}
