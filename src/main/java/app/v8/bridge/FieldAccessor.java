/*
 * Maps numeric ids, assigned by ClassInfoProvider, to public reflected fields and reads or writes
 * them for JS. The receiver is the bridge registry's Java object for the JS handle, and values
 * cross the boundary through wrapAsV8Value on reads and fromV8Value on writes.
 */
package app.v8.bridge;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * A field accessor from JavaScript.
 *
 */
public final class FieldAccessor {

    public final V8Bridge v8Java;
    public final SparseArray<Field> fieldsById;
    public final AtomicInteger nextId;

    /**
     * An unknown id throws IllegalArgumentException. When the handle maps to no Java object and
     * the field is an instance field, undefined is returned instead of failing; static fields are
     * read with a null receiver.
     */
    public static final Object getFieldValue(FieldAccessor accessor, V8Object jsObject, int id) {
        try {
            Field field = accessor.fieldsById.get(id);
            if (field == null) {
                throw new IllegalArgumentException("field not found: id = " + id);
            }
            final Object object = accessor.v8Java.registry.getJavaObject(jsObject);
            if (object == null && !Modifier.isStatic(field.getModifiers())) {
                return accessor.v8Java.wrapAsV8Value(V8.getUndefined());
            }
            Object value = field.get(object);
            return accessor.v8Java.wrapAsV8Value(value);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final void setFieldValue(FieldAccessor accessor, V8Object jsObject, int id, Object jsValue) {
        try {
            Field field = accessor.fieldsById.get(id);
            if (field == null) {
                throw new IllegalArgumentException("field not found: id = " + id);
            }
            // There is no null-receiver check here, so for an instance field with no Java object,
            // Field.set throws NullPointerException, which is rethrown as it is.
            field.set(accessor.v8Java.registry.getJavaObject(jsObject), accessor.v8Java.fromV8Value(jsValue));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public FieldAccessor(V8Bridge v8Java) {
        this.v8Java = v8Java;
        this.fieldsById = new SparseArray<>();
        this.nextId = new AtomicInteger();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable, checked ones included, propagate without
        // wrapping, and the declared return type lets callers write throw rethrow(th).
        throw (T) thrown;
    }

}
