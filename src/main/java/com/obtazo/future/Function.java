/*
 * A one-argument mapping callback for chain steps such as map and mapError.
 */
package com.obtazo.future;

/**
 * Maps a value to another. catchError reads the first type argument of the anonymous class, so it
 * must stay an interface.
 */
public interface Function<T, R>
{
    R run(T input);
}
