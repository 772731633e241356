/*
 * A callback that takes one value and returns nothing, passed to consume and consumeError as the
 * last step of a chain.
 */
package com.obtazo.future;

/**
 * Takes a value and returns nothing. catchError reads the first type argument of the anonymous
 * class, so it must stay an interface.
 */
public interface Consumer<T>
{
    void run(T input);
}
