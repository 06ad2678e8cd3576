/*
 * Runs during node startup for one PlutoJS: keeps a duplicate of require, creates the
 * V8LormeRexGlobal environment and calls its boot script with jsBridge, the built-in objects and
 * require. The boot result becomes the global object, and the ready callback, if any, runs last.
 */
package app.v8

import app.v8.bridge.ReleaseScope
import app.v8.bridge.V8Extensions
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.V8LormeRexGlobal
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * Runs inside node startup: installs the require function and the V8LormeRexGlobal environment
 * before user code runs, then signals readiness.
 */
class NodeBootstrap(
    private val plutoJs: PlutoJS,
    private val startupCallback: PlutoJS.ReadyCallback?,
    private val runtime: PlutoV8Runtime
) : V8.c_2 {
    override fun a(process: V8Object, require: V8Function) {
        // init require
        plutoJs.requireFunction = require.twin()
        // init v8autojs
        val global = V8LormeRexGlobal(plutoJs)
        plutoJs.v8LormeRex = global
        val v8Java = plutoJs.host.bridge.jsBridge
        // The scope is closed when the block ends, even on throw; the temporaries are registered
        // with it, while the returned global is not.
        ReleaseScope().use { scope ->
            val v8LormeRexBoot = global.host.executeObjectScript(V8LormeRexGlobal.bootScript) as V8Function
            scope.releasables.add(v8LormeRexBoot)
            val builtInObjects =
                with(global.host.bridge) { V8LormeRexGlobal.BuiltInObjects(global.plutoJs).toJsObject() } as V8Object
            scope.releasables.add(builtInObjects)
            val args = V8Extensions.v8ArrayOf(global.host, v8Java, builtInObjects, require)
            scope.releasables.add(args)
            global.global = v8LormeRexBoot.call(null, args) as V8Object
        }
        startupCallback?.onReady(runtime, process, require)
    }
}
