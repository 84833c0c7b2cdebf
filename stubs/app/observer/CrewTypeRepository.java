// Stands in for the shrunk name of RxJava 2's Disposable, as Observer.onSubscribe receives it.
package app.observer;

import io.reactivex.disposables.Disposable;

public interface CrewTypeRepository extends Disposable {
}
