/*
 * Something that can be cancelled together with everything chained after it.
 */
package com.obtazo.future;

public interface Skippable
{
    /**
     * Cancels this and everything attached after it.
     */
    void skipAll();
}
