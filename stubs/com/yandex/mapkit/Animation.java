// Stand-in for Yandex MapKit's Animation; the stand-in map moves at once, so only the shape is kept.
package com.yandex.mapkit;

public class Animation {
    public enum Type {
        SMOOTH,
        LINEAR
    }

    public Animation(Type type, float duration) {
    }
}
