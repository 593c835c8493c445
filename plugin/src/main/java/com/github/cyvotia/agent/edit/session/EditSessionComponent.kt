/*
 * Lays out one edit session's view: a vertical message list inside a scroll pane that never
 * scrolls sideways, with the input panel below it. Messages come and go through addMessage and
 * removeMessages, and each of these re-lays out the list. Adding a message also scrolls to the
 * bottom.
 */
package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.agent.edit.input.CopilotEditInputPanel
import com.github.cyvotia.edit.message.EditMessageComponent
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.Scrollable
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

/** The view of one edit session: its messages, top to bottom, above the edit input with the working set. */
class EditSessionComponent(editSessionController: EditSessionController) : JPanel(BorderLayout()) {
    val inputPanel = CopilotEditInputPanel(editSessionController)

    /** Tracks the viewport's width, so long message lines wrap instead of widening the list. */
    private val messagesPanel = object : JPanel(), Scrollable {
        override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
        // One wheel or arrow step scrolls 16 pixels. A block step scrolls by the full visible
        // height.
        override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = 16
        override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = visibleRect.height
        override fun getScrollableTracksViewportWidth() = true
        override fun getScrollableTracksViewportHeight() = false
    }.apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = JBUI.Borders.empty(4)
    }

    private val scrollPane = JBScrollPane(
        messagesPanel,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
    ).apply { border = JBUI.Borders.empty() }

    /**
     * This is recomputed from the panel's children on each read, so it always matches what
     * addMessage and removeMessages left there. Children of other types are skipped.
     */
    val messageComponents: List<EditMessageComponent>
        get() = messagesPanel.components.filterIsInstance<EditMessageComponent>()

    init {
        add(scrollPane, BorderLayout.CENTER)
        add(inputPanel, BorderLayout.SOUTH)
    }

    fun addMessage(message: EditMessageComponent) {
        messagesPanel.add(message)
        relayout()
        // This is deferred with invokeLater so it runs after the revalidation has laid out the new
        // message. Run earlier, the scroll bar's maximum would not yet include the new message's
        // height.
        SwingUtilities.invokeLater { scrollPane.verticalScrollBar.let { it.value = it.maximum } }
    }

    fun removeMessages(messages: List<EditMessageComponent>) {
        // Container.remove ignores a component that is not a child, so passing messages already
        // removed is harmless.
        messages.forEach { messagesPanel.remove(it) }
        relayout()
    }

    private fun relayout() {
        messagesPanel.revalidate()
        messagesPanel.repaint()
    }
}
