/*
 * A mapping callback whose result is itself a future, which the chain waits on.
 */
package com.obtazo.future;

/**
 * Maps a value to a future of another; the chain waits for that future.
 */
public interface FunctionWait<T, R>
{
    IFuture<R> run(T input);
}
