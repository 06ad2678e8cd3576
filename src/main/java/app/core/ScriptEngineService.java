package app.core;

import android.content.Context;

import app.engine.PlutoJsEngine;

import com.stardust.lormerex.engine.JavaScriptEngine;
import com.stardust.lormerex.engine.RhinoJavaScriptEngine;
import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.lormerex.runtime.api.Console;
import com.stardust.lormerex.script.JavaScriptFileSource;

import java.io.File;
import java.util.Collections;

/**
 * Starts scripts: each runs in its own thread, in a new engine with the global console.
 */
public final class ScriptEngineService {
    private static final ScriptEngineService INSTANCE = new ScriptEngineService();

    public final Console globalConsole = new Console();

    public static ScriptEngineService getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the file in the named engine ("v8" or "rhino") through init, execution and destroy,
     * and waits for it; a script error is thrown to the caller.
     */
    public void execute(String engineName, File file) throws Throwable {
        Context context = AppContextHolder.applicationContext;
        // A one-slot array lets the lambda hand back its error, and the join below makes that
        // write visible here.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            JavaScriptEngine engine;
            if ("v8".equals(engineName)) {
                engine = new PlutoJsEngine(context, globalConsole, Collections.emptyMap());
            } else if ("rhino".equals(engineName)) {
                engine = new RhinoJavaScriptEngine(Collections.emptyMap());
            } else {
                // An unknown name is reported like a script error, and no engine is created or
                // destroyed.
                failure[0] = new IllegalArgumentException("unknown engine: " + engineName);
                return;
            }
            // Set before init, because setRuntime also links the runtime back to this engine.
            engine.setRuntime(new ScriptRuntime(context, globalConsole));
            try {
                engine.init();
                engine.doExecution(new JavaScriptFileSource(file));
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                // destroy runs even after a failure, and its own error is kept only when nothing
                // failed before, so the first error wins.
                try {
                    engine.destroy();
                } catch (Throwable e) {
                    if (failure[0] == null) {
                        failure[0] = e;
                    }
                }
            }
        }, "script " + file.getName());
        thread.start();
        // Blocks the caller for the whole run of the script.
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
