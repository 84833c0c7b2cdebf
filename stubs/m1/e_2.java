// Shrunk name of com.bumptech.glide.request.RequestListener: the real callbacks hand on to a and b.
package m1;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import n1.h_2;
import v0.a_2;
import x0.q_2;

public interface e_2<R> extends RequestListener<R> {
    boolean a(q_2 e, Object model, h_2<R> target, boolean isFirstResource);

    boolean b(R resource, Object model, h_2<R> target, a_2 dataSource, boolean isFirstResource);

    @Override
    default boolean onLoadFailed(GlideException e, Object model, Target<R> target, boolean isFirstResource) {
        return a(e == null ? null : new q_2(e), model, shrunk(target), isFirstResource);
    }

    @Override
    default boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource,
            boolean isFirstResource) {
        return b(resource, model, shrunk(target), dataSource == null ? null : new a_2(dataSource), isFirstResource);
    }

    /** The real target under its shrunk name: every call goes on to it. */
    @SuppressWarnings("unchecked")
    private static <R> h_2<R> shrunk(Target<R> target) {
        if (target == null || target instanceof h_2) {
            return (h_2<R>) target;
        }
        // Wraps a plain Target in a new proxy per call, so the h_2 passed on is never the target
        // itself, nor the previous call's object.
        return (h_2<R>) Proxy.newProxyInstance(h_2.class.getClassLoader(), new Class<?>[] {h_2.class},
                (proxy, method, args) -> {
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
