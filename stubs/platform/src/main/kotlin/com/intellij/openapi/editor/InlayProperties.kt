package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's InlayProperties: a plain host implementation, not the real platform.
class InlayProperties {
    var isRelatedToPrecedingText: Boolean = false; private set
    var isShownAbove: Boolean = false; private set
    var priority: Int = 0; private set
    var disableSoftWrapping: Boolean = false; private set
    fun relatesToPrecedingText(value: Boolean) = apply { isRelatedToPrecedingText = value }
    fun showAbove(value: Boolean) = apply { isShownAbove = value }
    fun priority(value: Int) = apply { priority = value }
    fun disableSoftWrapping(value: Boolean) = apply { disableSoftWrapping = value }
}
