/*
 * Bundles the shared pieces of one JS-to-Java bridge: the V8Bridge, its runtime, the JS bridge's
 * "prototypes" and "constructors" objects, and one method registry and one field registry, both
 * built on the same bridge. callFindClass asks the JS side to load a class by its binary name
 * through the bridge's findClass function.
 */
package app.v8.bridge;

import app.v8.PlutoV8Runtime;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * The context of the V8Java implementation.
 *
 * BridgeContext is the glue that combines the method invoker and the
 * field accessor together.
 */
public final class BridgeContext {

    public final V8Bridge v8Java;

    public final MethodInvoker methodRegistry;
    public final FieldAccessor fieldRegistry;

    public final PlutoV8Runtime executor;

    public final V8Object prototypes;
    public final V8Object constructors;

    public BridgeContext(V8Bridge v8Java) {
        this.v8Java= v8Java;
        this.executor = this.v8Java.v8;
        this.prototypes = this.v8Java.getJsBridge().getObject("prototypes");
        this.constructors = this.v8Java.getJsBridge().getObject("constructors");
        this.methodRegistry = new MethodInvoker(this.v8Java);
        this.fieldRegistry = new FieldAccessor(this.v8Java);
    }

    public final void callFindClass(Class<?> clazz) {
        String className = clazz.getName();
        V8Array args = V8Extensions.v8ArrayOf(this.executor, className);
        try {
            this.v8Java.getJsBridge().executeVoidFunction("findClass", args);
        } catch (Throwable th) {
            // The argument array is released on both paths; a failure while releasing is swallowed
            // so that the original error is the one rethrown.
            try {
                args.release();
            } catch (Throwable ignored) {
            }
            throw th;
        }
        args.release();
    }
}
