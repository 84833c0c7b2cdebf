package location;

import vtm.VtmGroupProvider;

/**
 * Whether the start sequence knows the user's city. Detection counts only once the first
 * location attempt (a fix, its timeout or no GPS) has finished.
 */
public class CityDetector {
    private static final CityDetector instance = new CityDetector();

    private boolean initialLoadFinished;

    public static CityDetector getInstance() {
        return instance;
    }

    public void setInitialLoadFinished(boolean finished) {
        initialLoadFinished = finished;
    }

    /**
     * A city zone is current, chosen by the user or found for the location.
     */
    public boolean isCitySelected() {
        return VtmGroupProvider.getInstance().getCurrentZone() != null;
    }

    public boolean isCityDetected() {
        return initialLoadFinished && isCitySelected();
    }

    /**
     * The next start detects the city again.
     */
    public void resetDetection() {
        initialLoadFinished = false;
    }
}
