/*
 * Lets code on any thread settle one FutureChain once, with either a value or an exception. The
 * first call to complete or completeError wins the atomic flag, and every later call throws. The
 * chain is only touched inside a task handed to the context's event loop, so its handlers run on
 * the event thread rather than on the completing thread.
 */
package com.obtazo.future;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Completes one future once, from any thread. The outcome is posted to the event loop, so handlers
 * attached in the caller's current event-loop turn still see it.
 */
public class Completer<R>
{
    private final FutureContext futureContext;
    private final FutureChain<R> future;
    private final AtomicBoolean complete = new AtomicBoolean(false);

    public Completer(FutureContext futureContext)
    {
        this.futureContext = futureContext;
        this.future = new FutureChain<R>(futureContext);
    }

    public void complete(R result)
    {
        done(result, null);
    }

    public void completeError(Exception ex)
    {
        done(null, ex);
    }

    private void done(final R result, final Exception ex)
    {
        // compareAndSet makes this once-only check hold across threads, and a losing call throws
        // before anything is posted.
        if (!complete.compareAndSet(false, true))
        {
            throw new IllegalStateException("completer already completed");
        }
        futureContext.eventLoop(new Runnable()
        {
            @Override
            public void run()
            {
                future.done(result, ex);
            }
        });
    }

    public IFuture<R> getFuture()
    {
        return future;
    }

    public boolean isComplete()
    {
        return complete.get();
    }
}
