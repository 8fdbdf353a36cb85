/*
 * Publishes each onNext to every subscriber present at that moment, tracking requested items for
 * each child. PublishState keeps a copy-on-write array of PublishSubscriber in an AtomicReference,
 * and add and remove swap in new arrays by compare-and-set. onCompleted and onError swap in the
 * TERMINATED sentinel, so call() hands later subscribers the terminal event at once. Each
 * PublishSubscriber's own long value is its total requested count, with Long.MIN_VALUE meaning
 * unsubscribed. When an item arrives and emitted already equals that count, the child is
 * unsubscribed and gets MissingBackpressureException. PublishSubject forwards its Observer calls
 * to the state.
 */
package rx.subjects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Observer;
import rx.Producer;
import rx.Subscriber;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.exceptions.MissingBackpressureException;
import rx.internal.operators.BackpressureUtils;

/**
 * Subject that, once an {@link Observer} has subscribed, emits all subsequently observed items to the subscriber.
 * <p>
 * A subscriber that has not requested enough items is unsubscribed and receives a
 * {@link MissingBackpressureException}.
 * <p>
 * Subscribers arriving after termination through {@link #onError} or {@link #onCompleted} receive the
 * terminal event right away.
 *
 * @param <T>
 *            the value type
 */
public final class PublishSubject<T> extends Subject<T, T>
{

	/**
	 * The inherited long value is the running total of requests, or Long.MIN_VALUE once
	 * unsubscribed.
	 */
	static final class PublishSubscriber<T> extends AtomicLong implements Producer, Subscription, Observer<T>
	{
		private static final long serialVersionUID = 6451806817170721536L;
		final Subscriber<? super T> child;
		final PublishState<T> parent;
		/**
		 * Only onNext changes this; it counts items delivered and is compared with the requested
		 * total.
		 */
		long emitted;

		public PublishSubscriber(PublishState<T> parent, Subscriber<? super T> child)
		{
			this.parent = parent;
			this.child = child;
		}

		@Override
		public boolean isUnsubscribed()
		{
			return get() == Long.MIN_VALUE;
		}

		@Override
		public void onCompleted()
		{
			if (get() != Long.MIN_VALUE)
			{
				child.onCompleted();
			}
		}

		@Override
		public void unsubscribe()
		{
			// getAndSet lets only the first of repeated or concurrent calls remove this subscriber
			// from the parent array.
			if (getAndSet(Long.MIN_VALUE) != Long.MIN_VALUE)
			{
				parent.remove(this);
			}
		}

		@Override
		public void onNext(T t)
		{
			long r = get();
			if (r != Long.MIN_VALUE)
			{
				// With 2 requested and 2 emitted, a third item reaches the else branch and ends
				// the child with an error.
				if (r != emitted)
				{
					emitted++;
					child.onNext(t);
				}
				else
				{
					// Unsubscribing first drops the child from the parent array so it gets no
					// further items after the error.
					unsubscribe();
					child.onError(new MissingBackpressureException("PublishSubject: could not emit value due to lack of requests"));
				}
			}
		}

		@Override
		public void onError(Throwable e)
		{
			if (get() != Long.MIN_VALUE)
			{
				child.onError(e);
			}
		}

		@Override
		public void request(long n)
		{
			if (BackpressureUtils.validate(n))
			{
				// Retries until the compare-and-set wins, and gives up if the subscriber is
				// unsubscribed so Long.MIN_VALUE is never overwritten.
				for (;;)
				{
					long r = get();
					if (r == Long.MIN_VALUE)
					{
						break;
					}
					if (compareAndSet(r, BackpressureUtils.a(r, n)))
					{
						break;
					}
				}
			}
		}

	}

	static final class PublishState<T> extends AtomicReference<PublishSubscriber<T>[]> implements Observable.OnSubscribe<T>, Observer<T>
	{
		private static final long serialVersionUID = -7568940796666027140L;

		static final PublishSubscriber[] EMPTY = new PublishSubscriber[0];
		/**
		 * Both sentinels are empty, and only identity comparison tells terminated apart from
		 * having no subscribers.
		 */
		static final PublishSubscriber[] TERMINATED = new PublishSubscriber[0];

