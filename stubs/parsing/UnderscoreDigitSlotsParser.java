// Stand-in for a slot text-mask library (not served), shrunk name: each '_' of a pattern is a digit place.
package parsing;

import mask.Slot;

public class UnderscoreDigitSlotsParser {

    public Slot[] parseSlots(CharSequence pattern) {
        Slot[] slots = new Slot[pattern.length()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot(pattern.charAt(i) == '_' ? 0 : pattern.charAt(i));
        }
        return slots;
    }
}
