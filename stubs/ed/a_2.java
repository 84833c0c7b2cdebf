// Shrunk name of an osmdroid overlay built from a Context alone (org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay); with no location set it draws nothing.
package ed;

import android.content.Context;

import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

public class a_2 extends SimpleLocationOverlay {
    public a_2(Context context) {
        super(context);
    }
}
