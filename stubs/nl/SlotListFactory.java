// Stand-in for a slot text-mask library (not served), another shrunk name: builds a mask from slots, as mask.SlotListFactory does.
package nl;

import mask.Slot;

public final class SlotListFactory {
    private SlotListFactory() {
    }

    public static SlotListFormatter create(Slot[] slots) {
        return new SlotListFormatter(mask.SlotListFactory.create(slots));
    }
}
