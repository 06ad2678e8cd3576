package app.v8.bridge;

import app.common.base.util.AppUtils;

import java.lang.reflect.Field;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class V8Extensions {

    /**
     * Built by MirrorFieldSupplier, whose reflection failures surface only when the value is
     * requested.
     */
    public static final Lazy<Field> objectHandleField = AppUtils.lazy(
            MirrorFieldSupplier.INSTANCE
    );

    static {
        // Finds V8Value.objectHandle and makes it accessible, then discards the Field; any failure
        // is rethrown unchecked and fails initialization of this class.
        try {
            Field declaredField = V8Value.class.getDeclaredField("objectHandle");
            Intrinsics.checkNotNullExpressionValue(declaredField, "getDeclaredField(\"objectHandle\")");
            declaredField.setAccessible(true);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Adds value under key, then releases value's Java handle; callers must not use value
     * afterwards.
     */
    public static final void addAndRelease(V8Object $this$addAndRelease, String key, V8Value value) {
        Intrinsics.checkNotNullParameter($this$addAndRelease, "$this$addAndRelease");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        $this$addAndRelease.add(key, value);
        value.release();
    }

   /**
    * True for String, Byte, Short, Integer, Long, Double, Float and Boolean; Character and other
    * Number types such as BigInteger give false.
    */
   public static final boolean isPrimitive(Object $this$isPrimitive) {
       Intrinsics.checkNotNullParameter($this$isPrimitive, "$this$isPrimitive");
       if ($this$isPrimitive.getClass().isPrimitive()) {
           return true;
       }
       if ($this$isPrimitive instanceof String || $this$isPrimitive instanceof Byte || $this$isPrimitive instanceof Short || $this$isPrimitive instanceof Integer || $this$isPrimitive instanceof Long || $this$isPrimitive instanceof Double || $this$isPrimitive instanceof Float || $this$isPrimitive instanceof Boolean) {
           return true;
       }
       return false;
   }

    /**
     * Same rule as addAndRelease: value is unusable once pushed.
     */
    public static final void pushAndRelease(V8Array $this$pushAndRelease, V8Value value) {
        Intrinsics.checkNotNullParameter($this$pushAndRelease, "$this$pushAndRelease");
        Intrinsics.checkNotNullParameter(value, "value");
        $this$pushAndRelease.push(value);
        value.release();
    }

    /**
     * The returned array is new and owned by the caller, who must release it.
     */
    public static final V8Array v8ArrayOf(V8 $this$v8ArrayOf, Object... elements) {
        Intrinsics.checkNotNullParameter($this$v8ArrayOf, "$this$v8ArrayOf");
        Intrinsics.checkNotNullParameter(elements, "elements");
        V8Array array = new V8Array($this$v8ArrayOf);
        for (Object element : elements) {
            array.push(element);
        }
        return array;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original throwable escapes unchanged; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
