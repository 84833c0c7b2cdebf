// Shrunk name of io.reactivex.processors.BehaviorProcessor: each member hands on to a real one.
package n9;

import io.reactivex.processors.BehaviorProcessor;
import p8.f_2;

public class c_2<T> extends f_2<T> {
    private final BehaviorProcessor<T> processor;

    private c_2(BehaviorProcessor<T> processor) {
        super(processor);
        this.processor = processor;
    }

    public static <T> c_2<T> z0() {
        return new c_2<>(BehaviorProcessor.create());
    }

    public void c(T value) {
        processor.onNext(value);
    }
}
