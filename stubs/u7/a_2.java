// Stand-in for RxPermissions' Permission under its shrunk name: a = name, b = granted, c = shouldShowRequestPermissionRationale.
package u7;

import com.tbruyelle.rxpermissions2.Permission;

public class a_2 {
    public final String a;
    public final boolean b;
    public final boolean c;

    a_2(Permission permission) {
        a = permission.name;
        b = permission.granted;
        c = permission.shouldShowRequestPermissionRationale;
    }
}
