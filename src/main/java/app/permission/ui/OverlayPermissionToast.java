/*
 * Runnable that opens the overlay permission settings screen for its context, then shows a short
 * toast with the text_no_floating_window_permission string; both steps use the context given at
 * construction.
 */
package app.permission.ui;

import android.content.Context;
import android.widget.Toast;

import app.common.base.util.AppUtils;
import app.script.core.R;
import app.util.overlay.OverlayPermissions;

public final class OverlayPermissionToast implements Runnable {
  public final Context context;

  public OverlayPermissionToast(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    OverlayPermissions.openOverlaySettings(context);
    AppUtils.makeToast(context, R.string.text_no_floating_window_permission, Toast.LENGTH_SHORT).toast.show();
  }
}
