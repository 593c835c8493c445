package com.github.cyvotia.edit.message

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.message.workingSet.FileEditReferenceComponent
import com.github.cyvotia.edit.conversation.ConversationService
import com.github.cyvotia.edit.message.workingSet.toFileEditReferences
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one message of an edit session: its text, then one chip per file of its working set (a click opens the file),
 * with an action panel at the top right and one at the bottom that subclasses may replace.
 */
open class EditMessageComponent(
    editMessage: EditMessage,
    val conversationService: ConversationService,
    val project: Project,
) : JPanel(BorderLayout()) {
    private val textArea = JBTextArea(editMessage.content).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
        border = JBUI.Borders.empty()
    }

    private val referencesPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }

    private val header = JPanel(BorderLayout()).apply { isOpaque = false }
    private var topActionPanel = JPanel().apply { isOpaque = false }
    private var bottomActionPanel = JPanel().apply { isOpaque = false }

    /** The message's text as shown; an answer's grows while it streams in. */
    var text: String
        get() = textArea.text
        set(value) {
            textArea.text = value
            revalidate()
            repaint()
        }

    init {
        border = JBUI.Borders.empty(8, 12)
        header.add(topActionPanel, BorderLayout.EAST)
        val body = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(textArea)
            add(referencesPanel)
        }
        add(header, BorderLayout.NORTH)
        add(body, BorderLayout.CENTER)
        add(bottomActionPanel, BorderLayout.SOUTH)

        val references = editMessage.workingSet.toFileEditReferences()
        if (references.isNotEmpty()) {
            CopilotPluginService.getCoroutineScope(project)?.launch {
                references.forEach { reference ->
                    val chip = FileEditReferenceComponent(project, reference) ?: return@forEach
                    withContext(Dispatchers.EDT) { addReference(chip) }
                }
            }
        }
    }

    /** Adds a chip (a file of the working set, or a file an answer changed) below the text. */
    fun addReference(component: JComponent) {
        referencesPanel.add(component)
        revalidate()
        repaint()
    }

    protected fun replaceActionPanels(top: JPanel, bottom: JPanel) {
        header.remove(topActionPanel)
        remove(bottomActionPanel)
        topActionPanel = top.apply { isOpaque = false }
        bottomActionPanel = bottom.apply { isOpaque = false }
        header.add(topActionPanel, BorderLayout.EAST)
        add(bottomActionPanel, BorderLayout.SOUTH)
        revalidate()
    }
}
