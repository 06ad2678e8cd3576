/*
 * Helpers for moving Java values into V8 objects and arrays. addAndRelease and pushAndRelease
 * store a value and then release the caller's handle to it, so the value must not be used
 * afterwards; v8ArrayOf returns a new array handle that the caller owns. objectHandleField wraps
 * MirrorFieldSupplier in a Kotlin Lazy.
 */
package app.v8.bridge;

import app.common.base.util.AppUtils;

import java.lang.reflect.Field;

import kotlin.Lazy;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class V8Extensions {

    public static final Lazy<Field> objectHandleField = AppUtils.lazy(
            MirrorFieldSupplier.INSTANCE
    );

    static {
        // If objectHandle cannot be found or made accessible, the throwable escapes static
        // initialization, so loading this class fails.
        try {
            Field declaredField = V8Value.class.getDeclaredField("objectHandle");
            declaredField.setAccessible(true);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final void addAndRelease(V8Object object, String key, V8Value value) {
        object.add(key, value);
        value.release();
    }

   /**
    * A null value throws NullPointerException at getClass; Character is not among the accepted box
    * types.
    */
   public static final boolean isPrimitive(Object value) {
       if (value.getClass().isPrimitive()) {
           return true;
       }
       if (value instanceof String || value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float || value instanceof Boolean) {
           return true;
       }
       return false;
   }

    public static final void pushAndRelease(V8Array array, V8Value value) {
        array.push(value);
        value.release();
    }

    public static final V8Array v8ArrayOf(V8 v8, Object... elements) {
        V8Array array = new V8Array(v8);
        for (Object element : elements) {
            array.push(element);
        }
        return array;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
