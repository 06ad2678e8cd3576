/*
 * Kotlin zero-argument lambda returning the declared field d of a fixed class, made accessible;
 * any failure is rethrown unchanged.
 */
package app.v8.bridge;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MirrorFieldSupplier extends Lambda<Field> implements Function0<Field> {
    public static final MirrorFieldSupplier INSTANCE = new MirrorFieldSupplier();

    public MirrorFieldSupplier() {
        super(0);
    }

    @Override
    public final Field invoke() {
        try {
            Field field = j.a.a.a.h.m.a.a.class.getDeclaredField("d");
            field.setAccessible(true);
            return field;
        } catch (Throwable th) {
            // rethrow throws the original throwable itself; the RuntimeException return type only
            // lets this throw statement compile.
            throw rethrow(th);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
