/*
 * Attaches a FutureCallback to a ListenableFuture: a CallbackRunnable listener runs on the given
 * executor after completion and routes the outcome to onSuccess or onFailure. getDone is its read
 * step, refusing a pending future and fetching a done one's result without reacting to interrupts.
 */
package concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class Futures extends GwtFuturesCatchingSpecialization {
    public static <V> void addCallback(ListenableFuture<V> listenableFuture, FutureCallback<? super V> futureCallback, Executor executor) {
        // Checked here because CallbackRunnable stores the callback unchecked and would only fail
        // later, on the executor thread.
        Preconditions.checkNotNull(futureCallback);
        listenableFuture.addListener(new CallbackRunnable<>(listenableFuture, futureCallback), executor);
    }

    public static <V> V getDone(Future<V> future) throws ExecutionException {
        // Throws IllegalStateException instead of blocking when the future is still pending; once
        // done, getUninterruptibly returns at once.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackRunnable<V> implements Runnable {
        final FutureCallback<? super V> callback;
        final Future<V> future;

        CallbackRunnable(Future<V> future, FutureCallback<? super V> callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Future<V> future = this.future;
            // A non-null failure read through internal access is delivered without throwing; null
            // falls through to the normal read below.
            if (future instanceof InternalFutureFailureAccess) {
                Throwable failure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) future);
                if (failure != null) {
                    this.callback.onFailure(failure);
                    return;
                }
            }
            V value;
            try {
                value = getDone(this.future);
            } catch (ExecutionException e) {
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e2) {
                this.callback.onFailure(e2);
                return;
            }
            // Outside the try, so an exception from onSuccess itself propagates to the executor
            // instead of reaching onFailure.
            this.callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }
}
