/*
 * JS callback for Java method calls that unpacks args as object, method id and argument array,
 * counts the call in MethodInvoker.stats, and delegates to invokeMethod.
 */
package app.v8.bridge;

import android.os.SystemClock;

import app.v8.callback.JsCallback;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class TimedMethodHandler implements JsCallback {
    public final MethodInvoker invoker;

    public TimedMethodHandler(MethodInvoker methodInvoker) {
        this.invoker = methodInvoker;
    }

    @Override
    public final Object invoke(V8Object receiver, V8Array args) throws NoSuchMethodException {
        // startNanos must be 0 on entry; a nonzero value means an earlier timing was left open,
        // and the call fails with IllegalStateException.
        if (!(MethodInvoker.stats.startNanos == 0)) {
            throw new IllegalStateException(
                    "Check failed.");
        }
        MethodInvoker.stats.startNanos = SystemClock.elapsedRealtimeNanos();
        try {
            V8Object jsObject = args.getObject(0);
            int id = args.getInteger(1);
            V8Array methodArgs = args.getArray(2);
            CallStats stats = MethodInvoker.stats;
            // The timer closes before invokeMethod runs, so only the unpacking of args is timed;
            // for example, a start of 1000 and a current time of 1500 add 500 to totalNanos.
            stats.totalNanos = (stats.totalNanos + SystemClock.elapsedRealtimeNanos()) - stats.startNanos;
            stats.startNanos = 0;
            stats.count++;
            return MethodInvoker.invokeMethod(invoker, jsObject, id, methodArgs);
        } catch (Throwable th) {
            // Errors are printed and then rethrown unchanged.
            th.printStackTrace();
            throw th;
        }
    }

}
