package rx.subjects;

import rx.Observable;
import rx.Observer;

/**
 * Represents an object that is both an Observable and an Observer.
 *
 * @param <T>
 *            the type of items observed by the Subject
 * @param <R>
 *            the type of items emitted by the Subject
 */
public abstract class Subject<T, R> extends Observable<R> implements Observer<T> {
    /**
     * The given OnSubscribe runs for every subscriber of this Subject.
     */
    protected Subject(OnSubscribe<R> f) {
        super(f);
    }

}
