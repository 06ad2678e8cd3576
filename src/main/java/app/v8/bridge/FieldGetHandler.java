/*
 * JS callback that reads a field; args holds the JS object at index 0 and the field id at index 1.
 */
package app.v8.bridge;

import app.v8.callback.JsCallback;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class FieldGetHandler implements JsCallback {
    public final FieldAccessor fieldAccessor;

    public FieldGetHandler(FieldAccessor fieldAccessor) {
        this.fieldAccessor = fieldAccessor;
    }

    @Override
    public final Object invoke(V8Object receiver, V8Array args) {
        int id = args.getInteger(1);
        V8Object jsObject = args.getObject(
                0
        );
        Object value;
        try {
            value = FieldAccessor.getFieldValue(fieldAccessor, jsObject, id);
        } catch (Throwable th) {
            // The object handle taken from args is released whether the read succeeds or throws; a
            // failing release on the error path is ignored so that the read error propagates.
            if (jsObject != null) {
                try {
                    jsObject.release();
                } catch (Throwable ignored) {
                }
            }
            throw th;
        }
        if (jsObject != null) {
            jsObject.release();
        }
        return value;
    }
}
