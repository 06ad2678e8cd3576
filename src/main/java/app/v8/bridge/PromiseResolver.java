/*
 * Runs on the V8 thread after a posted call succeeds: it frees the argument references and the JS
 * handles held by the task, then resolves the task's promise.
 */
package app.v8.bridge;

import org.lormerex.autojspro.v8.j2v8.V8;

/**
 * a task that resolves a promise when the original method call finished
 */
public final class PromiseResolver implements Runnable {

    public final Object result;
    public final MethodInvoker.InvokeTask task;

    public PromiseResolver(MethodInvoker.InvokeTask task, Object result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        V8Bridge v8Java = task.outer.v8Java;
        v8Java.releaseReferences(task.args, false);
        task.jsArgs.close();
        task.jsObject.close();
        // Void methods resolve to undefined, since Method.invoke returns null for them.
        task.promise.resolve(
                task.method.getReturnType() == Void.TYPE ? V8.getUndefined() : result
        );
    }
}
