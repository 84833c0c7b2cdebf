/*
 * A thin static front over Analytics: trackEvent logs any name, and trackStage1 to trackStage10
 * each pass their number to trackStage, which builds the event name, so trackStage3 logs
 * order_stage_3.
 */
package tracking;

import analytics.Analytics;

/**
 * The order funnel's stages as analytics events: stage N is "order_stage_N".
 */
public final class EventTracker {
    /**
     * Private, so the class is used only through its static methods.
     */
    private EventTracker() {
    }

    public static void trackEvent(String name) {
        Analytics.getInstance().logEvent(name);
    }

    private static void trackStage(int stage) {
        trackEvent("order_stage_" + stage);
    }

    public static void trackStage1() { trackStage(1); }
    public static void trackStage2() { trackStage(2); }
    public static void trackStage3() { trackStage(3); }
    public static void trackStage4() { trackStage(4); }
    public static void trackStage5() { trackStage(5); }
    public static void trackStage6() { trackStage(6); }
    public static void trackStage7() { trackStage(7); }
    public static void trackStage8() { trackStage(8); }
    public static void trackStage9() { trackStage(9); }
    public static void trackStage10() { trackStage(10); }
}
