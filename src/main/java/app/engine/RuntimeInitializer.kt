package app.engine

import app.v8.PlutoV8Runtime

/**
 * Puts the values given to the engine before its runtime existed into the new runtime.
 */
class RuntimeInitializer(private val engine: PlutoJsEngine) {
    fun invoke(runtime: PlutoV8Runtime) {
        // Each value is added under its name, in the map's iteration order.
        engine.pendingValues.forEach { (name, value) -> runtime.addValue(name, value) }
    }
}
