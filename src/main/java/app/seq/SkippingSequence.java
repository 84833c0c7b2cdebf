/*
 * A BaseMainMenuView that can produce a further sequence through drop, which takes an int.
 */
package app.seq;

public interface SkippingSequence<T> extends BaseMainMenuView<T> {
    BaseMainMenuView<T> drop(int i);
}
