/*
 * Provides a bounded last-in, first-out pool guarded by its own lock, with the hooks that make and
 * clear its objects.
 */
package unnamed

import java.util.ArrayDeque

// The object pool behind LogBoxHost as ObjectPool.

/** The caller's way to make a new object when the pool is empty. */
fun interface ObjectFactory {
    fun create(): Any?
}

/** The caller's way to clear an object before it goes back to the pool. */
fun interface ResetCallback {
    fun reset(o: Any?)
}

class StateVerifier {
    var released = false
}

/** An object that records whether it is in the pool. */
interface PooledItem {
    fun stateVerifier(): StateVerifier
}

/** Holds at most maxSize released objects; acquire gives the last one released, or null. */
open class BasePool(private val maxSize: Int) {
    private val items = ArrayDeque<Any>()

    /**
     * Returns the most recently released object: release a then b, and acquire gives b, then a,
     * then null.
     */
    @Synchronized
    fun acquire(): Any? = items.pollLast()

    @Synchronized
    fun release(o: Any?): Boolean {
        // Null and objects offered to a full pool are refused with false, and the caller keeps
        // them.
        if (o == null || items.size >= maxSize) return false
        items.addLast(o)
        return true
    }
}
