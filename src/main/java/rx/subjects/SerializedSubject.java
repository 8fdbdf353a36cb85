package rx.subjects;

import rx.Subscriber;
import rx.observers.SerializedObserver;

/**
 * Wraps a Subject so that it is safe to call its various onXXX methods from different threads.
 * <p>
 * When you use an ordinary Subject as a Subscriber, you must take care not to call its Observer#onNext(Object)
 * method (or its other onXxx methods) from multiple threads, as this could lead to non-serialized calls, which
 * violates the Observer contract and creates an ambiguity in the resulting Subject.
 * <p>
 * To protect a Subject from this danger, you can convert it into a {@code SerializedSubject} with code like the
 * following:
 * 
 * <pre>
 * new SerializedSubject&lt;&gt;(myFooSubject);
 * </pre>
 * 
 * @param <T>
 *            the item value type
 * @param <R>
 *            the result type
 */
public class SerializedSubject<T, R> extends Subject<T, R> {
    /**
     * All onXxx calls pass through this single observer, which feeds the wrapped subject. Calls
     * made directly on the wrapped subject bypass it and are not serialized.
     */
    private final SerializedObserver<T> serializer;
    private final Subject<T, R> subject;

    public SerializedSubject(final Subject<T, R> subject) {
        // Subscription goes to the wrapped subject unchanged. Only the pushing of events is
        // wrapped.
        super(new OnSubscribe<R>() {

            @Override
            public void call(Subscriber<? super R> child) {
                subject.f(child);
            }

        });
        this.subject = subject;
        // One serializer is created per wrapper, so two wrappers around the same subject do not
        // serialize against each other.
        this.serializer = new SerializedObserver<T>(subject);
    }

    /**
     * Notifies the Subscriber that the Observable has finished sending push-based notifications.
     * <p>
     * The Observable will not call this method if it calls #onError.
     */
    @Override
    public void onCompleted() {
        serializer.onCompleted();
    }

    /**
     * Notifies the Subscriber that the Observable has experienced an error condition.
     * <p>
     * If the Observable calls this method, it will not thereafter call #onNext or #onCompleted.
     * 
     * @param e
     *            the exception encountered by the Observable
     */
    @Override
    public void onError(Throwable e) {
        serializer.onError(e);
    }

    /**
     * Provides the Observer with a new item to observe.
     * <p>
     * The Observable may call this method 0 or more times.
     * <p>
     * The Observable will not call this method again after it calls either #onCompleted or #onError.
     * 
     * @param t
     *            the item emitted by the Observable
     */
    @Override
    public void onNext(T t) {
        serializer.onNext(t);
    }

}
