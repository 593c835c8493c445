package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.message.contentRender.MessageContentRendererFactory
import com.github.cyvotia.agent.util.Graph
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import java.util.IdentityHashMap
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * A message of the chat: its contents, each drawn by the renderer made for its kind, stacked top
 * to bottom, and a bottom line with the message's actions and model information. A content keeps
 * its component across renders, so streamed updates reach the component the renderer built.
 */
abstract class AbstractMessageComponent(
    val project: Project,
    private var toolbarActions: List<AnAction> = emptyList(),
    toolbarDeveloperActions: List<AnAction> = emptyList(),
    statusLeftInset: Int? = null,
) : JPanel(BorderLayout()), Disposable {
    private val messageContentPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }
    private val bottomLinePanel = BottomLinePanel(toolbarActions, toolbarDeveloperActions).apply {
        statusLeftInset?.let { border = BorderFactory.createEmptyBorder(0, it, 0, 0) }
    }
    private val renderedComponents = IdentityHashMap<MessageContent, Component>()

    fun getMessageContentPanel(): JPanel = messageContentPanel

    fun getToolbarActions(): List<AnAction> = toolbarActions

    protected fun initialize(contents: Graph<MessageContent>) {
        add(messageContentPanel, BorderLayout.CENTER)
        add(bottomLinePanel, BorderLayout.SOUTH)
        renderContents(contents)
    }

    /**
     * Shows the visible contents in their order; contents gone from the graph lose their component.
     */
    fun renderContents(contents: Graph<MessageContent>) {
        val factory = project.service<MessageContentRendererFactory>()
        val visible = contents.filter { it !is MessageContent.Hide }
        renderedComponents.keys.retainAll(visible.toSet())
        val components = visible.mapNotNull { content ->
            renderedComponents[content] ?: factory.getRenderer(content)?.render(content, this)?.also {
                renderedComponents[content] = it
            }
        }
        messageContentPanel.removeAll()
        components.forEach { messageContentPanel.add(it) }
        messageContentPanel.revalidate()
        messageContentPanel.repaint()
    }

    fun updateContents(contents: Graph<MessageContent>) = renderContents(contents)

    fun replaceToolbarActions(actions: List<AnAction>) {
        toolbarActions = actions
        bottomLinePanel.replaceToolbarActions(actions)
    }

    fun replaceModelInformation(modelInformation: String?) = bottomLinePanel.replaceModelInformation(modelInformation)

    override fun dispose() {
        renderedComponents.clear()
    }
}
