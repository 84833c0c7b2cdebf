// Stand-in for a slot text-mask library (not served), another shrunk name: a mask holding a value, shown formatted by toString.
package nl;

import mask.SlotList;

public final class SlotListFormatter {
    private final SlotList slots;
    private String value = "";

    SlotListFormatter(SlotList slots) {
        this.slots = slots;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return slots.format(value);
    }
}
