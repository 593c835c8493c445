/*
 * Wraps a reference list in a collapsible header and rebuilds it in full on each updateContent
 * call; the constructor runs that same update once.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.references.ReferenceListPanel
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The references an answer used: a collapsible "Used N references" header over their list.
 */
class ReferencesPanel(private val project: Project, references: List<ChatReference>) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        updateContent(references)
    }

    fun updateContent(references: List<ChatReference>) {
        removeAll()
        // An empty list hides the whole panel, though the header and an empty list are still
        // built.
        isVisible = references.isNotEmpty()
        // One reference picks the singular key, and zero or two pick the plural; the count is
        // passed into the message.
        val key = if (references.size == 1) "copilot.chat.message.references.singular.text" else "copilot.chat.message.references.plural.text"
        add(CollapsiblePanel(CopilotBundle.get(key, references.size)).apply {
            isOpaque = false
            addContent(ReferenceListPanel(project, references))
        }, BorderLayout.CENTER)
        // Needed after removeAll and add, so the layout takes in the replaced child.
        revalidate()
        repaint()
    }
}
