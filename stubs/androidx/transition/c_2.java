// Shrunk name of androidx.transition.AutoTransition.
package androidx.transition;

public class c_2 extends AutoTransition {
    public Transition V(long duration) {
        return setDuration(duration);
    }
}
