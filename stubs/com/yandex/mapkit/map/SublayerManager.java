// Stand-in for Yandex MapKit's SublayerManager: keeps the names of the sublayers appended.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class SublayerManager {
    private final List<String> sublayers = new ArrayList<>();

    public void appendSublayer(String layerId, SublayerFeatureType featureType) {
        sublayers.add(layerId);
    }
}
