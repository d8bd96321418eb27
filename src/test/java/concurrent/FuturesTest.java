/*
 * Checks the Futures helpers in this package. addCallback hands a ListenableFuture's value or
 * failure to a FutureCallback, and getDone reads a finished future without blocking. Recorder
 * keeps whatever the callback last received. With directExecutor the callback runs on the thread
 * that completes the future, so its result can be asserted right after set, run or setException.
 */
package concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class FuturesTest {

    /**
     * One shared instance lets assertSame prove that this very exception reaches the callback or
     * the ExecutionException cause, not a wrapper or a copy.
     */
    private final IOException boom = new IOException("boom");

    private static class Recorder implements FutureCallback<String> {
        /**
         * Holds the String on success or the Throwable on failure, and stays null until a callback
         * fires.
         */
        Object result;

        @Override
        public void onSuccess(String value) {
            result = value;
        }

        @Override
        public void onFailure(Throwable t) {
            result = t;
        }
    }

    private Recorder listen(com.google.common.util.concurrent.ListenableFuture<String> future) {
        Recorder recorder = new Recorder();
        Futures.addCallback(future, recorder, MoreExecutors.directExecutor());
        return recorder;
    }

    @Test
    public void addCallbackPassesTheValueWhenTheFutureCompletes() {
        SettableFuture<String> future = SettableFuture.create();
        Recorder recorder = listen(future);
        // Nothing is delivered before the future completes.
        assertNull(recorder.result);

        future.set("done");
        assertEquals("done", recorder.result);
    }

    @Test
    public void addCallbackPassesTheTasksOwnFailure() throws Exception {
        // A plain FutureTask fails through ExecutionException, which is unwrapped.
        ListenableFutureTask<String> task = ListenableFutureTask.create(() -> {
            throw boom;
        });
        Recorder recorder = listen(task);
        // run executes the callable on this thread, which completes the task and fires the
        // callback at once.
        task.run();
        assertSame(boom, recorder.result);

        // Guava's own futures hand their failure over directly.
        SettableFuture<String> future = SettableFuture.create();
        recorder = listen(future);
        future.setException(boom);
        assertSame(boom, recorder.result);

        try {
            // A null callback must be rejected with NullPointerException when it is registered.
            Futures.addCallback(future, null, MoreExecutors.directExecutor());
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void getDoneReturnsOrThrowsWithoutWaiting() throws Exception {
        SettableFuture<String> future = SettableFuture.create();
        try {
            // On a pending future, getDone throws IllegalStateException instead of waiting.
            Futures.getDone(future);
            fail();
        } catch (IllegalStateException expected) {
        }

        future.set("value");
        assertEquals("value", Futures.getDone(future));

        SettableFuture<String> failed = SettableFuture.create();
        failed.setException(boom);
        try {
            // On a failed future, getDone throws ExecutionException whose cause is the original
            // exception.
            Futures.getDone(failed);
            fail();
        } catch (ExecutionException e) {
            assertSame(boom, e.getCause());
        }
    }
}
