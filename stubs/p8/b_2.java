// Shrunk name of io.reactivex.Completable: each member hands on to the real Completable.
package p8;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Scheduler;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import java.util.concurrent.TimeUnit;

public class b_2 extends Completable implements d_2 {
    private final CompletableSource source;

    public b_2(CompletableSource source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        source.subscribe(observer);
    }

    public static b_2 E(long delay, TimeUnit unit) {
        return new b_2(Completable.timer(delay, unit));
    }

    public static b_2 h() {
        return new b_2(Completable.complete());
    }

    public static b_2 p(Throwable error) {
        return new b_2(Completable.error(error));
    }

    public static b_2 q(Action action) {
        return new b_2(Completable.fromAction(action));
    }

    public static b_2 t(CompletableSource... sources) {
        return new b_2(Completable.mergeArray(sources));
    }

    public final s8.b_2 B(Action onComplete, Consumer<? super Throwable> onError) {
        return s8.b_2.of(subscribe(onComplete, onError));
    }

    public final b_2 D(Scheduler scheduler) {
        return new b_2(subscribeOn(scheduler));
    }

    public final b_2 e(CompletableSource next) {
        return new b_2(andThen(next));
    }

    public final <T> t_2<T> g(SingleSource<T> next) {
        return new t_2<>(andThen(next));
    }

    public final b_2 m(Action onComplete) {
        return new b_2(doOnComplete(onComplete));
    }

    public final b_2 n(Consumer<? super Throwable> onError) {
        return new b_2(doOnError(onError));
    }

    public final b_2 u(Scheduler scheduler) {
        return new b_2(observeOn(scheduler));
    }
}
