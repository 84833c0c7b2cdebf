// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData under its shrunk name.
package u5;

import android.net.Uri;

public class b_2 {
    private final Uri link;

    b_2(Uri link) {
        this.link = link;
    }

    /** getLink */
    public Uri a() {
        return link;
    }
}
