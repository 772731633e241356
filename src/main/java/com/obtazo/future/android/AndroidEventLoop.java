/*
 * Android EventLoop. Immediate and delayed tasks go through a Handler bound to the main Looper,
 * and async tasks run on an ExecutorService. enforceThread compares the calling thread's Looper
 * with the main one.
 */
package com.obtazo.future.android;

import android.os.Handler;
import android.os.Looper;

import com.obtazo.future.EventLoop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main looper is the event thread; async work runs on a fixed pool.
 */
public class AndroidEventLoop implements EventLoop
{
    /**
     * The only way to build one; Executors.newFixedThreadPool needs threads to be at least 1.
     */
    public static AndroidEventLoop pool(int threads)
    {
        return new AndroidEventLoop(Executors.newFixedThreadPool(threads));
    }

    /**
     * Bound to the main looper when the object is built, so tasks land on the main thread
     * whichever thread created the loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor;

    private AndroidEventLoop(ExecutorService executor)
    {
        this.executor = executor;
    }

    @Override
    public void add(Runnable task)
    {
        handler.post(task);
    }

    @Override
    public void addAsync(Runnable task)
    {
        executor.execute(task);
    }

    @Override
    public void addDelayed(long milliseconds, Runnable task)
    {
        handler.postDelayed(task, milliseconds);
    }

    @Override
    public void enforceThread(String reason)
    {
        // myLooper is null on a thread without a looper, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException(reason);
        }
    }
}
