package ni;

/**
 * The time zone of an order's departure: its name and its offset from UTC in minutes, as the
 * geocoder reports them. Zones are equal when their offsets are (the same wall time).
 */
public class PriceInfo implements Comparable<PriceInfo> {
    public static final PriceInfo DEFAULT = new PriceInfo("", 0);

    private final String name;
    private final int offsetMinutes;

    public PriceInfo(String name, int offsetMinutes) {
        this.name = name != null ? name : "";
        this.offsetMinutes = offsetMinutes;
    }

    public PriceInfo(int offsetMinutes) {
        this("", offsetMinutes);
    }

    public String getName() {
        return name;
    }

    public int getOffsetMinutes() {
        return offsetMinutes;
    }

    /**
     * By offset, west to east.
     */
    @Override
    public int compareTo(PriceInfo other) {
        return Integer.compare(offsetMinutes, other.offsetMinutes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PriceInfo)) return false;
        PriceInfo that = (PriceInfo) o;
        return offsetMinutes == that.offsetMinutes;
    }

    @Override
    public int hashCode() {
        return offsetMinutes;
    }
}
