// Shrunk name of com.bumptech.glide.request.target.Target.
package n1;

import com.bumptech.glide.request.target.Target;

public interface h_2<R> extends Target<R> {
}
