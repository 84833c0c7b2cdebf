// Shrunk name of osmdroid's MapListener (org.osmdroid.events): a = onScroll, b = onZoom.
package uc;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

public interface a_2 extends MapListener {
    boolean a(c_2 event);

    boolean b(b_2 event);

    @Override
    default boolean onScroll(ScrollEvent event) {
        return a(new c_2(event));
    }

    @Override
    default boolean onZoom(ZoomEvent event) {
        return b(new b_2(event));
    }
}
