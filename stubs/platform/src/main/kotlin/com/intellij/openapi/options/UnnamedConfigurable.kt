// Stand-in for the IntelliJ Platform's UnnamedConfigurable: a plain host implementation, not the real platform.
package com.intellij.openapi.options

import javax.swing.JComponent

interface UnnamedConfigurable {
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    @Throws(ConfigurationException::class)
    fun apply()
    fun reset() {}
    fun disposeUIResources() {}
    fun cancel() {}
    fun getPreferredFocusedComponent(): JComponent? = null
}
