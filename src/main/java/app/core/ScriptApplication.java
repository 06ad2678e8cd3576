package app.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The application: makes its context and the main-thread handler known to the engine.
 */
public class ScriptApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate, because Pref, ScriptEngineService and ScriptWebActivity read
        // these fields.
        AppContextHolder.applicationContext = this;
        AppContextHolder.handler = new Handler(Looper.getMainLooper());
    }
}
