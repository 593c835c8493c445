// Stand-in for the IntelliJ Platform's PluginId: a plain host implementation, not the real platform.
package com.intellij.openapi.extensions

class PluginId private constructor(val idString: String) : Comparable<PluginId> {
    override fun compareTo(other: PluginId): Int = idString.compareTo(other.idString)
    override fun toString(): String = idString
    override fun equals(other: Any?): Boolean = other is PluginId && other.idString == idString
    override fun hashCode(): Int = idString.hashCode()

    companion object {
        private val ids = java.util.concurrent.ConcurrentHashMap<String, PluginId>()

        @JvmStatic
        fun getId(idString: String): PluginId = ids.getOrPut(idString) { PluginId(idString) }

        @JvmStatic
        fun findId(idString: String): PluginId? = ids[idString]
    }
}
