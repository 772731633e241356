/*
 * Implements one link of a callback chain. Each link waits for done(result, ex) and hands that
 * outcome to the single handler attached by one of the map, flatMap, error or whenComplete
 * methods, and every attach call creates and returns a new link that the handler completes in
 * turn. A link's state lives in onDone under lock: either the attached handler or one of three
 * sentinel objects compared by identity (nothing attached, completed, skipped). Handlers are
 * attached from the event loop and must be in place before done runs, because a value reaching an
 * unattached link is discarded. skipAll marks a link and the links after it as skipped.
 */
package com.obtazo.future;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class FutureChain<T> implements IFuture<T>
{
    /**
     * Callback that done runs at most once per link, with either a result and a null exception or
     * a null result and the failure.
     */
    private interface OnDone<V>
    {
        void invoke(V result, Exception ex);
    }

    /**
     * Marks a finished link: a second done runs this empty callback and does nothing, and
     * setOnDoneOnce refuses to attach.
     */
    private final static OnDone<Object> COMPLETED_ON_DONE = new OnDone<Object>()
    {
        @Override
        public void invoke(Object result, Exception ex)
        {
        }
    };
    /**
     * Marks a link with no handler yet, the only state from which setOnDoneOnce can attach.
     */
    private final static OnDone<Object> NULL_ON_DONE = new OnDone<Object>()
    {
        @Override
        public void invoke(Object result, Exception ex)
        {
        }
    };
    /**
     * Set by skipAll; a later done runs this empty callback, so the handler, the result and any
     * exception are all dropped, and the link then counts as completed.
     */
    private final static OnDone<Object> SKIPPED_ON_DONE = new OnDone<Object>()
    {
        @Override
        public void invoke(Object result, Exception ex)
        {
        }
    };

    /**
     * The success call sits outside the try, so an exception thrown while the downstream handlers
     * run propagates to the caller instead of being turned into an error of nextChain.
     */
    private static <T, R> void chainFunction(T input, final Function<? super T, ? extends R> func,
            final FutureChain<R> nextChain)
    {
        final R next;
        try
        {
            next = func.run(input);
        }
        catch (Exception e)
        {
            nextChain.done(null, e);
            return;
        }
        nextChain.done(next, null);
    }

    /**
     * Runs func to get a future and completes nextChain when that future does: its value through
     * f, its failure through fe. An exception thrown by func fails nextChain directly, while a
     * null future is thrown out to the caller of done instead of going down the chain.
     */
    @SuppressWarnings("unchecked")
    private static <T, R> void chainFunctionWait(T input, final FunctionWait<? super T, ? extends R> func,
            final FutureChain<R> nextChain)
    {
        final IFuture<? extends R> next;
        try
        {
            next = func.run(input);
        }
        catch (Exception ex)
        {
            nextChain.done(null, ex);
            return;
        }
        if (next == null)
        {
            throw new NullPointerException("FunctionWait return null future");
        }

        // Raw types let one callback forward the wildcard-typed value of the returned future into
        // the R-typed nextChain.
        @SuppressWarnings("rawtypes")
        Function f = new Function<R, Void>()
        {
            @Override
            public Void run(R input)
            {
                nextChain.done(input, null);
                return null;
            }
        };
        @SuppressWarnings("rawtypes")
        Function fe = new Function<Exception, Void>()
        {
            @Override
            public Void run(Exception input)
            {
                nextChain.done(null, input);
                return null;
            }
        };
        // The Exception type argument of fe matches every failure, so fe sees whatever the inner
        // future fails with; on success the map link yields null, which mapError passes through.
        next.map(f).mapError(fe);
    }

    /**
     * Reads the first type argument of the first generic interface of the callback's class. For an
     * anonymous new Function<IOException, T>() {...} this returns IOException; a class whose first
     * interface has no type arguments hits the AssertionError, and a type argument that is not a
     * plain class fails the cast.
     */
    private static Class<?> extractParameterizedType(@SuppressWarnings("rawtypes") Class c)
    {
        Type type = c.getGenericInterfaces()[0];
        if (!(type instanceof ParameterizedType))
        {
            throw new AssertionError("catchError must use anonymous sub class of Function/Consumer");
        }
        ParameterizedType pt = (ParameterizedType) type;
        type = pt.getActualTypeArguments()[0];
        return (Class<?>) type;
    }

    /**
     * Shared with every downstream link created here; supplies the event loop check and the
     * exception handler.
     */
    private final FutureContext futureContext;
    private final Object lock;
    /**
     * Either one of the three sentinels or the attached handler; read and written only while
     * holding lock.
     */
    private OnDone<T> onDone;
    /**
     * The link fed by the attached handler, kept so skipAll can walk down the chain; null until a
     * handler is attached and after skipping.
     */
    private Skippable nextFutureChain;

    public FutureChain(FutureContext futureContext)
    {
        this.futureContext = futureContext;
        // Each link has its own lock, so links are guarded independently of each other.
        this.lock = new Object();
        synchronized (lock)
        {
            onDone = getNullOnDone();
            nextFutureChain = null;
        }
    }

    @Override
    public IFuture<Void> consume(final Consumer<? super T> func)
    {
        enforceThread("'then' attach Consumer must in event loop");
        // Wraps the consumer in a Function returning null, so the returned link carries Void and
        // errors bypass func through map.
        return map(new Function<T, Void>()
        {
            @Override
            public Void run(T input)
            {
                func.run(input);
                return null;
            }
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <E extends Exception> IFuture<T> consumeError(final Consumer<E> func)
    {
        enforceThread("'catchError' attach Consumer must in event loop");
        final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
        // A raw OnDone receives the result untyped and still completes the typed nextChain.
        setOnDoneOnce((OnDone<T>) new OnDone()
        {
            @Override
            public void invoke(Object result, Exception ex)
            {
                if (ex == null)
                {
                    nextChain.done((T) result, ex);
                }
                else
                {
                    // only handle exceptions of the type declared by the consumer
                    Class<?> ct = FutureChain.extractParameterizedType(func.getClass());
                    // Example: a consumer declared for IOException matches a
                    // FileNotFoundException, but an IllegalStateException passes to nextChain
                    // unchanged.
                    boolean match = ct.isAssignableFrom(ex.getClass());
                    if (!match)
                    {
                        nextChain.done((T) result, ex);
                    }
                    else
                    {
                        try
                        {
                            E castException = (E) ex;
                            func.run(castException);
                        }
                        catch (Exception newEx)
                        {
                            nextChain.done(null, newEx);
                            return;
                        }
                        // Once the consumer handles the error, the next link succeeds with a null
                        // value rather than any restored result.
                        nextChain.done(null, null);
                    }

                 }
             }
         }, nextChain);

         return (IFuture<T>) nextChain;
     }

     /**
      * Under the lock it saves the old state and moves to completed; outside the lock it runs the
      * saved handler, so handlers never run while lock is held. A second call finds the completed
      * sentinel and runs its empty callback, so only the first outcome is delivered.
      */
     void done(T result, Exception ex)
     {
         final OnDone<T> executing;
         synchronized (lock)
         {
             executing = onDone;
             if (onDone == getSkippedOnDone()) // CANCELLED
             {
                 onDone = getCompletedOnDone(); // completed!
             }
             else if (onDone == getCompletedOnDone())
             {
                 // do nothing
             }
             else if (onDone == getNullOnDone())
             {
                 onDone = getCompletedOnDone(); // completed!
             }
             else
             {
                 onDone = getCompletedOnDone(); // completed!
             }
         }
         // No handler was attached: the value is dropped, but an error goes to the uncaught
         // handler instead of vanishing.
         if (executing == getNullOnDone())
         {
             if (ex != null)
             {
                 futureContext.getExceptionHandler().handleUncaught(ex);
             }
         }
         else
         {
             executing.invoke(result, ex);
         }
    }

    private void enforceThread(String reason)
    {
        futureContext.getEventLoop().enforceThread(reason);
    }

    @Override
    public <R> IFuture<R> flatMap(final FunctionWait<? super T, ? extends R> func)
    {
        enforceThread("'then' attach FunctionWait must in event loop");
        final FutureChain<R> nextChain = new FutureChain<R>(futureContext);
        setOnDoneOnce(new OnDone<T>()
        {
            @Override
            public void invoke(T result, Exception ex)
            {
                if (ex != null)
                {
                    nextChain.done(null, ex);
                }
                else
                {
                    // Success runs func and waits on the future it returns; an error skips func
                    // and goes straight to nextChain.
                    chainFunctionWait(result, func, nextChain);
                }
            }
        }, nextChain);

        return nextChain;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <E extends Exception> IFuture<T> flatMapError(final FunctionWait<E, ? extends T> func)
    {
        enforceThread("'catchError' attach FunctionWait must in event loop");
        final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
        setOnDoneOnce(new OnDone<T>()
        {
            @Override
            public void invoke(T result, Exception ex)
            {
                if (ex == null)
                {
                    nextChain.done(result, ex);
                }
                else
                {
                    // only handle exceptions of the type declared by the function
                    Class<?> ct = FutureChain.extractParameterizedType(func.getClass());
                    boolean match = ct.isAssignableFrom(ex.getClass());
                    if (!match)
                    {
                        nextChain.done(result, ex);
                    }
                    else
                    {
                        E castException = (E) ex;
                        // The matched error becomes the input of func, and the future it returns
                        // decides the next link's outcome, so a recovery can itself fail.
                        chainFunctionWait(castException, func, nextChain);
                    }
                }
            }
        }, nextChain);

        return (IFuture<T>) nextChain;
    }

    /**
     * Runs func with null on success and failure alike, waits for its future, then passes the
     * original outcome on. If func throws or its future fails, that new error replaces the
     * outcome, and any original error is first given to handleMasked together with the new one.
     */
    @SuppressWarnings("unchecked")
    @Override
    public IFuture<T> flatMapWhenComplete(final FunctionWait<Void, ?> func)
    {
        enforceThread("'whenComplete' attach FunctionWait must in event loop");
        final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
        setOnDoneOnce(new OnDone<T>()
        {
            @Override
            public void invoke(final T result, final Exception ex)
            {
                final IFuture<?> next;
                try
                {
                    next = func.run(null);
                }
                catch (Exception ex1)
                {
                    if (ex != null)
                    {
                        FutureChain.this.futureContext.getExceptionHandler().handleMasked(ex, ex1);
                    }
                    nextChain.done(null, ex1);
                    return;
                }
                if (next == null)
                {
                    // Thrown out of invoke and up through done, not passed into nextChain.
                    throw new NullPointerException("FunctionWait return null future");
                }

                @SuppressWarnings("rawtypes")
                Function f = new Function<Object, Void>()
                {
                    @Override
                    public Void run(Object ignore)
                    {
                        // The inner future's value is ignored; the link keeps the result or error
                        // it arrived with.
                        nextChain.done(result, ex);
                        return null;
                    }
                };
                @SuppressWarnings("rawtypes")
                Function fe = new Function<Exception, Void>()
                {
                    @Override
                    public Void run(Exception newEx)
                    {
                        if (ex != null)
                        {
                            FutureChain.this.futureContext.getExceptionHandler().handleMasked(ex, newEx);
                        }
                        nextChain.done(null, newEx);
                        return null;
                    }
                };
                next.map(f).mapError(fe);
            }
        }, nextChain);

        return nextChain;
    }

    @SuppressWarnings("unchecked")
    private OnDone<T> getCompletedOnDone()
    {
        return (OnDone<T>) COMPLETED_ON_DONE;
    }

    @SuppressWarnings("unchecked")
    private OnDone<T> getNullOnDone()
    {
        return (OnDone<T>) NULL_ON_DONE;
    }

    @SuppressWarnings("unchecked")
    private OnDone<T> getSkippedOnDone()
    {
        return (OnDone<T>) SKIPPED_ON_DONE;
    }

    /**
     * True once done has run, including a done that came after skipAll; false while waiting or
     * skipped.
     */
    public boolean isCompleted()
    {
        synchronized (lock)
        {
            return onDone == getCompletedOnDone();
        }
    }

    @Override
    public <R> IFuture<R> map(final Function<? super T, ? extends R> func)
    {
        enforceThread("'then' attach Function must in event loop");
        final FutureChain<R> nextChain = new FutureChain<R>(futureContext);
        setOnDoneOnce(new OnDone<T>()
        {
            @Override
            public void invoke(T result, Exception ex)
            {
                if (ex != null)
                {
                    nextChain.done(null, ex);
                }
                else
                {
                    chainFunction(result, func, nextChain);
                }
            }
        }, nextChain);

        return nextChain;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <E extends Exception> IFuture<T> mapError(final Function<E, ? extends T> func)
    {
        enforceThread("'catchError' attach Function must in event loop");
        final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
        setOnDoneOnce(new OnDone<T>()
        {
            @Override
            public void invoke(T result, Exception ex)
            {
                if (ex == null)
                {
                    nextChain.done(result, ex);
                }
                else
                {
                    // only handle exceptions of the type declared by the function
                    Class<?> ct = FutureChain.extractParameterizedType(func.getClass());
                    boolean match = ct.isAssignableFrom(ex.getClass());
                    if (!match)
                    {
                        nextChain.done(result, ex);
                    }
                    else
                    {
                        E castException = (E) ex;
                        // The return value of func becomes the next link's result, and an
                        // exception it throws becomes the next link's error.
                        chainFunction(castException, func, nextChain);
                    }
                }
            }
        }, nextChain);

        return (IFuture<T>) nextChain;
    }

    @Override
    public IFuture<Void> run(final Runnable func)
    {
        enforceThread("'then' attach Runnable must in event loop");
        // func runs only on success and the returned link gets null; errors skip func and pass
        // through map.
        return map(new Function<T, Void>()
        {
            @Override
            public Void run(T input)
            {
                func.run();
                return null;
            }
        });
    }

    /**
     * Attaches only from the nothing-attached state. The state is checked under the lock and the
     * exceptions are thrown after it is released: a completed or skipped link, or a second
     * handler, gets IllegalStateException, so each link has at most one continuation.
     */
    private void setOnDoneOnce(OnDone<T> onDone, FutureChain<?> next)
    {
        final boolean alreadySkipped;
        final boolean alreadyCompleted;
        final boolean alreadyAttached;
        synchronized (lock)
        {
            if (this.onDone == getSkippedOnDone())
            {
                alreadySkipped = true;
                alreadyCompleted = false;
                alreadyAttached = false;
            }
            else if (this.onDone == getCompletedOnDone())
            {
                alreadySkipped = false;
                alreadyCompleted = true;
                alreadyAttached = false;
            }
            else if (this.onDone == getNullOnDone())
            {
                this.onDone = onDone;
                this.nextFutureChain = next;
                alreadySkipped = false;
                alreadyCompleted = false;
                alreadyAttached = false;
            }
            else
            {
                alreadySkipped = false;
                alreadyCompleted = false;
                alreadyAttached = true;
            }
        }
        if (alreadyCompleted)
        {
            throw new IllegalStateException("not allow attach to completed future");
        }
        if (alreadySkipped)
        {
            throw new IllegalStateException("not allow attach to skipped future");
        }
        if (alreadyAttached)
        {
            throw new IllegalStateException("future only allow attach once");
        }
    }

    /**
     * Marks this link skipped unless it already completed, then recurses into the next link
     * outside the lock. The next link is detached and skipped even when this one has completed; a
     * link with nothing attached has no next link, so the recursion stops there.
     */
    @Override
    public void skipAll()
    {
        Skippable next;
        synchronized (lock)
        {
            next = nextFutureChain;
            nextFutureChain = null; // clean reference to avoid memory leak
            if (onDone == getSkippedOnDone())
            {
                // do nothing
            }
            else if (onDone == getCompletedOnDone()) // completed!
            {
                // do nothing
            }
            else if (onDone == getNullOnDone())
            {
                onDone = getSkippedOnDone(); // CANCELLED
            }
            else
            {
                onDone = getSkippedOnDone(); // CANCELLED
            }
        }
        if (next != null)
        {
            next.skipAll();
        }
    }

    /**
     * Runs func on every outcome and then passes the original result or error on; if func throws,
     * that error goes on instead, after handleMasked receives any original error with it.
     */
    @Override
    public IFuture<T> whenComplete(final Runnable func)
    {
        enforceThread("'whenComplete' attach Runnable must in event loop");
        final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
        setOnDoneOnce(new OnDone<T>()
        {
            @Override
            public void invoke(T result, Exception ex)
            {
                try
                {
                    func.run();
                }
                catch (Exception newEx)
                {
                    if (ex != null)
                    {
                        FutureChain.this.futureContext.getExceptionHandler().handleMasked(ex, newEx);
                    }
                    nextChain.done(null, newEx);
                    return;
                }
                nextChain.done(result, ex);
            }
        }, nextChain);

        return nextChain;
    }
}
