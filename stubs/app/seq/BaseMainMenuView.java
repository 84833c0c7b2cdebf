// Stands in for the shrunk name of Kotlin's kotlin.sequences.Sequence.
package app.seq;

import kotlin.sequences.Sequence;

public interface BaseMainMenuView<T> extends Sequence<T> {
}
