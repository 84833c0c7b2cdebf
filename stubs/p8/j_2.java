// Shrunk name of io.reactivex.Maybe: each member hands on to the real Maybe.
package p8;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

public class j_2<T> extends Maybe<T> {
    private final MaybeSource<T> source;

    public j_2(MaybeSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        source.subscribe(observer);
    }

    public final j_2<T> q(Scheduler scheduler) {
        return new j_2<>(observeOn(scheduler));
    }

    public final s8.b_2 v(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return s8.b_2.of(subscribe(onSuccess, onError));
    }

    public final j_2<T> y(Scheduler scheduler) {
        return new j_2<>(subscribeOn(scheduler));
    }
}
