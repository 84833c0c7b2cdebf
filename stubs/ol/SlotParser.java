// Stand-in for a slot text-mask library (not served), another shrunk name: the '_'-for-a-digit pattern parser, as parsing.UnderscoreDigitSlotsParser.
package ol;

import mask.Slot;
import parsing.UnderscoreDigitSlotsParser;

public class SlotParser {

    public Slot[] parse(CharSequence pattern) {
        return new UnderscoreDigitSlotsParser().parseSlots(pattern);
    }
}
