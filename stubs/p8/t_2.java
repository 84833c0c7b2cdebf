// Shrunk name of io.reactivex.Single: each member hands on to the real Single.
package p8;

import io.reactivex.CompletableSource;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import java.util.concurrent.Callable;

public class t_2<T> extends Single<T> implements v_2<T> {
    private final SingleSource<T> source;

    public t_2(SingleSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(observer);
    }

    public static <T> t_2<T> o(Callable<? extends T> supplier) {
        return new t_2<>(Single.fromCallable(supplier));
    }

    public static <T> t_2<T> q(T item) {
        return new t_2<>(Single.just(item));
    }

    public final s8.b_2 A(Consumer<? super T> onSuccess) {
        return s8.b_2.of(subscribe(onSuccess));
    }

    public final s8.b_2 B(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return s8.b_2.of(subscribe(onSuccess, onError));
    }

    public final t_2<T> D(Scheduler scheduler) {
        return new t_2<>(subscribeOn(scheduler));
    }

    public final f_2<T> E() {
        return new f_2<>(toFlowable());
    }

    public final j_2<T> F() {
        return new j_2<>(toMaybe());
    }

    public final o_2<T> G() {
        return new o_2<>(toObservable());
    }

    public final t_2<T> h(Consumer<? super T> onSuccess) {
        return new t_2<>(doOnSuccess(onSuccess));
    }

    public final <R> t_2<R> l(Function<? super T, ? extends SingleSource<? extends R>> mapper) {
        return new t_2<>(flatMap(mapper));
    }

    public final b_2 m(Function<? super T, ? extends CompletableSource> mapper) {
        return new b_2(flatMapCompletable(mapper));
    }

    public final <R> o_2<R> n(Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        return new o_2<>(flatMapObservable(mapper));
    }

    public final b_2 p() {
        return new b_2(ignoreElement());
    }

    public final <R> t_2<R> r(Function<? super T, ? extends R> mapper) {
        return new t_2<>(map(mapper));
    }

    public final t_2<T> u(Scheduler scheduler) {
        return new t_2<>(observeOn(scheduler));
    }

    public final t_2<T> x(Function<Throwable, ? extends T> resumeFunction) {
        return new t_2<>(onErrorReturn(resumeFunction));
    }
}
