// Stand-in for React Native's bridge, which needs its native runtime: only the members this
// project calls, with maps and promises held in plain Kotlin.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}

/**
 * A plain LinkedHashMap class here, while React Native's WritableMap is an interface.
 */
class WritableMap : LinkedHashMap<String, Any?>() {
    fun putString(key: String, value: String?) { put(key, value) }
    fun putInt(key: String, value: Int) { put(key, value) }
    fun putDouble(key: String, value: Double) { put(key, value) }
    fun putBoolean(key: String, value: Boolean) { put(key, value) }
}

object Arguments {
    @JvmStatic fun createMap() = WritableMap()
}

/** A JavaScript promise: settled by resolve or reject. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, map: WritableMap)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base)
