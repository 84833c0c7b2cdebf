// Shrunk name of osmdroid's ZoomEvent (org.osmdroid.events).
package uc;

import org.osmdroid.events.ZoomEvent;

public class b_2 extends ZoomEvent {
    b_2(ZoomEvent event) {
        super(event.getSource(), event.getZoomLevel());
    }
}
