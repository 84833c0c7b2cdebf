package cardinput;

/**
 * The card's expiry picker, which shows the month and the year.
 */
public final class DisplayingType {

    private DisplayingType() {
    }

    /** Hears the picked expiry, e.g. "07/29". */
    public interface Listener {
        void onUpdate(String date);
    }
}
