package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs a Kotlin function where a Runnable is posted.
 */
public final class PostedRunnable implements Runnable {
    private final Function0<Unit> task;

    public PostedRunnable(Function0<Unit> task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The Unit result is dropped, and an exception from the function reaches the thread
        // running this.
        task.invoke();
    }
}
