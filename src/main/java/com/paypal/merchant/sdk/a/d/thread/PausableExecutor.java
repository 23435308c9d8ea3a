package com.paypal.merchant.sdk.a.d.thread;

import com.paypal.merchant.sdk.currency.SdkLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pausable thread executor, overriding ThreadPoolExecutor
 */
public class PausableExecutor extends ThreadPoolExecutor {

    /**
     * Guards the paused flag
     */
    private ReentrantLock pauseLock = new ReentrantLock();

    /**
     * Allow pausing flag
     */
    private boolean paused;

    /**
     * Paused lock condition
     */
    private Condition unpaused = this.pauseLock.newCondition();

    /**
     * Creates an executor with two threads and a queue of up to 1000 tasks, started unpaused.
     */
    public PausableExecutor() {
        // Core and maximum size are both 2, so the pool never grows past two threads. The bounded
        // queue holds at most 1000 waiting tasks; once it is full, further submissions are
        // rejected.
        super(2, 2, 10000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1000));
        resume();
    }

    /**
     * Creates an executor with the given pool settings, started unpaused.
     */
    public PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        resume();
    }

    /**
     * Blocks the worker thread while the executor is paused.
     */
    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        // Pausing only holds tasks at the moment they start. A task that is already running is not
        // stopped.
        this.pauseLock.lock();

        try {
            // This is a loop rather than a single wait because await can return spuriously, or
            // after a resume has been followed by another pause.
            while (this.paused)
                this.unpaused.await();
        } catch (InterruptedException e) {
            // Restores the interrupt status. The task then still runs, even if the executor is
            // still paused.
            thread.interrupt();
        } finally {
            this.pauseLock.unlock();
        }
    }

    /**
     * Pauses the current executor
     */
    public void pause() {
        this.pauseLock.lock();

        try {
            this.paused = true;
        } finally {
            this.pauseLock.unlock();
        }
    }

    /**
     * Resumes the current executor
     */
    public void resume() {
        this.pauseLock.lock();

        try {
            this.paused = false;
            // signalAll wakes every worker blocked in beforeExecute, not just one of them.
            this.unpaused.signalAll();
        } finally {
            this.pauseLock.unlock();
        }
    }

    @Override
    public void shutdown() {
        // Only shutdown is logged; shutdownNow is not overridden.
        SdkLog.error(CalLogger.logTag, "SHUTTING DOWN CAL THREAD EXECUTORS.");
        super.shutdown();
    }
}
