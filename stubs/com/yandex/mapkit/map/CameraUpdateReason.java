// Stand-in for Yandex MapKit's CameraUpdateReason.
package com.yandex.mapkit.map;

public enum CameraUpdateReason {
    GESTURES,
    APPLICATION
}
