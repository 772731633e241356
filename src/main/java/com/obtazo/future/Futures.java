/*
 * Static shortcuts that all forward to one shared FutureContext. init builds that context from an
 * event loop and an exception handler, and async, createCompleter and value delegate to it. Any of
 * them called before init dereferences a null context. Calling init again replaces the context for
 * every later call.
 */
package com.obtazo.future;

import java.util.concurrent.Callable;

/**
 * Static entry to the one FutureContext of the process; init must run first.
 */
public final class Futures
{
    /**
     * volatile so that a context set by init on one thread is seen by calls on other threads.
     */
    private static volatile FutureContext context;

    private Futures()
    {
    }

    public static void init(EventLoop eventLoop, ExceptionHandler exceptionHandler)
    {
        context = new FutureContext(eventLoop, exceptionHandler);
    }

    public static <R> IFuture<R> async(Callable<R> callable)
    {
        return context.async(callable);
    }

    public static <R> Completer<R> createCompleter()
    {
        return context.createCompleter();
    }

    public static <R> IFuture<R> value(R result)
    {
        return context.value(result);
    }
}
