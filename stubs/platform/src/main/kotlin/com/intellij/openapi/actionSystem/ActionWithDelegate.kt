// Stand-in for the IntelliJ Platform's ActionWithDelegate: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

interface ActionWithDelegate<T> {
    fun getDelegate(): T
    fun getPresentableName(): String? = null
}
