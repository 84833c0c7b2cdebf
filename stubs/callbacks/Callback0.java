// Stands in for the shrunk name of Kotlin's Function0; calls go to its invoke.
package callbacks;

import kotlin.jvm.functions.Function0;

public interface Callback0<R> extends Function0<R> {
}
