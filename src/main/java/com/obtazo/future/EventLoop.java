/*
 * Decides where future work runs: add posts a task to the event thread, addAsync hands it
 * elsewhere, addDelayed posts it after a wait, and enforceThread guards code that must stay on the
 * event thread.
 */
package com.obtazo.future;

/**
 * Where futures run: handlers on one event thread, async work elsewhere.
 */
public interface EventLoop
{
    void add(Runnable task);

    void addAsync(Runnable task);

    void addDelayed(long milliseconds, Runnable task);

    /**
     * Throws unless called on the event thread; reason names the caller.
     */
    void enforceThread(String reason);
}
