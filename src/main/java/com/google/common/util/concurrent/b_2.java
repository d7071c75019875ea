/*
 * Runs a callback once a future completes. Method a registers a listener on the future with the
 * given executor; when the listener fires, it reads the result through b, which requires the
 * future to be done and waits without being interrupted.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public abstract class b_2 extends GwtFuturesCatchingSpecialization {

	public static void a(ListenableFuture future, FutureCallback callback, Executor executor) {
        Preconditions.checkNotNull(callback);
        Runnable callbackListener = new a_2(future, callback);
        future.addListener(callbackListener, executor);
    }
	
	public static Object b(Future future) throws ExecutionException {
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }
	
	private static final class a_2 implements Runnable {
		
		final FutureCallback p;
		final Future o;

		a_2(Future future, FutureCallback callback) {
			this.o = future;
			this.p = callback;
		}

		@Override
		public void run() {
			Future future = this.o;

			Object result;
			try {
				// An ExecutionException is unwrapped to its cause; runtime exceptions such as a
				// cancellation, and Errors, are passed on as they are.
				result = b_2.b(future);
			} 
			catch (ExecutionException e) {
				p.onFailure(e.getCause());
				return;
			}
			
			catch (Error | RuntimeException e) {
				p.onFailure(e);
				return;
			}
			
			// onSuccess sits outside the try, so an exception it throws is not turned into an
			// onFailure call.
			p.onSuccess(result);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.addValue(p)
					.toString();
		}
		
	}

}
