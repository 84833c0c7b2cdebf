package permissions;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

import p8.o_2;

/**
 * Asks for the permissions the app needs as a step of a loading chain: one answer, granted only
 * when all of them are.
 */
public class PermissionRequester {
    private final u7.b_2 permissions;

    public PermissionRequester(FragmentActivity activity) {
        permissions = new u7.b_2(activity);
    }

    public o_2<PermissionResult> requestPermissions() {
        return new o_2<>(permissions
                .o(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .map(PermissionResult::new));
    }
}
