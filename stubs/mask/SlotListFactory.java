// Stand-in for a slot text-mask library (not served), shrunk name: builds a mask from slots.
package mask;

public final class SlotListFactory {
    private SlotListFactory() {
    }

    public static SlotList create(Slot[] slots) {
        return new SlotList(slots);
    }
}
