/*
 * Links JS objects to Java objects, using the V8 object handle as the key. registerJavaObject
 * stores the Java object under that handle and writes the handle onto the JS object as a fixed,
 * non-enumerable property. It then marks the JS object weak and counts registrations of the Java
 * object by identity. getJavaObject reads that property back to find the Java object. objectsById
 * and idCounter hold objects under integer ids until a JS object is registered for them.
 */
package app.v8.bridge

import android.util.Log
import android.util.LongSparseArray
import android.util.SparseArray
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Object

class JavaObjectRegistry(
    v8: V8
) {

    val objects = LongSparseArray<Any>()
    val referenceCounts = IdentityHashMap<Any, Int>()

    val prototypeHolder = PrototypeHolder(v8)

    val objectsById = SparseArray<Any>()
    val idCounter = AtomicInteger()

    /**
     * 注册 Java 对象索引
     */
    fun registerJavaObject(jsObject: V8Object, javaObject: Any) {
        // The handle is stored on the JS object as a decimal string, and getJavaObject parses it
        // back with toLong, so both methods must keep that format.
        val objectId = jsObject.objectHandle
        "setJavaObject: java object = $javaObject, object id = $objectId}".log()
        objects.put(objectId, javaObject)
        jsObject.add("\$java.object_id", objectId.toString())
        // 将 id 属性设为不可枚举、不可配置、不可写
        val descriptor = V8Object(prototypeHolder.v8)
        descriptor.add("enumerable", false)
        descriptor.add("configurable", false)
        descriptor.add("writable", false)
        val arguments = V8Extensions.v8ArrayOf(prototypeHolder.v8, jsObject, "\$java.object_id", descriptor)
        prototypeHolder.objectCtor.executeObjectFunction("defineProperty", arguments).release()
        descriptor.release()
        arguments.release()
        jsObject.setWeak()
        // Counts are keyed by identity rather than equals, so equal but distinct Java objects keep
        // separate counts; registering the same instance a second time gives a count of 2.
        val referenceCount = (referenceCounts[javaObject] ?: 0) + 1
        "add java object: java object = $javaObject, reference count = $referenceCount".log()
        referenceCounts[javaObject] = referenceCount
    }

    /**
     * 根据索引获取 Java 对象
     */
    fun getJavaObject(v8Object: V8Object): Any? {
        val objectId = v8Object.get("\$java.object_id")
        // A JS object that never went through registerJavaObject lacks the property and yields
        // null.
        if (objectId == V8.getUndefined()) {
            return null
        }
        val javaObject = objects[(objectId as String).toLong()]
        "getJavaObject: java object = $javaObject, object id = $objectId".log()
        return javaObject
    }
}

private fun String.log() = Log.d("JavaObjectRegistry", this)
