// Stand-in for a slot text-mask library (not served), shrunk name: told of each change and of the formatted text.
package mask;

import watcher.PhoneMask;

public interface SlotListener {
    /** True keeps the change as typed, unformatted. */
    boolean acceptChange(String oldValue, String newValue);

    void onTextFormatted(PhoneMask formatter, String newFormattedText);
}
