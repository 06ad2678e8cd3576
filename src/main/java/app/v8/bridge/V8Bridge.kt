/*
 * Runs the v8java.js asset in the runtime to get a bridge object, and registers Java callbacks on
 * the bridge objects for class info, method calls, field access, construction and linking. It also
 * converts values in both directions. toJsObject builds a JS object from the class prototype and
 * registers the Java object against it. wrapAsV8Value returns a {value, javaClass} wrapper, and a
 * non-primitive object crosses as an integer id in registry.objectsById. JS then calls
 * makeReference with a new object and that id, which moves the Java object into the handle-keyed
 * map. fromV8Value reverses the conversion, resolving registered JS objects to their Java objects.
 */
package app.v8.bridge

import app.core.AppContextHolder
import app.util.forEachElement
import app.v8.PlutoV8Runtime
import com.stardust.pio.PFiles
import app.v8.callback.JsCallback
import app.v8.callback.JsVoidCallback
import java.lang.reflect.Proxy
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value

/**
 * 这是 Java 与 JS 之间对象桥接的核心类. 它封装了 v8java 中的大部分函数
 */
class V8Bridge(
    @JvmField val v8: PlutoV8Runtime
) {
    companion object {

        /**
         * The script is read once, in the companion, and every bridge instance runs this same
         * text.
         */
        private val v8JavaSource = PFiles.readAsset(AppContextHolder.applicationContext.assets, "v8/v8java.js")
    }

    /**
     * Property initializers run in declaration order, so jsBridge, prototypeHolder and registry
     * exist before BridgeContext receives this and before init registers callbacks.
     */
    val jsBridge = v8.executeObjectScript(v8JavaSource)
    @JvmField val prototypeHolder = PrototypeHolder(v8)
    @JvmField val registry = v8.javaObjects
    val bridges = BridgeContext(this)

    init {

        bridges.v8Java.jsBridge.registerJavaMethod(ClassInfoProvider(bridges), "getClassInfo")
        bridges.methodRegistry.v8Java.jsBridge.registerJavaMethod(TimedMethodHandler(bridges.methodRegistry), "callMethod")
        bridges.fieldRegistry.v8Java.jsBridge.registerJavaMethod(FieldGetHandler(bridges.fieldRegistry), "getField")
        bridges.fieldRegistry.v8Java.jsBridge.registerJavaMethod(FieldSetHandler(bridges.fieldRegistry), "setField")

        jsBridge.registerJavaMethod(object : JsCallback {
            override fun invoke(receiver: V8Object, parameters: V8Array): Any {
                val className = parameters.getString(0)
                val parameterArray = parameters.getArray(1)
                // This is a var because VarArgs.fit may return a different array that matches the
                // chosen constructor's parameter list.
                var javaParameters = parameterArray.toJavaObjectArray()

                val clazz = Class.forName(className)
                // The constructor chosen is the candidate whose parameter types best match the
                // converted arguments.
                val constructor = V8MethodResolver.findBestMatch(javaParameters, clazz.constructors.map(V8MethodResolver::ConstructorCandidate)).value

                javaParameters = VarArgs.fit(constructor, javaParameters)
                // JS function 转化为 Java 接口
                val parameterTypes = constructor.parameterTypes
                javaParameters.indices.forEach { index ->
                    val value = javaParameters[index]
                    val type = parameterTypes[index]
                    // A JS object passed where an interface is expected becomes a dynamic proxy,
                    // and calls on the proxy go through V8ProxyHandler to that object.
                    if (type.isInterface && value is V8Object) {
                        javaParameters[index] = Proxy.newProxyInstance(V8Bridge::class.java.classLoader, arrayOf(type), V8ProxyHandler(this@V8Bridge, value))
                    }
                }

                val result = constructor.newInstance(*javaParameters)

                // With log left false, proxy-held V8 objects are skipped here, so interfaces
                // handed to the new instance still reach their JS objects after construction.
                releaseReferences(javaParameters)

                parameterArray.close()

                // The result is not wrapped here; it is parked under a fresh id for JS to claim
                // through makeReference, and that id is returned.
                val id = registry.idCounter.incrementAndGet()
                registry.objectsById.put(id, result)
                return id
            }
        }, "createJavaObject")

        jsBridge.registerJavaMethod(object : JsVoidCallback {
            override fun invoke(receiver: V8Object, parameters: V8Array) {
                val newObject = parameters.getObject(0)
                val objectId = parameters.getInteger(1)
                val javaObject = registry.objectsById.get(objectId)
                // The id is removed once it is claimed, so each id moves into the handle map a
                // single time.
                registry.objectsById.remove(objectId)
                registry.registerJavaObject(newObject, javaObject)
            }
        }, "makeReference")

    }

    /**
     * A V8 value is closed only when conversion replaced it, for example a registered JS object
     * resolved to its Java object; an unregistered object returned unchanged stays open for the
     * caller.
     */
    @JvmOverloads fun V8Array.toJavaObjectArray(range: IntRange = 0 until this.length()) = range.map(this::get).map {
        val converted = it.fromV8Value()
        if (it != converted && it is V8Value) {
            it.close()
        }
        converted
    }.toTypedArray()

    /**
     * JS numbers are doubles, so Byte and Short widen to int while Long and Float become double;
     * for example, 3L is stored as 3.0. Any type not listed throws.
     */
    fun createWrapper(javaClass: String?, value: Any?): V8Object {
        val result = V8Object(v8)
        when (value) {
            null -> {
                result.addNull("value")
            }
            V8.getUndefined() -> {
                result.addUndefined("value")
            }
            is Boolean -> {
                result.add("value", value)
            }
            is Byte -> {
                result.add("value", value.toInt())
            }
            is Short -> {
                result.add("value", value.toInt())
            }
            is Int -> {
                result.add("value", value)
            }
            is Long -> {
                result.add("value", value.toDouble())
            }
            is Float -> {
                result.add("value", value.toDouble())
            }
            is Double -> {
                result.add("value", value)
            }
            is String -> {
                result.add("value", value)
            }
            is V8Value -> {
                result.add("value", value)
            }
            else -> {
                throw IllegalArgumentException(value.toString())
            }
        }
        if (javaClass == null) {
            result.addNull("javaClass")
        } else {
            result.add("javaClass", javaClass)
        }
        return result
    }

    /**
     * Nested arrays are walked recursively, and null elements and plain Java values are left
     * alone.
     */
    fun releaseReferences(javaArray: Array<out Any?>, log: Boolean = false) {
        javaArray.forEach {
            when {
                it == null -> {
                    // do nothing
                }
                it is V8Value -> {
                    it.release()
                }
                Proxy.isProxyClass(it.javaClass) && log -> {
                    val handler = Proxy.getInvocationHandler(it)
                    (handler as V8ProxyHandler).v8Object.release()
                }
                it is Array<*> -> {
                    releaseReferences(it, log)
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    fun Any.toJsObject(): Any {
        val type = javaClass
        return when {
            // Long is checked first so that it always becomes a double, before the primitive check
            // can return it unchanged.
            this is Long -> {
                this.toDouble()
            }
            this is V8Value || V8Extensions.isPrimitive(this) -> {
                this
            }
            else -> {
                // Called before the class name is looked up in prototypes and constructors; the
                // prototype is released after use, and addAndRelease releases the constructor.
                bridges.callFindClass(type)
                val prototype = bridges.prototypes.getObject(type.name)
                val ctor = bridges.constructors.getObject(type.name)
                val result = V8Object(v8)
                result.setPrototype(prototype)
                V8Extensions.addAndRelease(result, "constructor", ctor)
                registry.registerJavaObject(result, this)
                prototype.release()
                result
            }
        }
    }

    fun Any?.wrapAsV8Value(): V8Value {
        when {
            this == null || this is V8Value || V8Extensions.isPrimitive(this) -> {
                return createWrapper(null, this)
            }
            javaClass.isArray -> {
                // The array is added to the scope so it is released when use ends, after
                // createWrapper has stored it. Each element is wrapped recursively, and its
                // wrapper is closed after the push.
                return ReleaseScope().use { scope ->

                    val array = V8Array(v8)
                    scope.releasables.add(array)
                    this@wrapAsV8Value.forEachElement {
                        val converted = it.wrapAsV8Value()
                        array.push(converted)
                        converted.close()
                    }
                    createWrapper("array", array)
                }
            }
            else -> {
                bridges.callFindClass(javaClass)
                val type = javaClass
                // The id comes from the same counter that createJavaObject uses, so ids never
                // collide. For example, an id of 3 for a StringBuilder gives {value: 3, javaClass:
                // "java.lang.StringBuilder"}.
                val id = registry.idCounter.incrementAndGet()
                registry.objectsById.put(id, this)
                return createWrapper(type.name, id)
            }
        }
    }

    /**
     * JS 转为 Java
     */
    fun Any?.fromV8Value() : Any? {
        when {
            this == null -> {
                return null
            }
            // V8Array is a subclass of V8Object, so it must be tested first or arrays would take
            // the object branch.
            this is V8Array -> {
                return this.toJavaObjectArray()
            }
            this is V8Object -> {
                if (this.isUndefined) {
                    return null
                }
                // An unregistered JS object is returned unchanged.
                return registry.getJavaObject(this) ?: this
            }
            else -> {
                return this
            }
        }
    }

    fun toV8Array(array: Array<out Any?>): V8Array {
        val result = V8Array(v8)
        array.forEach {
            // Null elements are pushed as JS null; every other element goes through toJsObject.
            result.push(it?.toJsObject())
        }
        return result
    }
}
