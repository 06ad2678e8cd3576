/*
 * Stand-in for an outside support library's overlay check before API 23: asks AppOpsManager
 * whether the app may use the given operation.
 */
package support.compat.ops;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

public final class LegacyOverlayChecker {
    private LegacyOverlayChecker() {
    }

    public static boolean a(Context context, int op) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Object mode = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
            return (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
