// Shrunk name of io.reactivex.disposables.CompositeDisposable: each member hands on to a real one.
package s8;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class a_2 implements b_2 {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public boolean a(Disposable disposable) {
        return disposables.add(disposable);
    }

    public boolean d(Disposable... disposables) {
        return this.disposables.addAll(disposables);
    }

    public void f() {
        disposables.clear();
    }

    public int h() {
        return disposables.size();
    }

    @Override
    public void dispose() {
        disposables.dispose();
    }

    @Override
    public boolean isDisposed() {
        return disposables.isDisposed();
    }
}
