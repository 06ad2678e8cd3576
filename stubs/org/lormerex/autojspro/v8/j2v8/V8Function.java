/*
 * Stand-in for the native V8 library's function handle: the function lives in Rhino.
 */
package org.lormerex.autojspro.v8.j2v8;

import app.v8.callback.JsCallback;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {

    V8Function(V8 v8, Object value) {
        super(v8, value);
    }

    /** A JavaScript function that calls the Java callback. */
    public V8Function(V8 v8, JsCallback callback) {
        this(v8, v8.function("javaCallback", callback));
    }

    @Override
    public int getV8Type() {
        return 7;
    }

    @Override
    public V8Function twin() {
        return new V8Function(v8, js());
    }

    /** Calls the function with receiver as this (the global object when null). */
    public Object call(V8Object receiver, V8Array args) {
        return v8.js(cx -> {
            Scriptable self = receiver == null ? v8.scope() : receiver.object();
            return v8.toJava(((Function) js()).call(cx, v8.scope(), self, V8Array.elements(cx, args)));
        });
    }
}
