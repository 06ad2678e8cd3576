/*
 * Forwards interface calls on a Java dynamic proxy to a V8 object, either the object itself when
 * it is a function or its property named after the method. callFunction passes the wrapped object
 * as receiver, moves arguments through a temporary V8 array, converts the result through the
 * bridge and releases every temporary handle; close releases the wrapped object.
 */
package app.v8.bridge;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class V8ProxyHandler implements InvocationHandler, Closeable {

    public final V8Bridge v8Java;
    /**
     * Released by close; calls after that reach a released handle.
     */
    public final V8Object v8Object;

    @Override
    public void close() {
        this.v8Object.release();
    }

    public V8ProxyHandler(V8Bridge v8Java, V8Object v8Object) {
        this.v8Java = v8Java;
        this.v8Object = v8Object;
    }

    public final Object callFunction(V8Function v8Function, Object[] args) {
        Object result;
        V8Array argArray;
        // A Java proxy passes null args for methods without parameters, so no V8 array is built.
        if (args == null) {
            result = v8Function.call(this.v8Object, null);
        } else {
            argArray = v8Java.toV8Array(args);
            try {
                result = v8Function.call(this.v8Object, argArray);
            } finally {
                argArray.release();
            }
        }
        // The result is converted before its handle is released, and plain Java results have no
        // handle to release.
        Object converted = v8Java.fromV8Value(result);
        if (result instanceof V8Value) {
            ((V8Value) result).release();
        }
        return converted;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Matched by name only, so any toString overload also returns the V8 object's text.
        if (Intrinsics.areEqual(method.getName(), "toString")) {
            return this.v8Object.toString();
        }
        // hashCode and equals keep Object's identity meaning, so a proxy can be a map key or a set
        // element.
        if (method.getDeclaringClass() == Object.class) {
            return Intrinsics.areEqual(method.getName(), "hashCode") ? (Object) System.identityHashCode(proxy) : (Object) (proxy == args[0]);
        }
        // A function proxy runs the same function for every interface method, whatever its name.
        if (this.v8Object instanceof V8Function) {
            return callFunction((V8Function) this.v8Object, args);
        } else {
            // Otherwise the property named like the method is called, and its handle is released
            // once the call returns or throws.
            Object function = this.v8Object.get(method.getName());
            if (function instanceof V8Function) {
                try {
                    return callFunction((V8Function) function, args);
                } finally {
                    ((V8Function) function).release();
                }
            } else {
                // A missing or non-function property is released when it is a V8 value, and the
                // call fails with NotImplementedError naming the method.
                if (function instanceof V8Value) {
                    ((V8Value) function).release();
                }
                throw new kotlin.NotImplementedError(method.toString());
            }
        }
    }
}
