/*
 * Runs JavaScript files on a V8-backed node runtime inside the script engine framework. init
 * copies bundled built-in modules from assets into app storage once per asset version, under a
 * process-wide flag and lock. The first doExecution builds the runtime under PlutoJS's lock, and
 * later calls queue the file with process.nextTick. Each call then pumps the message loop on the
 * calling thread until no work remains or the thread is interrupted, and forceStop or destroy end
 * execution from outside.
 */
package app.engine

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper

import app.core.AppContextHolder
import app.core.ScriptEngineService

import com.stardust.lormerex.core.pref.Pref
import com.stardust.lormerex.engine.JavaScriptEngine
import com.stardust.lormerex.runtime.api.Console
import com.stardust.lormerex.script.JavaScriptFileSource
import com.stardust.lormerex.script.JavaScriptSource
import com.stardust.pio.PFiles

import app.v8.NodeBootstrap
import app.v8.PlutoV8Runtime
import app.v8.RequireCallback

import java.io.File

import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.NativeLogger
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

class PlutoJsEngine(
    private val context: Context,
    private val console: Console,
    engineArgs: Map<String, Any?>
) : JavaScriptEngine(engineArgs) {

    lateinit var plutoJs: PlutoJS
    val pendingValues = HashMap<String, Any>()
    /**
     * Set by init; forceStop reads it, so calling forceStop before init throws.
     */
    lateinit var thread: Thread

    override fun init() {
        thread = Thread.currentThread()
        if (!builtInModulesReady) {
            // A missing or non-numeric value gives 0, e.g. text abc becomes 0, which equals the
            // default stored version, so nothing is copied.
            val version =
                PFiles.readAsset(context.assets, "v8/built_in_modules_version.txt")
                    .toIntOrNull() ?: 0
            // The version is checked again under the lock so that engines starting together copy
            // the assets at most once.
            if (version != prefs.getInt("built_in_modules_version", 0)) {
                synchronized(Companion) {
                    if (builtInModulesReady) {
                        return
                    }
                    if (version == prefs.getInt("built_in_modules_version", 0)) {
                        builtInModulesReady = true
                        return
                    }
                    // Copying happens while holding the lock, so other engines wait here until it
                    // ends.
                    if (!builtInModulesDir.exists()) builtInModulesDir.mkdirs()
                    PFiles.copyAssetDir(
                        context.assets, "v8/built_in_modules", builtInModulesDir.path, null
                    )
                    // completed
                    builtInModulesReady = true
                    prefs.edit().putInt("built_in_modules_version", version).apply()
                }
            } else builtInModulesReady = true
        }
    }

    override fun emit(s: String, vararg args: Any?) {}
    override fun getConsole(): Console {
        return console
    }

    /**
     * Before the runtime exists, non-null values wait in pendingValues and nulls are dropped;
     * afterwards null becomes a JS null through addValue.
     */
    override fun put(name: String, value: Any?) {
        if (::plutoJs.isInitialized) {
            plutoJs.host.addValue(name, value)
        } else if (value != null) {
            pendingValues[name] = value
        }
    }

    override fun doExecution(scriptSource: JavaScriptSource): Any {
        if (::plutoJs.isInitialized) {
            // runtime already exists: run the script on the next tick of the node event loop
            val js = plutoJs
            // Any source other than a file source fails this cast with ClassCastException.
            val file = (scriptSource as JavaScriptFileSource).file
            // Usually already set by NodeBootstrap during startup; fetched from the global only if
            // still unset.
            if (js.requireFunction == null) {
                js.requireFunction = js.host.get("require") as V8Function
            }
            val function = V8Function(js.host, RequireCallback(js, file))
            var process: V8Object? = null
            var args: V8Array? = null
            try {
                process = js.host.getObject("process")
                args = V8Array(js.host)
                args.push(function)
                process.executeObjectFunction("nextTick", args)
            } finally {
                process?.release()
                args?.release()
                function.release()
            }
        } else {
            val file = (scriptSource as JavaScriptFileSource).file
            val engineArgs = getEngineArgs()
            val initializer = RuntimeInitializer(this)
            val readyCallback = EngineReadyCallback(this)
            val js = synchronized(PlutoJS.companion) {
                // Holding PlutoJS's lock makes this check and the later set one step; it throws
                // IllegalStateException while another PlutoJS is current.
                check(PlutoJS.current.get() == null)
                val runtime = PlutoV8Runtime("global")
                initializer.invoke(runtime)
                val newJs = PlutoJS(runtime, engineArgs)
                val connectivityManager =
                    AppContextHolder.applicationContext.getSystemService("connectivity") as ConnectivityManager
                PlutoJS._initAres(connectivityManager)
                // NodeBootstrap installs require and the global environment during startup, then
                // calls readyCallback.
                runtime.createNodeRuntime(file.absolutePath, NodeBootstrap(newJs, readyCallback, runtime))
                PlutoJS.current.set(newJs)
                newJs
            }
            plutoJs = js
        }
        // The pump flag is false without a Looper and true with one; only the no-Looper path
        // rethrows pendingError.
        val looper = Looper.myLooper()
        if (looper == null) {
            // pump the message loop until it is idle or the thread is interrupted
            while (true) {
                val js = plutoJs
                js.host.checkThread()
                val hasMore = PlutoJS._pumpMessageLoop(js.host.v8RuntimePtr, false)
                // Leaves the loop once the thread is interrupted, as by forceStop, or once the
                // pump reports no more work.
                if (!Thread.currentThread().isInterrupted && hasMore) {
                    continue
                }
                // An error recorded by the runtime is thrown to the caller after the loop stops.
                plutoJs.pendingError?.let { throw it }
                break
            }
        } else {
            while (true) {
                val js = plutoJs
                js.host.checkThread()
                val hasMore = PlutoJS._pumpMessageLoop(js.host.v8RuntimePtr, true)
                if (!Thread.currentThread().isInterrupted && hasMore) {
                    continue
                }
                break
            }
        }
        return Unit
    }

    override fun destroy() {
        super.destroy()
        if (::plutoJs.isInitialized) plutoJs.also {
            it.host.terminateExecution()
            it.host.free()
            it.release()
        }
    }

    override fun forceStop() {
        thread.interrupt()
        // terminateExecution stops running JavaScript so control can reach the loop's interrupt
        // check.
        if (::plutoJs.isInitialized) plutoJs.host.terminateExecution()
    }

    companion object {
        /**
         * Volatile so the unlocked check in init sees a value written by another thread.
         */
        @Volatile
        private var builtInModulesReady = false
        private val builtInModulesDir = File(AppContextHolder.applicationContext.filesDir, "v8/built_in_modules")
        private val prefs = Pref.get()

        init {
            // Native log output goes to the service's global console, not to this engine's
            // console.
            NativeLogger.INSTANCE.setLogger(object : NativeLogger.Logger {
                override fun error(message: String) {
                    ScriptEngineService.getInstance().globalConsole.error(message)
                }

                override fun log(message: String) {
                    ScriptEngineService.getInstance().globalConsole.log(message)
                }
            })
        }
    }
}
