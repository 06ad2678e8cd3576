/*
 * Checks whether the app may draw overlays and opens the screen that grants it. On Android M and
 * later it uses the platform overlay APIs; older versions use LegacyOverlayChecker.a with a fixed
 * argument and the app settings page.
 */
package app.util.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.common.base.util.AppUtils;

import java.lang.reflect.Method;

import support.compat.ops.LegacyOverlayChecker;

public class OverlayPermissions {
  public static Method overlayMethod;

  static {
    // A missing method only prints a trace, leaving overlayMethod null.
    try {
      overlayMethod = LegacyOverlayChecker.class.getDeclaredMethod("a", Context.class, int.class);
      overlayMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
        e.printStackTrace();
    }
  }

    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return LegacyOverlayChecker.a(context, 24);
    }

    public static void openOverlaySettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                // The package URI makes the settings screen open on this app's entry.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                AppUtils.openAppSettings(context, context.getPackageName());
            }
        } catch (Exception e) {
            // Any failure, such as no activity able to handle the intent, falls back to the app
            // settings page.
            AppUtils.openAppSettings(context, context.getPackageName());
        }
    }
}
