// Stand-in for the IntelliJ Platform's DataSink: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

interface DataSink {
    operator fun <T : Any> set(key: DataKey<T>, data: T?)
    fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
    fun <T : Any> setNull(key: DataKey<T>) {}
    fun uiDataSnapshot(provider: UiDataProvider) = provider.uiDataSnapshot(this)
}
