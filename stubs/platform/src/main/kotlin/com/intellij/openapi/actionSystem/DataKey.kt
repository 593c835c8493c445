// Stand-in for the IntelliJ Platform's DataKey: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

/** A typed data id of a [DataContext]. */
class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    @Suppress("UNCHECKED_CAST")
    fun getData(provider: DataProvider): T? = provider.getData(name) as T?

    fun `is`(dataId: String): Boolean = name == dataId

    override fun toString(): String = name

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
    }
}
