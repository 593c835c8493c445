// Stand-in for the IntelliJ Platform's ConfigurationException: a plain host implementation, not the real platform.
package com.intellij.openapi.options

open class ConfigurationException @JvmOverloads constructor(message: String? = null, val title: String = "Cannot Save Settings") : Exception(message) {
    constructor(message: String?, cause: Throwable?, title: String) : this(message, title) { initCause(cause) }
}
