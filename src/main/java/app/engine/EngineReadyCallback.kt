package app.engine

import app.v8.PlutoV8Runtime
import app.v8.bridge.V8Extensions
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value

/**
 * Once the runtime is up, hooks process' uncaught errors into the engine's PlutoJS.pendingError.
 */
class EngineReadyCallback(private val engine: PlutoJsEngine) : PlutoJS.ReadyCallback {
    override fun onReady(host: PlutoV8Runtime, global: V8Object, requireFunction: V8Function) {
        // Registered for process "uncaughtException"; the error is stored as pendingError instead
        // of being thrown back into the script.
        val listener = V8Function(host) { _, args ->
            val error = args.get(0)
            engine.plutoJs.pendingError = toThrowable(error)
            (error as? V8Value)?.release()
            null
        }
        val args = V8Extensions.v8ArrayOf(host, "uncaughtException", listener)
        // The result of on is released at once, then the argument array and the listener handle.
        global.executeObjectFunction("on", args).release()
        args.release()
        listener.release()
    }

    /** The Java exception a script error keeps, or one that carries the error's text. */
    private fun toThrowable(error: Any?): Throwable {
        // An error that is not an object, such as a thrown string, keeps only its text.
        if (error !is V8Object) {
            return RuntimeException(error.toString())
        }
        return error.get("javaException") as? Throwable
            ?: RuntimeException(error.executeStringFunction("toString", null))
    }
}
