// Stand-in for RxPermissions under its shrunk name: p = requestEach, o = request; hands on to the RxPermissions stand-in.
package u7;

import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import p8.o_2;

public class b_2 {
    private final RxPermissions permissions;

    public b_2(FragmentActivity activity) {
        permissions = new RxPermissions(activity);
    }

    /** requestEach */
    public o_2<a_2> p(String... names) {
        return new o_2<>(permissions.requestEach(names).map(a_2::new));
    }

    /** request */
    public o_2<Boolean> o(String... names) {
        return new o_2<>(permissions.request(names));
    }
}