		/**
		 * Set before the TERMINATED swap, so a subscriber that call() finds terminated can read
		 * the error.
		 */
		Throwable terminalError;

		public PublishState()
		{
			lazySet(EMPTY);
		}

		/**
		 * Builds a copy one slot longer with the new subscriber last and returns false once
		 * terminated.
		 */
		boolean add(PublishSubscriber<T> bs)
		{
			for (;;)
			{
				PublishSubscriber<T>[] a = get();
				if (a == TERMINATED)
				{
					return false;
				}
				int n = a.length;

				@SuppressWarnings("unchecked")
				PublishSubscriber<T>[] b = new PublishSubscriber[n + 1];
				System.arraycopy(a, 0, b, 0, n);
				b[n] = bs;

				if (compareAndSet(a, b))
				{
					return true;
				}
			}
		}

		@SuppressWarnings("unchecked")
		void remove(PublishSubscriber<T> bs)
		{
			for (;;)
			{
				PublishSubscriber<T>[] a = get();
				if (a == TERMINATED || a == EMPTY)
				{
					return;
				}
				int n = a.length;
				int j = -1;
				for (int i = 0; i < n; i++)
				{
					if (a[i] == bs)
					{
						j = i;
						break;
					}
				}
				if (j < 0)
				{
					return;
				}
				PublishSubscriber<T>[] b;
				if (n == 1)
				{
					b = EMPTY;
				}
				else
				{
					b = new PublishSubscriber[n - 1];
					System.arraycopy(a, 0, b, 0, j);
					// Copies around index j; with n = 4 and j = 1, b gets a[0], then a[2] and a[3]
					// at b[1] and b[2].
					System.arraycopy(a, j + 1, b, j, n - j - 1);
				}
				if (compareAndSet(a, b))
				{
					return;
				}
			}
		}

		@Override
		public void call(Subscriber<? super T> t)
		{
			PublishSubscriber<T> bs = new PublishSubscriber<T>(this, t);
			t.d(bs);
			t.g(bs);
			// The child can unsubscribe before add runs, and its remove then finds nothing, so the
			// check after add removes it again.
			if (add(bs))
			{
				if (bs.isUnsubscribed())
				{
					remove(bs);
				}
			}
			else
			{
				Throwable e = terminalError;
				if (e != null)
				{
					t.onError(e);
				}
				else
				{
					t.onCompleted();
				}
			}
		}

		@Override
		public void onCompleted()
		{
			// Any add that runs after this swap fails, and this loop completes exactly the
			// subscribers present at the swap.
			PublishSubscriber<T>[] array = getAndSet(TERMINATED);
			for (PublishSubscriber<T> bs : array)
			{
				bs.onCompleted();
			}
		}

		@Override
		public void onError(Throwable e)
		{
			terminalError = e;
			PublishSubscriber<T>[] array = getAndSet(TERMINATED);
			List<Throwable> errors = null;
			// Errors thrown by children are collected so every subscriber is notified before
			// throwIfAny rethrows them.
			for (PublishSubscriber<T> bs : array)
			{
				try
				{
					bs.onError(e);
				}
				catch (Throwable t)
				{
					if (errors == null)
					{
						errors = new ArrayList<Throwable>(1);
					}
					errors.add(t);
				}
			}
			Exceptions.throwIfAny(errors);
		}

		@Override
		public void onNext(T t)
		{
			// Iterates the array read once here, so subscribers added or removed during delivery
			// do not change this pass.
			for (PublishSubscriber<T> bs : get())
			{
				bs.onNext(t);
			}
		}

	}

	final PublishState<T> state;

	/**
	 * Constructs a PublishSubject.
	 *
	 * @param <T>
	 *            the value type
	 * @return the created subject
	 */
	public static <T> PublishSubject<T> create()
	{
		return new PublishSubject<T>(new PublishState<T>());
	}

	protected PublishSubject(PublishState<T> state)
	{
		super(state);
		this.state = state;
	}

	@Override
	public void onCompleted()
	{
		state.onCompleted();
	}

	@Override
	public void onNext(T t)
	{
		state.onNext(t);
	}

	@Override
	public void onError(Throwable e)
	{
		state.onError(e);
	}

}
