/*
 * Builds the inline chat box as a Swing panel that is also the renderer of the block inlay
 * reserving room for it in the editor. InlineChatService creates it, adds it to the editor's
 * content component and attaches an inlay. The inlay takes its width and height from the panel's
 * size, and each paint call moves the panel onto the inlay's bounds. The close button and the
 * Escape key both pass closing back to InlineChatService, which disposes the inlay and removes the
 * panel. Clicks on any of the three panels send focus to the text area, and executeKeyStroke runs
 * the text area's own key bindings for a given stroke.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style.Colors.GREY_2
import com.github.cyvotia.style.Style.Colors.GREY_3
import com.github.cyvotia.ui.component.actionButton
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.RoundedLineBorder
import com.intellij.ui.components.JBTextArea
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics2D
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingConstants

/**
 * The editor must belong to a project, because clicking a panel reads editor.project with !! and
 * throws otherwise.
 */
internal class InlineChatComponent(
    val editor: Editor,
    val log: Logger = GitHubLogger(InlineChatComponent::class.java)
) : JPanel(BorderLayout()), EditorCustomElementRenderer, KeyStrokeExecutor {

    private val topPanel = JPanel(BorderLayout()).apply {
        background = GREY_3
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)

        add(JLabel("Copilot chat").apply {
            font = font.deriveFont(Font.BOLD)
        }, BorderLayout.WEST)
        add(actionButton(object : AnAction("Close Inline Chat", "Close inline chat", AllIcons.Actions.Close) {
            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            // The service is looked up at click time, and a RuntimeException is thrown if the
            // application cannot supply it.
            override fun actionPerformed(event: AnActionEvent) {
                val service = ApplicationManager.getApplication().getService(InlineChatService::class.java)
                    ?: throw RuntimeException("Cannot find service ${InlineChatService::class.java.name} (classloader: ${InlineChatService::class.java.classLoader}")
                service.closeInlineChat(editor)
            }
        }), BorderLayout.EAST)
        // A click on the header focuses the text area, the same as a click on the center and
        // bottom panels.
        addMouseListener(FocusInputOnClickMouseListener(this@InlineChatComponent))
    }
    private val centerPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        background = GREY_2

        addMouseListener(FocusInputOnClickMouseListener(this@InlineChatComponent))
    }
    private val bottomPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        background = GREY_3

        addMouseListener(FocusInputOnClickMouseListener(this@InlineChatComponent))
    }
    /**
     * Only the text area listens for Escape, so Escape closes the chat only while the text area
     * has keyboard focus. The service and the listeners focus this field, and the service tests it
     * with hasFocus.
     */
    val textInput =  JBTextArea().apply {
        addKeyListener(CloseOnEscapeKeyListener(this@InlineChatComponent))
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, GREY_3),
            BorderFactory.createEmptyBorder(0, 0, 8, 0))
    }

    /**
     * The service sets inlineContainer to the editor's content component. inlay holds the block
     * inlay until closeInlineChat disposes it and sets it back to null.
     */
    var inlineContainer: Container? = null
    var inlay : Inlay<InlineChatComponent>? = null

    init {
        // 600x400 is the area the inlay reserves through calcWidthInPixels and calcHeightInPixels,
        // and the height the service uses for the first placement.
        size = Dimension(600, 400)
        background = GREY_2
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12),
            RoundedLineBorder(GREY_3, 8, 1)
        )
        // The panel is not opaque, so the 12 px empty margin outside the rounded border is not
        // filled with GREY_2 and the editor shows through it.
        isOpaque = false

        centerPanel.add(textInput, BorderLayout.NORTH)
        centerPanel.add(
            JLabel("Press Escape to close the inline chat.").apply {
                foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                horizontalAlignment = SwingConstants.CENTER
            },
            BorderLayout.CENTER)
        bottomPanel.add(
            JLabel("Copilot generated code may be incorrect").apply {
                foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                background = GREY_3
            },
            BorderLayout.WEST)

        add(topPanel, BorderLayout.NORTH)
        add(centerPanel, BorderLayout.CENTER)
        add(bottomPanel, BorderLayout.SOUTH)
    }

    /**
     * Width and height are read from the panel's current size, so the reserved inlay area follows
     * whatever size the panel has.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        return size.width
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        return size.height
    }

    /**
     * Nothing is drawn with g, since the panel is a real child of the content component and paints
     * itself. This only moves the panel onto the inlay's bounds, for example when lines above it
     * shift. Returning early on equal bounds keeps every editor repaint from triggering another
     * revalidate and repaint.
     */
    override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
        val inlayBounds = inlay.bounds
        if (inlayBounds != null) {
            if (bounds == inlayBounds) {
                return
            }
            bounds = inlayBounds

            revalidate()
            repaint()
        }
    }

    /**
     * Returns true only if the text area has a binding for the stroke. The bound action receives a
     * synthetic event with id 0 and an empty command, whose source is the text area.
     */
    override fun executeKeyStroke(keyStroke: KeyStroke): Boolean {
        log.debug("executeKeyStroke: $keyStroke")
        val action = textInput.getActionForKeyStroke(keyStroke)
        if (action != null) {
            action.actionPerformed(ActionEvent(textInput, 0, ""))
            return true
        }

        return false
    }

    private class CloseOnEscapeKeyListener(
        private val component: InlineChatComponent
    ) : KeyAdapter() {
        /**
         * Only Escape is handled, and other keys reach the text area unchanged. Closing goes
         * through the component overload, which resolves the same per-file entry as the close
         * button.
         */
        override fun keyPressed(e: KeyEvent?) {
            if (e == null) {
                return
            }

            val keyCode = e.keyCode
            if (keyCode == KeyEvent.VK_ESCAPE) {
                val service = ApplicationManager.getApplication().getService(InlineChatService::class.java)
                    ?: throw RuntimeException("Cannot find service ${InlineChatService::class.java.name} (classloader: ${InlineChatService::class.java.classLoader}")
                service.closeInlineChat(component)
            }
        }
    }

    private class FocusInputOnClickMouseListener(
        private val component: InlineChatComponent
    ) : MouseAdapter() {
        /**
         * mouseClicked fires only for a press and release without dragging. The !! throws if the
         * editor has no project.
         */
        override fun mouseClicked(e: MouseEvent?) {
            if (e == null) {
                return
            }

            val project = component.editor.project!!
            IdeFocusManager.getInstance(project).requestFocus(component.textInput, true)
        }
    }
}
