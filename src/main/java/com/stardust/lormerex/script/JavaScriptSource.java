package com.stardust.lormerex.script;

/**
 * The source of a script.
 */
public abstract class JavaScriptSource {
    /**
     * Subclasses also override toString, which RhinoJavaScriptEngine uses as the source name.
     */
    public abstract String getScript();
}
