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
    try {
      overlayMethod = LegacyOverlayChecker.class.getDeclaredMethod("a", Context.class, int.class);
      overlayMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
        e.printStackTrace();
    }
  }

    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays exists only from API 23, so older releases ask the legacy
        // checker.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        return LegacyOverlayChecker.a(context, 24);
    }

    public static void openOverlaySettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, needed when context is not an
                // Activity.
                context.startActivity(intent.addFlags(268435456));
            } else {
                AppUtils.openAppSettings(context, context.getPackageName());
            }
        } catch (Exception e) {
            AppUtils.openAppSettings(context, context.getPackageName());
        }
    }
}
