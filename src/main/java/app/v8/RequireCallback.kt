package app.v8

import app.v8.bridge.V8Extensions
import app.v8.callback.JsCallback
import java.io.File
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * Requires the file through the runtime's require function: how a further script runs on an
 * engine whose runtime already exists.
 */
class RequireCallback(private val plutoJs: PlutoJS, private val file: File) : JsCallback {
    override fun invoke(receiver: V8Object, args: V8Array): Any? {
        val requireArgs = V8Extensions.v8ArrayOf(plutoJs.host, file.absolutePath)
        try {
            // The receiver is null. requireArgs is released even when require throws, and the
            // returned value is left for the caller.
            return plutoJs.requireFunction.call(null, requireArgs)
        } finally {
            requireArgs.release()
        }
    }
}
