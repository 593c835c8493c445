// Stand-in for the IntelliJ Platform's ConfigurableProvider: a plain host implementation, not the real platform.
package com.intellij.openapi.options

abstract class ConfigurableProvider {
    abstract fun createConfigurable(): Configurable?
    open fun canCreateConfigurable(): Boolean = true
}
