// Another shrunk name of io.reactivex.disposables.CompositeDisposable: a_2 with the real add.
package s8;

import io.reactivex.disposables.Disposable;

public class CompositeDisposable extends a_2 {

    public boolean add(Disposable disposable) {
        return a(disposable);
    }

    public void clear() {
        f();
    }
}
