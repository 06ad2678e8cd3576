/*
 * Runs scripts on Rhino through one ContextFactory whose contexts are set to ES6 and interpreted
 * mode. init builds the shared scope that put and doExecution then work in, so it has to come
 * first. forceStop only sets a volatile flag. The factory's instruction observer checks that flag
 * and throws CancellationException inside the running script.
 */
package com.stardust.lormerex.engine;

import com.stardust.lormerex.script.JavaScriptSource;

import java.util.Map;
import java.util.concurrent.CancellationException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs scripts with Rhino (interpreted, ES6, with Java access); forceStop ends a running script at
 * its next instruction check.
 */
public class RhinoJavaScriptEngine extends JavaScriptEngine {
    private volatile boolean stopped;
    private Scriptable scope;

    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Level -1 is Rhino's interpreted mode, which instruction observation needs.
            cx.setOptimizationLevel(-1);
            // The observer is called about every 1000 instructions, so a stop takes effect within
            // roughly that many.
            cx.setInstructionObserverThreshold(1000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (stopped) {
                // The flag is never cleared, so once it is set, every later run on this engine is
                // cancelled too.
                throw new CancellationException("script stopped");
            }
        }
    };

    public RhinoJavaScriptEngine(Map<String, Object> engineArgs) {
        super(engineArgs);
    }

    /** The engine whose script runs in the given Context, or null. */
    public static RhinoJavaScriptEngine of(Context cx) {
        // Reads the engine that doExecution stored under the class key, and gives null for a
        // context that never ran doExecution.
        return (RhinoJavaScriptEngine) cx.getThreadLocal(RhinoJavaScriptEngine.class);
    }

    @Override
    public void init() {
        // factory.call enters a Context just for the lambda and exits it afterwards, while the
        // scope it returns is kept for later calls.
        scope = factory.call(Context::initStandardObjects);
    }

    @Override
    public void put(String name, Object value) {
        factory.call(cx -> {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
            return null;
        });
    }

    @Override
    public Object doExecution(JavaScriptSource source) {
        return factory.call(cx -> {
            // Stored so that code reached from this script, such as VMBridge_custom, can find the
            // engine through of(cx).
            cx.putThreadLocal(RhinoJavaScriptEngine.class, this);
            // Line numbers count from 1, and the source's toString, which is the file path for a
            // file source, names the script in errors.
            return cx.evaluateString(scope, source.getScript(), source.toString(), 1, null);
        });
    }

    @Override
    public void forceStop() {
        stopped = true;
    }
}
