// Shrunk name of io.reactivex.subjects.BehaviorSubject: each member hands on to a real one.
package p9;

import io.reactivex.subjects.BehaviorSubject;
import p8.o_2;

public class a_2<T> extends o_2<T> {
    private final BehaviorSubject<T> subject;

    private a_2(BehaviorSubject<T> subject) {
        super(subject);
        this.subject = subject;
    }

    public static <T> a_2<T> j0() {
        return new a_2<>(BehaviorSubject.create());
    }

    public void c(T value) {
        subject.onNext(value);
    }

    public void onComplete() {
        subject.onComplete();
    }
}
