/*
 * Stand-in for the native V8 library's object handle: the object lives in Rhino.
 */
package org.lormerex.autojspro.v8.j2v8;

import app.v8.callback.JsCallback;
import app.v8.callback.JsVoidCallback;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ScriptRuntime;

public class V8Object extends V8Value {

    V8Object(V8 v8, Object value) {
        super(v8, value);
    }

    public V8Object(V8 v8) {
        this(v8, v8.js(cx -> cx.newObject(v8.scope())));
    }

    Scriptable object() {
        return (Scriptable) js();
    }

    @Override
    public int getV8Type() {
        return 6;
    }

    public V8Object twin() {
        return new V8Object(v8, js());
    }

    private V8Object put(String key, Object value) {
        v8.js(cx -> {
            ScriptableObject.putProperty(object(), key, v8.toJs(value));
            return null;
        });
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    public V8Object addUndefined(String key) {
        return put(key, V8.getUndefined());
    }

    public Object get(String key) {
        return v8.js(cx -> v8.toJava(ScriptableObject.getProperty(object(), key)));
    }

    public V8Object getObject(String key) {
        return (V8Object) get(key);
    }

    /** The property as a string; null when it is null or undefined. */
    public String getString(String key) {
        return v8.js(cx -> {
            Object value = ScriptableObject.getProperty(object(), key);
            return value == null || value instanceof org.mozilla.javascript.Undefined
                    || value == Scriptable.NOT_FOUND ? null : ScriptRuntime.toString(value);
        });
    }

    public V8Object registerJavaMethod(JsCallback callback, String name) {
        return put(name, v8.function(name, callback));
    }

    public V8Object registerJavaMethod(JsVoidCallback callback, String name) {
        return put(name, v8.function(name, callback));
    }

    public V8Object setPrototype(V8Object prototype) {
        object().setPrototype(prototype.object());
        return this;
    }

    private Object call(String name, V8Array args) {
        return v8.js(cx -> v8.toJava(ScriptableObject.callMethod(cx, object(), name, V8Array.elements(cx, args))));
    }

    public V8Object executeObjectFunction(String name, V8Array args) {
        return (V8Object) call(name, args);
    }

    /**
     * The call's result is cast here, so a result that is not a Java String throws
     * ClassCastException, and a null result comes back as null; J2V8 throws V8ResultUndefined when
     * the function does not return a string.
     */
    public String executeStringFunction(String name, V8Array args) {
        return (String) call(name, args);
    }

    public void executeVoidFunction(String name, V8Array args) {
        Object result = call(name, args);
        if (result instanceof V8Value) {
            ((V8Value) result).release();
        }
    }

    /** JavaScript's undefined: one shared handle that is never released. */
    static final class Undefined extends V8Object {
        Undefined() {
            super(null, org.mozilla.javascript.Undefined.instance);
        }

        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public int getV8Type() {
            return 99;
        }

        @Override
        public void release() {
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
