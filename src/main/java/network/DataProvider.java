package network;

import io.reactivex.subjects.BehaviorSubject;

import p8.o_2;

/**
 * Whether the device can reach the network, as the connectivity broadcasts tell it.
 */
public class DataProvider {
    private static final DataProvider instance = new DataProvider();

    private final BehaviorSubject<Boolean> networkState = BehaviorSubject.create();

    public static DataProvider getInstance() {
        return instance;
    }

    /**
     * The last known state first, then each change.
     */
    public o_2<Boolean> observeNetworkState() {
        return new o_2<>(networkState);
    }

    public void setNetworkEnabled(boolean enabled) {
        networkState.onNext(enabled);
    }
}
