// Shrunk name of io.reactivex.Observable: each member hands on to the real Observable.
package p8;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;
import java.util.concurrent.TimeUnit;

public class o_2<T> extends Observable<T> implements p_2<T> {
    private final ObservableSource<T> source;

    public o_2(ObservableSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        source.subscribe(observer);
    }

    public static <T1, T2, T3, R> o_2<R> g0(ObservableSource<? extends T1> source1, ObservableSource<? extends T2> source2,
            ObservableSource<? extends T3> source3, Function3<? super T1, ? super T2, ? super T3, ? extends R> combiner) {
        return new o_2<>(Observable.combineLatest(source1, source2, source3, combiner));
    }

    public static <T> o_2<T> O(T item) {
        return new o_2<>(Observable.just(item));
    }

    public static <T> o_2<T> x() {
        return new o_2<>(Observable.empty());
    }

    public static <T> o_2<T> y(Throwable error) {
        return new o_2<>(Observable.error(error));
    }

    public final o_2<T> A(Predicate<? super T> predicate) {
        return new o_2<>(filter(predicate));
    }

    public final o_2<T> a0(Scheduler scheduler) {
        return new o_2<>(subscribeOn(scheduler));
    }

    public final <R> o_2<R> B(Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        return new o_2<>(flatMap(mapper));
    }

    public final <R> o_2<R> I(Function<? super T, ? extends SingleSource<? extends R>> mapper) {
        return new o_2<>(flatMapSingle(mapper));
    }

    public final b_2 N() {
        return new b_2(ignoreElements());
    }

    public final o_2<T> n(long timeout, TimeUnit unit) {
        return new o_2<>(debounce(timeout, unit));
    }

    public final j_2<T> P() {
        return new j_2<>(lastElement());
    }

    public final o_2<T> S(Scheduler scheduler) {
        return new o_2<>(observeOn(scheduler));
    }

    public final o_2<T> t() {
        return new o_2<>(distinctUntilChanged());
    }

    public final o_2<T> U(Function<? super Throwable, ? extends T> valueSupplier) {
        return new o_2<>(onErrorReturn(valueSupplier));
    }

    public final s8.b_2 V() {
        return s8.b_2.of(subscribe());
    }

    public final o_2<T> w(Consumer<? super T> onNext) {
        return new o_2<>(doOnNext(onNext));
    }

    public final s8.b_2 X(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return s8.b_2.of(subscribe(onNext, onError));
    }
}
