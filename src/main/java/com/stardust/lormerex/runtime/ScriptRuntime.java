package com.stardust.lormerex.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stardust.lormerex.engine.JavaScriptEngine;
import com.stardust.lormerex.runtime.api.Console;

/**
 * What a running script has of the app: its console, a handler on the UI thread, and the engine
 * that runs it.
 */
public class ScriptRuntime {
    public final UiHandler uiHandler;
    public final Console console;
    /**
     * Set by JavaScriptEngine.setRuntime, and null until then.
     */
    public JavaScriptEngine engine;

    public ScriptRuntime(Context context, Console console) {
        this.uiHandler = new UiHandler(context);
        this.console = console;
    }

    /** Ends the script after a failure: the error goes to the console and the engine stops. */
    public void exit(Throwable error) {
        // A null error is logged as "null".
        console.error(String.valueOf(error));
        // Only asks the engine to stop: Rhino stops at its next instruction check, not at once.
        engine.forceStop();
    }

    /** A handler on the main thread that knows the app's context. */
    public static final class UiHandler extends Handler {
        private final Context context;

        public UiHandler(Context context) {
            // Always the main looper, whichever thread builds the runtime.
            super(Looper.getMainLooper());
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
