// Stand-in for Yandex MapKit's GestureFocusPointMode.
package com.yandex.mapkit.map;

public enum GestureFocusPointMode {
    AFFECTS_ALL_GESTURES
}
