/*
 * Runs SDK service requests on one shared, bounded thread pool. Callers must call initialize on
 * the static instance first, which builds a PausableThreadPool. After that, submit wraps each
 * request and its callback in a ServiceTask and queues it on that pool, and isBusy reports whether
 * any worker is running a task. While the pool is paused, each worker waits in beforeExecute
 * before it starts its next task.
 */
package com.paypal.merchant.sdk.service;

import android.content.Context;

import com.paypal.merchant.sdk.currency.SdkLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The implementation of the ServiceInterface. Handles the execution of all service tasks built in SDK
 */
public class ServiceExecutor implements ServiceInterface {
    private static final String TAG = "ServiceInterfaceImpl";

    /**
     * Created eagerly when the class loads, so every getInstance caller shares this object and its
     * executor field.
     */
    private static ServiceInterface INSTANCE = new ServiceExecutor();

    public static ServiceInterface getInstance() {
        return INSTANCE;
    }

    private PausableThreadPool executor;

    @Override
    public void initialize(Context context) {
        // Calling initialize again replaces the pool. Tasks already submitted stay on the previous
        // pool.
        executor = new PausableThreadPool();
    }

    @Override
    public void submit(ServiceRequest request, ResponseCallback callback) {
        ServiceTask serviceTask = new ServiceTask(request, callback);
        executor.submit(serviceTask);
    }

    @Override
    public boolean isBusy() {
        // Counts only threads that are running a task. With tasks waiting in the queue but none
        // started, this returns false.
        return executor.getActiveCount() > 0;
    }

    // A pausable ThreadPool.
    private class PausableThreadPool extends ThreadPoolExecutor {
        private boolean paused;
        private ReentrantLock pauseLock = new ReentrantLock();
        private Condition unpaused = pauseLock.newCondition();

        public PausableThreadPool() {
            // Keeps 5 threads and adds more, up to 20, only when the 1000-slot queue is full.
            // Threads above 5 stop after 10 seconds idle. With 20 busy and the queue full, the
            // default policy rejects further submits with RejectedExecutionException.
            super(5, 20, 10000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1000));
            resume();
        }

        public PausableThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
            resume();
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            // Blocks the worker until the pool is resumed.
            super.beforeExecute(t, r);
            pauseLock.lock();
            try {
                // The loop checks paused again after each wakeup because await can return early.
                // If the wait is interrupted, the thread's interrupt flag is set again and the
                // task then runs.
                while (paused)
                    unpaused.await();
            } catch (InterruptedException ie) {
                t.interrupt();
            } finally {
                pauseLock.unlock();
            }
        }

        /**
         * Pauses the execution of queued tasks.
         */
        public void pause() {
            pauseLock.lock();
            try {
                paused = true;
            } finally {
                pauseLock.unlock();
            }
        }

        /**
         * Resumes the execution of queued tasks.
         */
        public void resume() {
            pauseLock.lock();
            try {
                paused = false;
                // Wakes every worker parked in beforeExecute so each one checks paused again.
                unpaused.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }

        @Override
        public void shutdown() {
            SdkLog.error(TAG, "SHUTTING DOWN CAL THREAD EXECUTORS.");
            super.shutdown();
        }
    }
}
