// Stand-in for the IntelliJ Platform's ProcessingContext: a plain host implementation, not the real platform.
package com.intellij.util

/** Values shared by the conditions of a pattern and the completion provider it leads to. */
class ProcessingContext {
    private val map = HashMap<Any, Any?>()
    fun get(key: Any): Any? = map[key]
    fun put(key: Any, value: Any?) { map[key] = value }
}
