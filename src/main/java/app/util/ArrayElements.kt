package app.util

/** Calls action with each element of this array, whatever its component type. */
fun Any.forEachElement(action: (Any?) -> Unit) {
    // Primitive arrays work too, with each element boxed; a receiver that is not an array throws
    // IllegalArgumentException.
    for (i in 0 until java.lang.reflect.Array.getLength(this)) {
        action(java.lang.reflect.Array.get(this, i))
    }
}
