/*
 * Stand-in for an outside toast library's wrapper: holds the Toast to show.
 */
package widget.toast.compat.wrap;

import android.widget.Toast;

public class ToastWrapper {
    public final Toast toast;

    public ToastWrapper(Toast toast) {
        this.toast = toast;
    }
}
