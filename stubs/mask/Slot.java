// Stand-in for a slot text-mask library (not served), shrunk name: one place of a mask, a digit or a fixed character.
package mask;

public final class Slot {
    /** 0 for a place that takes one digit. */
    final char fixed;

    public Slot(char fixed) {
        this.fixed = fixed;
    }
}
