package com.stardust.lormerex.engine;

import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.lormerex.runtime.api.Console;
import com.stardust.lormerex.script.JavaScriptSource;

import java.util.Map;

/**
 * A script engine: init, then doExecution for each script, then destroy, all on one thread;
 * forceStop may come from any thread.
 */
public abstract class JavaScriptEngine {
    private final Map<String, Object> engineArgs;
    private ScriptRuntime runtime;

    protected JavaScriptEngine(Map<String, Object> engineArgs) {
        this.engineArgs = engineArgs;
    }

    public Map<String, Object> getEngineArgs() {
        return engineArgs;
    }

    public ScriptRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(ScriptRuntime runtime) {
        this.runtime = runtime;
        // Links both ways; getConsole and ScriptRuntime.exit throw NullPointerException until this
        // has been called.
        runtime.engine = this;
    }

    /**
     * Does nothing here; subclasses set up their state in it.
     */
    public void init() {
    }

    /**
     * An engine that doesn't override this drops every event.
     */
    public void emit(String event, Object... args) {
    }

    public Console getConsole() {
        return runtime.console;
    }

    /** Makes the value a global of the scripts. */
    public abstract void put(String name, Object value);

    public abstract Object doExecution(JavaScriptSource source);

    /**
     * May be called from a thread other than the one running the script.
     */
    public abstract void forceStop();

    public void destroy() {
    }
}
