// Shrunk name of io.reactivex.CompletableSource.
package p8;

import io.reactivex.CompletableSource;

public interface d_2 extends CompletableSource {
}
