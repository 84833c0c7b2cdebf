/*
 * Callback contract for items, errors, completion and a subscription-time repository.
 */
package app.observer;

public interface Observer<T> {

    void onError(Throwable e);

    void onNext(T t);

    void onSubscribe(CrewTypeRepository repository);

    void onComplete();

}
