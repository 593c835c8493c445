// Stand-in for the IntelliJ Platform's DataContext: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

    companion object {
        @JvmField
        val EMPTY_CONTEXT: DataContext = DataContext { null }
    }
}
