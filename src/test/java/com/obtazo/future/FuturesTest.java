/*
 * Exercises the future library through the Futures facade set up by the application under test.
 * The tests check that an outcome arrives in a later event-loop turn, that a completer refuses a
 * second completion, and that error handlers pick errors by their declared type. They also check
 * that async work runs off the main thread and that a purged session runs no handlers. Handlers
 * record what they see in seen, and await drives the main looper until a value arrives.
 */
package com.obtazo.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obtazo.reels.AppTestBase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The rules of the app's futures, through the facade ReelsApplication sets up. */
public class FuturesTest extends AppTestBase {

    /**
     * Filled by handlers in the order they run, and read by index, so an extra or missing entry
     * shifts what each assertion checks.
     */
    private final List<Object> seen = new ArrayList<Object>();

    @Test
    public void aCompletionReachesHandlersAttachedAfterItInTheSameTurn() throws Exception {
        Completer<String> completer = Futures.createCompleter();
        completer.complete("done");
        completer.getFuture().map(new Function<String, Integer>() {
            @Override
            public Integer run(String input) {
                return input.length();
            }
        }).consume(new Consumer<Integer>() {
            @Override
            public void run(Integer input) {
                seen.add(input);
            }
        });
        // Still empty even though complete ran first: the outcome was posted to the main looper,
        // which has not run yet.
        assertTrue(seen.isEmpty());
        // Awaiting another future idles the main looper, which also runs the completion posted
        // earlier and its map and consume handlers; "done" has length 4.
        assertEquals(4, (int) await(Futures.value(4)));
        assertEquals(4, seen.get(0));
        try {
            // The flag is already set, so this throws before posting anything.
            completer.complete("again");
            throw new AssertionError("a second completion was taken");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void anErrorHandlerTakesOnlyItsDeclaredTypeAndAsyncWorkRunsOffTheMainThread() throws Exception {
        IFuture<String> failing = Futures.async(new Callable<String>() {
            @Override
            public String call() throws Exception {
                seen.add(Thread.currentThread());
                throw new IllegalStateException("not an IOException");
            }
        });
        // This handler declares IOException, which an IllegalStateException is not, so the error
        // passes through it to the next mapError.
        IFuture<String> handled = failing.mapError(new Function<IOException, String>() {
            @Override
            public String run(IOException input) {
                return "io";
            }
        }).mapError(new Function<IllegalStateException, String>() {
            @Override
            public String run(IllegalStateException input) {
                return "state";
            }
        });
        assertEquals("state", await(handled));
        // seen[0] is the thread that ran the callable, recorded just before it threw.
        assertNotSame(Looper.getMainLooper().getThread(), seen.get(0));

        IFuture<Void> io = Futures.<Void>value(null).map(new Function<Void, Void>() {
            @Override
            public Void run(Void input) {
                // Thrown from a map step; consumeError declares RuntimeException, so it takes this
                // error and can read the wrapped cause.
                throw new RuntimeException(new FileNotFoundException());
            }
        }).consumeError(new Consumer<RuntimeException>() {
            @Override
            public void run(RuntimeException input) {
                seen.add(input.getCause());
            }
        });
        // Once consumeError has handled the error, the chain yields null, and that null is what
        // await receives.
        assertEquals(null, await(io));
        assertTrue(seen.get(1) instanceof FileNotFoundException);
    }

    @Test
    public void aPurgedSessionRunsNoMoreHandlers() throws Exception {
        Completer<String> completer = Futures.createCompleter();
        FutureSession session = new FutureSession();
        // Registered before the consume handler is attached; skipAll covers everything chained
        // after it, so that handler is skipped too.
        session.add(completer.getFuture());
        completer.getFuture().consume(new Consumer<String>() {
            @Override
            public void run(String input) {
                seen.add(input);
            }
        });
        session.purge();
        completer.complete("late");
        // Idles the main looper, which would deliver the posted completion if the chain were still
        // live.
        await(Futures.value(0));
        assertTrue(seen.isEmpty());
    }
}
