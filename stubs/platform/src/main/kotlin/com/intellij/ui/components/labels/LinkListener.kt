// Stand-in for the IntelliJ Platform's LinkListener: a plain host implementation, not the real platform.
package com.intellij.ui.components.labels

fun interface LinkListener<T> {
    fun linkSelected(source: LinkLabel<*>, linkData: T?)
}
