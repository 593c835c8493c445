// Stand-in for the IntelliJ Platform's Settings: a plain host implementation, not the real platform.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

/** The open settings dialog, as actions inside it see it (DataKey [KEY]). */
interface Settings {
    fun <T : Configurable> find(type: Class<T>): T?
    fun find(id: String): Configurable?
    fun select(configurable: Configurable?): java.util.concurrent.CompletableFuture<*>

    companion object {
        @JvmField
        val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
    }
}
