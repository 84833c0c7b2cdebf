/*
 * Static facade over EventTracker. Each numbered stage method forwards to the tracker's stage call
 * of the same number.
 */
package app.events;

import tracking.EventTracker;

public class EventLogger {

    public static void trackStage1() {
        EventTracker.trackStage1();
    }

    public static void trackStage2() {
        EventTracker.trackStage2();
    }

    public static void trackStage3() {
        EventTracker.trackStage3();
    }

    public static void trackStage4() {
        EventTracker.trackStage4();
    }

    public static void trackStage5() {
        EventTracker.trackStage5();
    }

    public static void trackStage6() {
        EventTracker.trackStage6();
    }

    public static void trackStage7() {
        EventTracker.trackStage7();
    }

    public static void trackStage8() {
        EventTracker.trackStage8();
    }

    public static void trackStage9() {
        EventTracker.trackStage9();
    }

    public static void trackStage10() {
        EventTracker.trackStage10();
    }

    public static void trackFinished() {
        // Unlike the stage methods, this goes through the generic trackEvent with the name
        // "finished".
        EventTracker.trackEvent("finished");
    }
}
