/*
 * A contract for tool-call detail renderers: only expandability and the details panel must be
 * implemented, and the other methods have plain defaults.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import javax.swing.JPanel

interface ToolContentRenderer {
    fun hasExpandableContent(): Boolean

    fun createDetailsContent(): JPanel

    fun usesReferenceStyleRendering(): Boolean = false

    fun getStatusSuffix(): String = ""

    fun usesChevronAsStatusIcon(): Boolean = false
}
