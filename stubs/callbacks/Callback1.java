// Stands in for the shrunk name of Kotlin's Function1; calls go to its invoke.
package callbacks;

import kotlin.jvm.functions.Function1;

public interface Callback1<P, R> extends Function1<P, R> {
}
