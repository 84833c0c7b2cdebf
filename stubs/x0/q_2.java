// Shrunk name of com.bumptech.glide.load.engine.GlideException (final there, so this carries the real one as its cause).
package x0;

import com.bumptech.glide.load.engine.GlideException;

public final class q_2 extends Exception {
    public q_2(GlideException cause) {
        super(cause);
    }
}
