// Stand-in for RxPermissions under its shrunk name: p = requestEach, o = request; hands on to the RxPermissions stand-in.
package u7;

import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

public class b_2 {
    private final RxPermissions permissions;

    public b_2(FragmentActivity activity) {
        permissions = new RxPermissions(activity);
    }

    /** requestEach */
    public Observable<a_2> p(String... names) {
        return permissions.requestEach(names).map(a_2::new);
    }

    /** request */
    public Observable<Boolean> o(String... names) {
        return permissions.request(names);
    }
}
