// Stands in for a shrunk part of Kotlin's kotlin.sequences.SequencesKt; hands on to it.
package app.seq;

import java.util.List;

import callbacks.Callback1;
import kotlin.sequences.SequencesKt;

public class MenuListener {
    MenuListener() {
    }

    public static <T> Iterable<T> asIterable(BaseMainMenuView<? extends T> sequence) {
        return SequencesKt.asIterable(sequence);
    }

    public static <T> BaseMainMenuView<T> skip(BaseMainMenuView<? extends T> sequence, int n) {
        return ListenerHolder.adapt(SequencesKt.drop(sequence, n));
    }

    public static <T> BaseMainMenuView<T> filter(BaseMainMenuView<? extends T> sequence, Callback1<? super T, Boolean> predicate) {
        return ListenerHolder.adapt(SequencesKt.filter(sequence, predicate));
    }

    public static <T, R> BaseMainMenuView<R> map(BaseMainMenuView<? extends T> sequence, Callback1<? super T, ? extends R> transform) {
        return ListenerHolder.adapt(SequencesKt.map(sequence, transform));
    }

    public static <T> List<T> toList(BaseMainMenuView<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }

    /**
     * Kotlin's joinToString with its defaults: each bit set in mask (1 separator, 2 prefix,
     * 4 postfix, 8 limit, 16 truncated, 32 transform) takes that argument's default instead.
     */
    public static <T> String joinToString(BaseMainMenuView<? extends T> sequence, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Callback1 transform, int mask, Object unused) {
        return SequencesKt.joinToString(sequence,
                (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix,
                (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }
}
