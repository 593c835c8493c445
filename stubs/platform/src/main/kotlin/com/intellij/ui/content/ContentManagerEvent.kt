// Stand-in for the IntelliJ Platform's ContentManagerEvent: a plain host implementation, not the real platform.
package com.intellij.ui.content

class ContentManagerEvent(source: Any, val content: Content, val index: Int, val operation: ContentOperation = ContentOperation.undefined) :
    java.util.EventObject(source) {
    @Suppress("EnumEntryName")
    enum class ContentOperation { add, remove, undefined }
    var isConsumed: Boolean = false
    fun consume() { isConsumed = true }
}
