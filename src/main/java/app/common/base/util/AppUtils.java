/*
 * Static helpers over Android services: bit-flag tests, lazy values, wrapped toasts, opening the
 * app's settings page, a guard against the main thread, and plain-text clipboard access. Each
 * method stands alone, and the clipboard pair reads and writes the primary clip through the
 * context's clipboard service.
 */
package app.common.base.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import widget.toast.compat.wrap.ToastWrapper;

public final class AppUtils {
    private AppUtils() {
    }

    public static boolean hasFlag(int value, int flag) {
        // True only when every bit of flag is set in value: hasFlag(0b110, 0b100) is true and
        // hasFlag(0b110, 0b101) is false; a zero flag always passes.
        return (value & flag) == flag;
    }

    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        return LazyKt.lazy(initializer);
    }

    public static ToastWrapper makeToast(Context context, int textResId, int duration) {
        return new ToastWrapper(Toast.makeText(context, textResId, duration));
    }

    /** Opens the details screen of the app in the system settings. */
    public static void openAppSettings(Context context, String packageName) {
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
        // activity, such as the application context.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void ensureWorkerThread() {
        // Compares loopers, so it throws only on the main thread and passes on any other thread,
        // even one with no looper, where myLooper gives null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("must not be called on the main thread");
        }
    }

    public static void setClip(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever clip was there with a single plain-text item.
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** The clipboard's text; empty when it holds nothing. */
    public static CharSequence getClip(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item is read, and coerceToText turns a non-text item, such as a URI or an
        // intent, into text.
        return clip == null || clip.getItemCount() == 0 ? "" : clip.getItemAt(0).coerceToText(context);
    }
}
