// Shrunk name of androidx.core.view.ViewCompat.
package androidx.core.view;

import android.view.View;

public final class a0_2 {
    private a0_2() {
    }

    public static boolean V(View view) {
        return ViewCompat.isLaidOut(view);
    }
}
