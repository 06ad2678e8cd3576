/*
 * JS callback that writes a field from args laid out as object, field id and new value, then frees
 * the handles it took from args.
 */
package app.v8.bridge;

import app.v8.callback.JsVoidCallback;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class FieldSetHandler implements JsVoidCallback {
    public final FieldAccessor fieldAccessor;

    public FieldSetHandler(FieldAccessor fieldAccessor) {
        this.fieldAccessor = fieldAccessor;
    }

    @Override
    public final void invoke(V8Object receiver, V8Array args) {
        int id = args.getInteger(1);
        // Depending on the value, this can be a V8Value handle or a plain Java value; only a
        // V8Value is closed afterwards.
        Object jsValue = args.get(2);
        V8Object jsObject = args.getObject(
                0
        );
        try {
            FieldAccessor.setFieldValue(fieldAccessor, jsObject, id, jsValue);
        } catch (Throwable th) {
            // On failure both handles are freed before rethrowing, matching the success path.
            if (jsObject != null) {
                try {
                    jsObject.release();
                } catch (Throwable ignored) {
                }
            }
            if (jsValue instanceof V8Value) {
                ((V8Value) jsValue).close();
            }
            throw th;
        }
        if (jsObject != null) {
            jsObject.release();
        }
        // The value is closed after the set; if the set throws, it is closed above.
        if (jsValue instanceof V8Value) {
            ((V8Value) jsValue).close();
        }
    }

}
