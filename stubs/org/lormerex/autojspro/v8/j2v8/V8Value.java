/*
 * Stand-in for the native V8 library's value handle (libv8 is not available here): each handle
 * points at a value of the Rhino engine that runs the JavaScript in its place.
 */
package org.lormerex.autojspro.v8.j2v8;

import java.lang.ref.WeakReference;

import org.mozilla.javascript.Scriptable;

public abstract class V8Value {
    public final long objectHandle;
    V8 v8;
    Object value;
    WeakReference<Object> weak;
    boolean released;

    V8Value(V8 v8, Object value) {
        this.v8 = v8;
        this.value = value;
        this.objectHandle = V8.handles.incrementAndGet();
        if (v8 != null) {
            v8.handleCreated(this);
        }
    }

    /** The Rhino value behind this handle. */
    Object js() {
        if (weak != null) {
            return weak.get();
        }
        if (released) {
            throw new IllegalStateException("Object released");
        }
        return value;
    }

    public boolean isUndefined() {
        return false;
    }

    public boolean isReleased() {
        return released;
    }

    public abstract int getV8Type();

    /** Lets the engine collect the value once scripts no longer reach it; the runtime is told then. */
    public V8Value setWeak() {
        v8.v8WeakReferences.put(objectHandle, this);
        v8.setWeak(v8.getV8RuntimePtr(), objectHandle);
        return this;
    }

    public void release() {
        if (!released) {
            released = true;
            value = null;
            v8.handleDisposed(this);
        }
    }

    public void close() {
        release();
    }

    @Override
    public String toString() {
        Object js = released && weak == null ? null : js();
        return getClass().getSimpleName() + "#" + objectHandle
                + (js instanceof Scriptable ? " [" + ((Scriptable) js).getClassName() + "]" : "");
    }
}
