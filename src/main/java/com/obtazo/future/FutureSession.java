/*
 * Holds Skippable futures and, on purge, calls skipAll on each and then forgets them all. Both
 * methods lock the session, so an add from another thread cannot slip into a purge that is under
 * way.
 */
package com.obtazo.future;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects futures so they can be skipped together, e.g. when their screen goes away.
 */
public class FutureSession
{
    private final List<Skippable> futures = new ArrayList<Skippable>();

    public synchronized void add(Skippable future)
    {
        futures.add(future);
    }

    public synchronized void purge()
    {
        for (Skippable future : futures)
        {
            future.skipAll();
        }
        futures.clear();
    }
}
