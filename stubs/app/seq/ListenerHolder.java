// Stands in for a shrunk part of Kotlin's kotlin.sequences.SequencesKt; hands on to it.
package app.seq;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public class ListenerHolder {
    ListenerHolder() {
    }

    public static <T> BaseMainMenuView<T> iteratorToSequence(Iterator<? extends T> it) {
        return adapt(kotlin.sequences.SequencesKt.asSequence(it));
    }

    public static <T> BaseMainMenuView<T> constrainOnce(BaseMainMenuView<? extends T> sequence) {
        return adapt(kotlin.sequences.SequencesKt.constrainOnce(sequence));
    }

    @SuppressWarnings("unchecked")
    static <T> BaseMainMenuView<T> adapt(Sequence<? extends T> sequence) {
        return () -> (Iterator<T>) sequence.iterator();
    }
}
