// Shrunk name of osmdroid's ScrollEvent (org.osmdroid.events).
package uc;

import org.osmdroid.events.ScrollEvent;

public class c_2 extends ScrollEvent {
    c_2(ScrollEvent event) {
        super(event.getSource(), event.getX(), event.getY());
    }
}
