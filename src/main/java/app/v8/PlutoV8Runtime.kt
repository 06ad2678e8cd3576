/*
 * Wraps a V8 runtime with a Java bridge, a registry of Java objects exposed to JavaScript, and
 * debug tracking of live handles. Creating one makes it the thread's CURRENT runtime and hooks
 * handle creation and disposal into refs. Java objects are reference-counted per handle, and the
 * last reference closes or releases them. release tears down bridge objects before the runtime
 * itself and can log leftovers.
 */
package app.v8

import android.util.Log
import app.v8.api.HandleListener
import app.v8.core.Releasable
import app.v8.callback.JsVoidCallback
import app.v8.bridge.JavaObjectRegistry
import app.v8.bridge.V8Bridge
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value
import java.io.Closeable

class PlutoV8Runtime(globalAlias: String) : V8(globalAlias), HandleListener {
    @JvmField val bridge: V8Bridge
    val javaObjects = JavaObjectRegistry(this)
    /**
     * Insertion-ordered map of live handles to description and creating stack, so leak reports
     * list the oldest first.
     */
    val refs = LinkedHashMap<Long, ObjectDebugInfo>()

    init {
        addReferenceHandler(this)
        registerJavaMethod(LogCallback, "__debug_log")
        bridge = V8Bridge(this)
        // One runtime per thread: a second one made on this thread before the first is released
        // throws IllegalStateException.
        check(CURRENT.get() == null)
        CURRENT.set(this)
    }

    override fun onHandleCreated(value: V8Value) {
        val stackTrace = Thread.currentThread().stackTrace
        // Skips the first five frames so the stack starts nearer the code that made the handle;
        // with five or fewer frames it is empty.
        val stack = stackTrace.sliceArray(5 until stackTrace.size)
        val info = ObjectDebugInfo(value.toString(), stack.contentToString())
        refs[value.objectHandle] = info
    }

    override fun onHandleDisposed(value: V8Value) {
        refs.remove(value.objectHandle)
    }

    fun releaseJavaObject(v8ObjectHandle: Long) {
        // Unregistered handles are ignored, so releasing the same handle twice only counts once.
        if (javaObjects.objects[v8ObjectHandle] == null) {
            return
        }
        val javaObject = javaObjects.objects[v8ObjectHandle]
        javaObjects.objects.remove(v8ObjectHandle)
        if (javaObject != null) {
            // Counts are per Java object across handles: a count of 3 becomes 2, then 1, and the
            // third release closes the object.
            val count = javaObjects.referenceCounts[javaObject]
            if (count != null) {
                val remaining = count - 1
                if (remaining > 0) {
                    javaObjects.referenceCounts[javaObject] = remaining
                } else {
                    javaObjects.referenceCounts.remove(javaObject)
                    // last reference gone: close or release the Java object, ignoring failures
                    runCatching {
                        // Closeable is checked first, so an object that is both is only closed.
                        if (javaObject is Closeable) {
                            javaObject.close()
                        } else if (javaObject is Releasable) {
                            javaObject.release()
                        }
                    }
                }
            }
        }
    }

    override fun acquireLock(v8ObjectHandle: Long) {
        // do nothing
    }

    override fun releaseLock(v8ObjectHandle: Long) {
        // do nothing
    }

    override fun weakReferenceReleased(v8ObjectHandle: Long) {
        releaseJavaObject(v8ObjectHandle)
        // The weak-reference entry is also removed and closed, ignoring its exceptions.
        val handle = v8WeakReferences[v8ObjectHandle]
        if (handle != null) {
            v8WeakReferences.remove(v8ObjectHandle)
            try {
                handle.close()
            } catch (e: Exception) {
                // do nothing
            }
        }
    }

    override fun setWeak(v8ObjectHandle: Long, v8ValueObjectHandle: Long) {
        super.setWeak(v8ObjectHandle, v8ValueObjectHandle)
        refs.remove(v8ValueObjectHandle)
    }

    fun addValue(key: String, v: Any?) {
        // Bytes and Shorts become Ints and Longs become doubles, so Longs beyond 2^53 lose
        // precision, e.g. 2^53+1 is stored as 2^53.
        when (v) {
            null -> addNull(key)
            V8.getUndefined() -> addUndefined(key)
            is Boolean -> add(key, v)
            is Byte -> add(key, v.toInt())
            is Int -> add(key, v)
            is Short -> add(key, v.toInt())
            is Long -> add(key, v.toDouble())
            is Float -> add(key, v.toDouble())
            is Double -> add(key, v)
            is String -> add(key, v)
            else -> {
                val value = (if (v is V8Value) v else with(bridge) { v.toJsObject() }) as V8Value
                add(key, value)
                // The value is released after add, including a V8Value passed in by the caller.
                value.release()
            }
        }
    }

    /**
     * Bridge prototypes, constructors and prototype holders are released before the runtime itself,
     * since they hold handles into it.
     */
    override fun release(reportLeaks: Boolean) {
        // release bridge
        bridge.run {
            bridges.run {
                prototypes.close()
                constructors.close()
            }
            jsBridge.release()
            prototypeHolder.run {
                objectCtor.release()
                objectPrototype.release()
            }
        }
        javaObjects.prototypeHolder.run {
            objectCtor.release()
            objectPrototype.release()
        }
        // release weak references
        v8WeakReferences.forEach { (v8ObjectHandle, value) ->
            releaseJavaObject(v8ObjectHandle)
            // Each entry's Java object has just lost a reference, so a last reference is closed
            // before the runtime goes.
            try {
                value.release()
            } catch (e: Exception) {
                // do nothing
            }
        }
        // release self
        if (CURRENT.get() == this) {
            // Only this thread's slot is cleared, and only if it still points here, allowing a new
            // runtime on this thread.
            CURRENT.set(null)
        }
        try {
            super.release(reportLeaks)
        } catch (e: IllegalStateException) {
            Log.e("PlutoV8", e.message.toString())
        }
        // check leaks
        if (reportLeaks) {
            refs.size.takeIf { it > 0 }?.let { size ->
                Log.e("PlutoV8", "${size} Object(s) still exist in runtime")
                refs.values.forEachIndexed { i, value ->
                    Log.e("PlutoV8", value.toString())
                    // Logs at most eleven entries, indices 0 to 10, before returning.
                    if (i >= 10) {
                        return@let
                    }
                }
            }
            javaObjects.objects.size().takeIf { it > 0 }?.let { size ->
                Log.e("PlutoV8", "${size} Java Object(s) still exist in runtime")
            }
        }
    }

    data class ObjectDebugInfo(
        val obj: String, val stack: String
    )

    private object LogCallback : JsVoidCallback {
        override fun invoke(receiver: V8Object?, args: V8Array) {
            println(args.getString(0))
        }
    }

    companion object {
        val CURRENT = ThreadLocal<PlutoV8Runtime>()

        init {
            System.loadLibrary("v8")
        }
    }
}
