/*
 * Converts a Java throwable into its full stack-trace text with Android's Log, through a static
 * helper on a singleton.
 */
package org.lormerex.autojspro.v8.util;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
public final class JavaException {

    public static final JavaException INSTANCE = new JavaException();

    private JavaException() {
    }

    public static final String getMessage(Throwable exception) {
        return Log.getStackTraceString(exception);
    }
}
