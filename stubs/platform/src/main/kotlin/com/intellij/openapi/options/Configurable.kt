// Stand-in for the IntelliJ Platform's Configurable: a plain host implementation, not the real platform.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName

/** A settings page (plugin.xml `<applicationConfigurable>` / `<projectConfigurable>`). */
interface Configurable : UnnamedConfigurable {
    fun getDisplayName(): String
    fun getHelpTopic(): String? = null

    interface Composite {
        fun getConfigurables(): Array<Configurable>
    }

    interface NoScroll
    interface NoMargin
    interface WithEpDependencies {
        fun getDependencies(): Collection<Any>
    }

    companion object {
        @JvmField
        val APPLICATION_CONFIGURABLE: ExtensionPointName<Any> = ExtensionPointName("com.intellij.applicationConfigurable")

        @JvmField
        val PROJECT_CONFIGURABLE: ExtensionPointName<Any> = ExtensionPointName("com.intellij.projectConfigurable")
    }
}
