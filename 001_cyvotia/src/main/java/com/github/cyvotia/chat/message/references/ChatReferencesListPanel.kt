/*
 * Lays out a vertical stack of reference rows for a chat message, one per file or web search
 * reference, in the order given. A single-column GridBagLayout with relative rows and horizontal
 * fill stretches each row to the panel width, with a small top gap between rows. Rows are added on
 * the event thread.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI

import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.JPanel

class ChatReferencesListPanel(private val project: Project, references: List<ChatReference>) :
    JPanel(GridBagLayout()) {

    private val gridBagConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = GridBagConstraints.RELATIVE
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        insets = JBUI.insetsTop(4)
    }

    init {
        border = BorderFactory.createEmptyBorder()
        isOpaque = false

        references.forEach {
            when (it) {
                is FileChatReference -> addFileReference(it)
                is WebSearchChatReference -> addWebSearchReference(it)
            }
        }
    }

    private fun addFileReference(reference: FileChatReference) {
        // The factory can return null, and then that file reference gets no row.
        FileChatReferenceComponent(project, reference)?.let { component ->
            runOnEdt {
                add(component, gridBagConstraints)
                revalidate()
                repaint()
            }
        }
    }

    private fun addWebSearchReference(reference: WebSearchChatReference) {
        val component = WebSearchChatReferenceComponent(reference)
        runOnEdt {
            add(component, gridBagConstraints)
            revalidate()
            repaint()
        }
    }

}
