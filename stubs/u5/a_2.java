// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks under its shrunk name: there is no link service, so no intent resolves to link data.
package u5;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** getInstance */
    public static a_2 b() {
        return INSTANCE;
    }

    /** getDynamicLink: succeeds with no link data, as for an intent that holds no dynamic link */
    public Task<b_2> a(Intent intent) {
        return Tasks.forResult(null);
    }
}
