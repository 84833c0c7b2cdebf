package permissions;

/**
 * The user's answer to the request for the permissions the app needs.
 */
public class PermissionResult {
    public final boolean granted;

    public PermissionResult(boolean granted) {
        this.granted = granted;
    }
}
