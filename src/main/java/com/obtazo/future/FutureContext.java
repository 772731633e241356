/*
 * Creates futures bound to one event loop and one exception handler. Each factory makes a
 * Completer carrying this context, arranges for it to be completed either right away or through a
 * task given to the event loop, and hands back only its future.
 */
package com.obtazo.future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class FutureContext implements CompleterFactory
{
    private final EventLoop eventLoop;
    private final ExceptionHandler exceptionHandler;

    public FutureContext(EventLoop eventLoop, ExceptionHandler exceptionHandler)
    {
        this.eventLoop = eventLoop;
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * The callable runs as a task added with addAsync; its return value completes the future and
     * any exception it throws fails it.
     */
    public <R> IFuture<R> async(final Callable<R> callable)
    {
        final Completer<R> completer = createCompleter();
        eventLoop.addAsync(new Runnable()
        {
            @Override
            public void run()
            {
                final R result;
                try
                {
                    result = callable.call();
                }
                catch (Exception e)
                {
                    completer.completeError(e);
                    return;
                }
                completer.complete(result);
            }
        });

        return completer.getFuture();
    }

    @Override
    public <R> Completer<R> createCompleter()
    {
        return new Completer<R>(this);
    }

    /**
     * Completes with null when the loop runs the delayed task after the given milliseconds.
     */
    public IFuture<Void> delayed(final long milliseconds)
    {
        final Completer<Void> completer = createCompleter();
        eventLoop.addDelayed(milliseconds, new Runnable()
        {
            @Override
            public void run()
            {
                completer.complete(null);
            }
        });

        return completer.getFuture();
    }

    /**
     * For use with flatMap: each call waits the given time, then maps the delay's outcome through
     * a FunctionValue built from the input.
     */
    public <R> FunctionWait<R, R> delayedFunction(final long milliseconds)
    {
        return new FunctionWait<R, R>()
        {
            @Override
            public IFuture<R> run(final R input)
            {
                return delayed(milliseconds).map(new FunctionValue<R>(input));
            }
        };
    }

    public <R> IFuture<R> error(Exception e)
    {
        Completer<R> completer = createCompleter();
        completer.completeError(e);
        return completer.getFuture();
    }

    public void eventLoop(final Runnable task)
    {
        eventLoop.add(task);
    }

    public EventLoop getEventLoop()
    {
        return eventLoop;
    }

    public ExceptionHandler getExceptionHandler()
    {
        return exceptionHandler;
    }

    /**
     * The completer is finished before its future is returned, so the caller receives a future
     * whose outcome is already set, as in error above.
     */
    public <R> IFuture<R> value(R result)
    {
        Completer<R> completer = createCompleter();
        completer.complete(result);
        return completer.getFuture();
    }

    /**
     * Succeeds with the results in argument order once every future succeeds, or fails with the
     * first error; later outcomes are ignored through isComplete. The completer itself fills each
     * slot as the not-yet placeholder: for futures A and B, [c, c]; B yields 5 giving [c, 5]; A
     * yields x giving [x, 5], which completes. With no futures no callback is registered, so the
     * future is never completed here.
     */
    public IFuture<List<Object>> wait(IFuture<?>... futures)
    {
        final Completer<List<Object>> completer = createCompleter();

        final ArrayList<Object> results = new ArrayList<Object>(futures.length);
        for (IFuture<?> future : futures)
        {
            results.add(completer); // init results
        }
        for (int i = 0; i < futures.length; i++)
        {
            final int index = i;
            futures[i].<Object>map(new Function<Object, Void>()
            {
                @Override
                public Void run(Object input)
                {
                    if (!completer.isComplete())
                    {
                        results.set(index, input);

                        // if all is done
                        boolean allDone = true;
                        for (Object result : results)
                        {
                            allDone = allDone & (result != completer);
                        }
                        if (allDone)
                        {
                            completer.complete(results);
                        }
                    }
                    return null;
                }
            }).mapError(new Function<Exception, Object>()
            {
                @Override
                public Object run(Exception input)
                {
                    if (!completer.isComplete())
                    {
                        completer.completeError(input);
                    }
                    return null;
                }
            });
        }

        return completer.getFuture();
    }
}
