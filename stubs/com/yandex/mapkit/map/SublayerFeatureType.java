// Stand-in for Yandex MapKit's SublayerFeatureType.
package com.yandex.mapkit.map;

public enum SublayerFeatureType {
    GROUND
}
