// Stand-in for a slot text-mask library (not served), shrunk name: its predefined masks.
package pl;

import mask.Slot;
import parsing.UnderscoreDigitSlotsParser;

public final class PredefinedSlots {
    /** A phone number with its country code: +7 (916) 123-45-67. */
    public static final Slot[] DEFAULT_SLOTS = new UnderscoreDigitSlotsParser().parseSlots("+_ (___) ___-__-__");

    private PredefinedSlots() {
    }
}
