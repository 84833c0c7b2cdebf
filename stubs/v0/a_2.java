// Shrunk name of com.bumptech.glide.load.DataSource (an enum there, so this carries the real value).
package v0;

import com.bumptech.glide.load.DataSource;

public final class a_2 {
    private final DataSource dataSource;

    public a_2(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
