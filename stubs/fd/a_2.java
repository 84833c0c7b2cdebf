// Shrunk name of org.reactivestreams.Publisher.
package fd;

import org.reactivestreams.Publisher;

public interface a_2<T> extends Publisher<T> {
}
