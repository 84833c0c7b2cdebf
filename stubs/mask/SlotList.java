// Stand-in for a slot text-mask library (not served), shrunk name: a mask that ends with its last slot.
package mask;

public final class SlotList {
    private final Slot[] slots;

    SlotList(Slot[] slots) {
        this.slots = slots;
    }

    /** The digits of the text put into the digit places, with the fixed characters between; extra digits are dropped. */
    public String format(CharSequence text) {
        String digits = text.toString().replaceAll("\\D", "");
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (Slot slot : slots) {
            if (next == digits.length()) break;
            out.append(slot.fixed != 0 ? slot.fixed : digits.charAt(next++));
        }
        return out.toString();
    }
}
