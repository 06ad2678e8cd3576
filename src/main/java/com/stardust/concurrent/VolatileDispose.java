package com.stardust.concurrent;

/**
 * Hands one value from the thread that sets it to the threads that wait for it.
 */
public class VolatileDispose<T> {
    private T value;
    /**
     * A separate flag, so a null value still counts as set and wakes waiters.
     */
    private boolean set;

    public synchronized void setAndNotify(T value) {
        this.value = value;
        set = true;
        notifyAll();
    }

    /** Waits until the value is set, then gives it. */
    public synchronized T get() throws InterruptedException {
        // A loop, because wait may return without a notify.
        while (!set) {
            wait();
        }
        return value;
    }
}
