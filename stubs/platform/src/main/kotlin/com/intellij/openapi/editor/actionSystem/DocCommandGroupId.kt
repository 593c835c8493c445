// Stand-in for the IntelliJ Platform's DocCommandGroupId: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.editor.Document

/** Groups the commands of one document (the host has no undo merging; kept for handlers that pass it on). */
class DocCommandGroupId private constructor(val document: Document, private val groupId: Any) {
    override fun equals(other: Any?): Boolean = other is DocCommandGroupId && other.document === document && other.groupId == groupId
    override fun hashCode(): Int = System.identityHashCode(document) * 31 + groupId.hashCode()

    companion object {
        @JvmStatic fun noneGroupId(document: Document): DocCommandGroupId = DocCommandGroupId(document, Any())
        @JvmStatic fun withGroupId(document: Document, groupId: Any): DocCommandGroupId = DocCommandGroupId(document, groupId)
    }
}
