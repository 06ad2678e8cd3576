package app.core;

import android.content.Context;
import android.os.Handler;

/**
 * The application context and a handler on the main thread, set when the application starts.
 */
public final class AppContextHolder {
    /**
     * Null until ScriptApplication.onCreate has run.
     */
    public static Context applicationContext;
    public static Handler handler;

    private AppContextHolder() {
    }
}
