// Shrunk name of io.reactivex.Flowable: each member hands on to the real Flowable.
package p8;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public class f_2<T> extends Flowable<T> implements fd.a_2<T> {
    private final Publisher<T> source;

    public f_2(Publisher<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        source.subscribe(s);
    }

    public static <T> f_2<T> A(Throwable error) {
        return new f_2<>(Flowable.error(error));
    }

    public static <T> f_2<T> O(Callable<? extends T> supplier) {
        return new f_2<>(Flowable.fromCallable(supplier));
    }

    public static <T> f_2<T> P(Iterable<? extends T> source) {
        return new f_2<>(Flowable.fromIterable(source));
    }

    public static <T> f_2<T> p(Callable<? extends Publisher<? extends T>> supplier) {
        return new f_2<>(Flowable.defer(supplier));
    }

    public static f_2<Long> R(long initialDelay, long period, TimeUnit unit) {
        return new f_2<>(Flowable.interval(initialDelay, period, unit));
    }

    public static f_2<Long> T(long period, TimeUnit unit) {
        return new f_2<>(Flowable.interval(period, unit));
    }

    public static <T> f_2<T> U(T item) {
        return new f_2<>(Flowable.just(item));
    }

    public final f_2<T> b0() {
        return new f_2<>(onBackpressureDrop());
    }

    public final f_2<T> C(Predicate<? super T> predicate) {
        return new f_2<>(filter(predicate));
    }

    public final <R> f_2<R> E(Function<? super T, ? extends Publisher<? extends R>> mapper) {
        return new f_2<>(flatMap(mapper));
    }

    public final <R> f_2<R> L(Function<? super T, ? extends SingleSource<? extends R>> mapper) {
        return new f_2<>(flatMapSingle(mapper));
    }

    public final s8.b_2 l0(Consumer<? super T> onNext) {
        return s8.b_2.of(subscribe(onNext));
    }

    public final s8.b_2 m0(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return s8.b_2.of(subscribe(onNext, onError));
    }

    public final f_2<T> q(long delay, TimeUnit unit) {
        return new f_2<>(delay(delay, unit));
    }

    public final f_2<T> q0(Scheduler scheduler) {
        return new f_2<>(subscribeOn(scheduler));
    }

    public final f_2<T> t0(long count) {
        return new f_2<>(take(count));
    }

    public final <R> f_2<R> V(Function<? super T, ? extends R> mapper) {
        return new f_2<>(map(mapper));
    }

    public final f_2<T> v(Consumer<? super Throwable> onError) {
        return new f_2<>(doOnError(onError));
    }

    public final f_2<T> w(Consumer<? super T> onNext) {
        return new f_2<>(doOnNext(onNext));
    }

    public final t_2<List<T>> w0() {
        return new t_2<>(toList());
    }

    public final f_2<T> X(Scheduler scheduler) {
        return new f_2<>(observeOn(scheduler));
    }
}
