/*
 * Stand-in for the native V8 library's array handle: the array lives in Rhino.
 */
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class V8Array extends V8Object {

    V8Array(V8 v8, Object value) {
        super(v8, value);
    }

    public V8Array(V8 v8) {
        this(v8, v8.js(cx -> cx.newArray(v8.scope(), 0)));
    }

    static Object[] elements(Context cx, V8Array array) {
        return array == null ? ScriptRuntime.emptyArgs : cx.getElements(array.object());
    }

    @Override
    public int getV8Type() {
        return 5;
    }

    public int length() {
        return (int) ((NativeArray) object()).getLength();
    }

    public Object get(int index) {
        return v8.js(cx -> v8.toJava(object().get(index, object())));
    }

    public String getString(int index) {
        return v8.js(cx -> ScriptRuntime.toString(object().get(index, object())));
    }

    /**
     * Any element is converted with ToInt32 (undefined gives 0, 3.7 gives 3), unlike J2V8, which
     * throws V8ResultUndefined for an element that is not an integer.
     */
    public int getInteger(int index) {
        return v8.js(cx -> ScriptRuntime.toInt32(object().get(index, object())));
    }

    public V8Object getObject(int index) {
        return (V8Object) get(index);
    }

    public V8Array getArray(int index) {
        return (V8Array) get(index);
    }

    public V8Array push(Object value) {
        v8.js(cx -> {
            Scriptable array = object();
            array.put(length(), array, v8.toJs(value));
            return null;
        });
        return this;
    }
}
