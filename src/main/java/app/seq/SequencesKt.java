/*
 * Static entry points for sequence operations on BaseMainMenuView. iteratorToSequence and
 * constrainOnce forward to ListenerHolder, and every other method forwards to the static method of
 * the same name on MenuListener, which this class also extends. No logic lives here, so each
 * result is whatever the delegate returns.
 */
package app.seq;

import java.util.Iterator;
import java.util.List;

import callbacks.Callback1;

public final class SequencesKt extends MenuListener {
    public static <T> BaseMainMenuView<T> iteratorToSequence(Iterator<? extends T> it) {
        return ListenerHolder.iteratorToSequence(it);
    }

    public static <T> BaseMainMenuView<T> constrainOnce(BaseMainMenuView<? extends T> mainMenuView) {
        return ListenerHolder.constrainOnce(mainMenuView);
    }

    public static <T> Iterable<T> asIterable(BaseMainMenuView<? extends T> mainMenuView) {
        return MenuListener.asIterable(mainMenuView);
    }

    public static <T> BaseMainMenuView<T> skip(BaseMainMenuView<? extends T> mainMenuView, int i) {
        return MenuListener.skip(mainMenuView, i);
    }

    public static <T> BaseMainMenuView<T> filter(BaseMainMenuView<? extends T> mainMenuView, Callback1<? super T, Boolean> callback1) {
        return MenuListener.filter(mainMenuView, callback1);
    }

    public static <T> String joinToString(BaseMainMenuView<? extends T> mainMenuView, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, Callback1 callback1, int i2, Object obj) {
        // All nine arguments pass through unchanged and in the same order, including the int and
        // Object after the callback.
        return MenuListener.joinToString(mainMenuView, charSequence, charSequence2, charSequence3, i, charSequence4, callback1, i2, obj);
    }

    public static <T, R> BaseMainMenuView<R> map(BaseMainMenuView<? extends T> mainMenuView, Callback1<? super T, ? extends R> callback1) {
        return MenuListener.map(mainMenuView, callback1);
    }

    public static <T> List<T> toList(BaseMainMenuView<? extends T> mainMenuView) {
        return MenuListener.toList(mainMenuView);
    }
}
