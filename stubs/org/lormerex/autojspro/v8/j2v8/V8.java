/*
 * Stand-in for the native V8/Node library (not available here): each runtime is a Rhino global
 * scope (interpreted mode, ES6) on the thread that created it, with a task queue that the message
 * loop pump (PlutoJS._pumpMessageLoop through stubs/native/v8.c) runs, and Node's process, console
 * and require.
 */
package org.lormerex.autojspro.v8.j2v8;

import app.v8.api.HandleListener;
import app.v8.callback.JsCallback;
import app.v8.callback.JsVoidCallback;
import com.stardust.pio.PFiles;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.lormerex.autojspro.v8.util.JavaException;
import org.lormerex.autojspro.v8.util.NativeLogger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class V8 extends V8Object {
    static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, V8> runtimes = new ConcurrentHashMap<>();
    private static final V8Object UNDEFINED = new Undefined();

    /** Node's process and console; post, log and error are Java functions. */
    private static final String NODE = "(function (global, post, log, error) {\n"
            + "  var listeners = {}, slice = Array.prototype.slice;\n"
            + "  global.process = {\n"
            + "    nextTick: function (fn) { var args = slice.call(arguments, 1); post(function () { fn.apply(null, args); }); },\n"
            + "    on: function (name, fn) { (listeners[name] = listeners[name] || []).push(fn); return this; },\n"
            + "    emit: function (name) {\n"
            + "      var args = slice.call(arguments, 1), fns = listeners[name] || [];\n"
            + "      fns.forEach(function (fn) { fn.apply(global.process, args); });\n"
            + "      return fns.length > 0;\n"
            + "    }\n"
            + "  };\n"
            + "  function line(args) { return slice.call(args).map(String).join(' '); }\n"
            + "  global.console = {\n"
            + "    log: function () { log(line(arguments)); },\n"
            + "    error: function () { error(line(arguments)); }\n"
            + "  };\n"
            + "})";

    protected final Map<Long, V8Value> v8WeakReferences = new HashMap<>();
    private final List<HandleListener> listeners = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
    private final Thread thread = Thread.currentThread();
    private final Map<String, Scriptable> modules = new HashMap<>();
    private volatile boolean terminating;

    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(1000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (terminating) {
                throw new Terminated();
            }
        }
    };

    public interface c_2 {
        /** Called once Node's globals exist, before the main file runs. */
        void a(V8Object process, V8Function require);
    }

    /** Ends running JavaScript; neither JavaScript nor the callbacks on its way can catch it. */
    static final class Terminated extends Error {
        Terminated() {
            super("Script execution terminated");
        }
    }

    private static final class HandleReference extends WeakReference<Object> {
        final long handle;

        HandleReference(Object referent, ReferenceQueue<Object> queue, long handle) {
            super(referent, queue);
            this.handle = handle;
        }
    }

    public V8(String globalAlias) {
        super(null, null);
        v8 = this;
        value = js(cx -> {
            ScriptableObject scope = cx.initSafeStandardObjects();
            scope.put(globalAlias, scope, scope);
            return scope;
        });
        runtimes.put(objectHandle, this);
    }

    public static V8Object getUndefined() {
        return UNDEFINED;
    }

    Scriptable scope() {
        return (Scriptable) value;
    }

    /** Runs the action in this runtime's Rhino context; microtasks run when the outermost call ends. */
    <T> T js(ContextAction<T> action) {
        checkThread();
        boolean outermost = Context.getCurrentContext() == null;
        return factory.call(cx -> {
            T result = action.run(cx);
            if (outermost) {
                cx.processMicrotasks();
            }
            return result;
        });
    }

    public void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new Error("Invalid V8 thread access: the runtime belongs to " + thread.getName());
        }
    }

    public long getV8RuntimePtr() {
        return objectHandle;
    }

    public void addReferenceHandler(HandleListener listener) {
        listeners.add(listener);
    }

    void handleCreated(V8Value value) {
        for (HandleListener listener : listeners) {
            listener.onHandleCreated(value);
        }
    }

    void handleDisposed(V8Value value) {
        for (HandleListener listener : listeners) {
            listener.onHandleDisposed(value);
        }
    }

    /** Rhino value to the Java form a V8 handle API gives. */
    Object toJava(Object js) {
        if (js == null) {
            return null;
        }
        if (js instanceof org.mozilla.javascript.Undefined || js == Scriptable.NOT_FOUND) {
            return UNDEFINED;
        }
        if (js instanceof Boolean || js instanceof String) {
            return js;
        }
        if (js instanceof Number) {
            double d = ((Number) js).doubleValue();
            return d == (int) d && !(d == 0 && 1 / d < 0) ? (Object) (int) d : (Object) d;
        }
        if (js instanceof CharSequence) {
            return js.toString();
        }
        if (js instanceof Wrapper) {
            return ((Wrapper) js).unwrap();
        }
        if (js instanceof NativeArray) {
            return new V8Array(this, js);
        }
        if (js instanceof Function) {
            return new V8Function(this, js);
        }
        if (js instanceof Scriptable) {
            return new V8Object(this, js);
        }
        return js.toString();
    }

    /** Java value (a V8 handle or a primitive) to Rhino. */
    Object toJs(Object java) {
        if (java instanceof V8Value) {
            return ((V8Value) java).js();
        }
        if (java == null || java instanceof Number || java instanceof String || java instanceof Boolean
                || java instanceof Scriptable) {
            return java;
        }
        throw new IllegalArgumentException("not a V8 value: " + java);
    }

    /** A JavaScript function that hands its this and arguments to the Java callback. */
    Function function(String name, Object callback) {
        return js(cx -> new LambdaFunction(scope(), name, 0, (c, scope, self, args) -> {
            V8Object receiver = (V8Object) toJava(self == null ? scope() : self);
            V8Array parameters = new V8Array(this, c.newArray(scope(), args));
            Object result = null;
            try {
                if (callback instanceof JsCallback) {
                    result = ((JsCallback) callback).invoke(receiver, parameters);
                } else {
                    ((JsVoidCallback) callback).invoke(receiver, parameters);
                }
                return result == null ? null : toJs(result);
            } catch (RhinoException | Terminated e) {
                throw e;
            } catch (Throwable e) {
                throw new JavaScriptException(error(c, JavaException.getMessage(e), e), null, 0);
            } finally {
                receiver.release();
                parameters.release();
                if (result instanceof V8Value) {
                    ((V8Value) result).release();
                }
            }
        }));
    }

    /** A JavaScript Error that keeps the Java Throwable as javaException. */
    private Scriptable error(Context cx, String message, Throwable cause) {
        Scriptable error = cx.newObject(scope(), "Error", new Object[]{message});
        ScriptableObject.putProperty(error, "javaException", Context.javaToJS(cause, scope()));
        return error;
    }

    public V8Object executeObjectScript(String source) {
        return (V8Object) js(cx -> toJava(cx.evaluateString(scope(), source, "script", 1, null)));
    }

    /**
     * Node's part: process, console and require (the main file's folder on its path), then the
     * callback, then the main file is queued.
     */
    public void createNodeRuntime(String file, c_2 callback) {
        js(cx -> {
            Function node = (Function) cx.evaluateString(scope(), NODE, "node", 1, null);
            node.call(cx, scope(), scope(), new Object[]{scope(),
                    new LambdaFunction(scope(), "post", 1, (c, s, self, args) -> {
                        post(() -> ((Function) args[0]).call(Context.getCurrentContext(), scope(), scope(), ScriptRuntime.emptyArgs));
                        return null;
                    }),
                    new LambdaFunction(scope(), "log", 1, (c, s, self, args) -> {
                        NativeLogger.log(ScriptRuntime.toString(args[0]));
                        return null;
                    }),
                    new LambdaFunction(scope(), "error", 1, (c, s, self, args) -> {
                        NativeLogger.error(ScriptRuntime.toString(args[0]));
                        return null;
                    })});
            File main = new File(file).getAbsoluteFile().getParentFile();
            Function require = require(main, main);
            scope().put("require", scope(), require);
            V8Object process = getObject("process");
            V8Function requireFunction = new V8Function(this, require);
            try {
                callback.a(process, requireFunction);
            } finally {
                process.release();
                requireFunction.release();
            }
            post(() -> require.call(Context.getCurrentContext(), scope(), scope(), new Object[]{file}));
            return null;
        });
    }

    /**
     * Node's require for a file in the folder from: the file (.js added when missing) runs as
     * function (exports, require, module, __filename, __dirname) in the global scope, once per
     * absolute path; ./ and ../ names resolve from the folder from, other relative names from main.
     */
    private Function require(File from, File main) {
        return new LambdaFunction(scope(), "require", 1, (cx, s, self, args) -> {
            String name = ScriptRuntime.toString(args[0]);
            File file = new File(name).isAbsolute() ? new File(name)
                    : new File(name.startsWith("./") || name.startsWith("../") ? from : main, name);
            String path = file.toPath().normalize().toString() + (name.endsWith(".js") ? "" : ".js");
            Scriptable module = modules.get(path);
            if (module == null) {
                String source;
                try {
                    source = PFiles.read(new File(path));
                } catch (UncheckedIOException e) {
                    throw ScriptRuntime.throwError(cx, scope(), "Cannot find module '" + name + "'");
                }
                module = cx.newObject(scope());
                Scriptable exports = cx.newObject(scope());
                module.put("exports", module, exports);
                modules.put(path, module);
                Function code = (Function) cx.evaluateString(scope(),
                        "(function (exports, require, module, __filename, __dirname) {" + source + "\n})", path, 1, null);
                String dir = new File(path).getParent();
                code.call(cx, scope(), exports, new Object[]{exports, require(new File(dir), main), module, path, dir});
            }
            return module.get("exports", module);
        });
    }

    public void post(Runnable task) {
        tasks.add(task);
    }

    public void runOrPost(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            post(task);
        }
    }

    /** Called through libv8's PlutoJS._pumpMessageLoop. */
    static boolean pumpMessageLoop(long runtimePtr, boolean awaitActivity) {
        return runtimes.get(runtimePtr).pump();
    }

    /**
     * Runs the queued tasks and their microtasks, and tells the runtime of values the engine
     * collected; a script error goes to process' uncaughtException listeners, or is thrown when
     * there are none. There is no I/O to wait for, so it never blocks; it answers whether tasks
     * remain.
     */
    private boolean pump() {
        for (HandleReference ref; (ref = (HandleReference) collected.poll()) != null; ) {
            weakReferenceReleased(ref.handle);
        }
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--) {
            Runnable task = tasks.poll();
            js(cx -> {
                try {
                    task.run();
                } catch (Terminated e) {
                    terminating = false;
                } catch (RhinoException e) {
                    Object error = e instanceof JavaScriptException ? ((JavaScriptException) e).getValue()
                            : error(cx, e.details(), e);
                    Object process = ScriptableObject.getProperty(scope(), "process");
                    if (!ScriptRuntime.toBoolean(ScriptableObject.callMethod(cx, (Scriptable) process, "emit",
                            new Object[]{"uncaughtException", error}))) {
                        throw e;
                    }
                }
                return null;
            });
        }
        return !tasks.isEmpty();
    }

    /** Stops the running script at its next instruction check; safe from any thread. */
    public void terminateExecution() {
        terminating = true;
    }

    /** Frees Node's environment: the queued tasks are dropped. */
    public void free() {
        tasks.clear();
    }

    /**
     * Locking does nothing in this stub, and the thread checkThread tests stays the creating
     * thread. In J2V8 the runtime's locker can be released and then acquired by another thread,
     * which becomes the owner.
     */
    protected void acquireLock(long v8ObjectHandle) {
    }

    protected void releaseLock(long v8ObjectHandle) {
    }

    /**
     * In J2V8, V8's own garbage collector frees weak values and calls weakReferenceReleased for
     * them. Here a Java WeakReference on the Rhino value is used instead, so a release is seen
     * only after the Java collector clears it and pump next runs.
     */
    protected void setWeak(long runtimePtr, long v8ValueObjectHandle) {
        V8Value handle = v8WeakReferences.get(v8ValueObjectHandle);
        handle.weak = new HandleReference(handle.value, collected, v8ValueObjectHandle);
        handle.value = null;
    }

    /** The engine collected a weakly held value. */
    protected void weakReferenceReleased(long v8ObjectHandle) {
        V8Value handle = v8WeakReferences.remove(v8ObjectHandle);
        if (handle != null) {
            handle.close();
        }
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public void release() {
        release(true);
    }

    /**
     * reportLeaks is ignored in this stub, which never throws. In J2V8, when it is true and
     * handles are still open, release throws an IllegalStateException saying how many Object(s)
     * still exist in runtime.
     */
    public void release(boolean reportLeaks) {
        checkThread();
        if (!released) {
            released = true;
            tasks.clear();
            runtimes.remove(objectHandle);
        }
    }
}
