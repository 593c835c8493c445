/*
 * Hosts the inline chat as a Swing panel that the editor shows inside a block inlay. The class is
 * both the panel and the inlay's renderer, so the editor asks it for width and height, and when
 * painting it only moves itself to the inlay bounds. A top panel holds the input and close button,
 * and a center panel shows whatever setContent last supplied. Size changes go through redraw,
 * which resizes the panel and then updates the inlay so the editor re-reads the size. Key strokes
 * passed to executeKeyStroke become editor context-menu actions, focus moves or input actions.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style.Colors
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.RoundedLineBorder
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import javax.swing.BorderFactory
import javax.swing.FocusManager
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke

internal class InlineChatComponent(
    parentDisposable: Disposable,
    val editor: Editor,
    val log: Logger = GitHubLogger(InlineChatComponent::class.java),
) : JPanel(GridBagLayout()), EditorCustomElementRenderer, KeyStrokeExecutor, Disposable {

    /**
     * Block inlay created by createInlay; inlayOffset reads it and dispose releases it. It stays
     * null until createInlay runs.
     */
    var inlay: Inlay<*>? = null

    var inlineContainer: Container? = null
    val chatInputPanel = InlineChatInputPanel(this, editor)
    private val topPanel = InlineChatTopPanel(chatInputPanel, editor)

    val focusPolicy = InlineChatFocusPolicy()

    /**
     * Last content passed to setContent, kept so showContent can place it in the center panel on
     * the UI thread.
     */
    private var centerContent: JComponent? = null

    private val centerPanel =
        JPanel(BorderLayout()).apply {
            background = Colors.InlineChat.background
            // Hidden until showContent adds the first content, so only the top panel takes space
            // before that.
            isVisible = false
            addMouseListener(FocusInputOnClickMouseListener(this@InlineChatComponent))
        }

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)

        // Create rounded border
        val emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        val roundedBorder = RoundedLineBorder(Colors.InlineChat.border, 8, 1)

        background = Colors.InlineChat.background
        // Layers from the outside in: a 12 px transparent margin, the visible 1 px rounded line
        // with radius 8, a matching rounded line in the background color, and 11 px of
        // background-colored padding around the children.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(emptyBorder, roundedBorder),
            BorderFactory.createCompoundBorder(
                RoundedLineBorder(Colors.InlineChat.background, 8, 1),
                BorderFactory.createMatteBorder(11, 11, 11, 11, Colors.InlineChat.background)
            )
        )

        // Top panel with input
        val c1 = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
        }
        add(topPanel, c1)

        // Center panel for responses/loading
        val c2 = GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            weightx = 1.0
            fill = GridBagConstraints.BOTH
        }
        add(centerPanel, c2)

        // Any child resize schedules redraw so the inlay height follows the content, for example
        // when a response grows.
        inAllChildren {
            it.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    redraw()
                }
            })
        }

        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                val i = inlay ?: return
                // After a deletion the stored offset can lie past the end of the text. In that
                // case a new inlay is placed at the primary caret and replaces the stored
                // reference.
                if (i.offset > editor.document.textLength) {
                    createInlay(editor.caretModel.primaryCaret.offset)
                }
            }
        }, this)

        // Disposing the parent disposes this component and, with it, the inlay.
        Disposer.register(parentDisposable, this)
        focusPolicy.addComponent(chatInputPanel.inputComponent)
        focusPolicy.addComponent(topPanel.closeButton)
        focusTraversalPolicy = focusPolicy
        // Together with the policy, Tab traversal cycles only between the input and the close
        // button.
        isFocusCycleRoot = true
    }

    /**
     * Is -1 when no inlay exists.
     */
    val inlayOffset: Int
        get() = inlay?.offset ?: -1

    /**
     * Sets the center content (progress bar, response panel, etc.)
     */
    fun setContent(content: JComponent) {
        content.isOpaque = true
        content.background = Colors.InlineChat.background
        centerContent = content
        showContent()
    }

    private fun showContent() {
        val content = centerContent ?: return
        // Swing changes are deferred to the UI thread. The center panel's children are replaced,
        // so only the latest content is shown.
        ApplicationManager.getApplication().invokeLater {
            if (!centerPanel.isVisible) {
                centerPanel.isVisible = true
            }
            centerPanel.removeAll()
            centerPanel.add(content, BorderLayout.CENTER)
            centerPanel.revalidate()
            centerPanel.repaint()
        }
    }

    fun createInlay(offset: Int) {
        // Block element at offset, shown above its line with priority 1. This component is the
        // renderer, so the inlay's size comes from calcWidthInPixels and calcHeightInPixels.
        val addBlockElement =
            editor.inlayModel.addBlockElement(offset, false, true, 1, this)

        inlay = addBlockElement // Keep track for later removal
    }

    internal fun redraw() {
        ApplicationManager.getApplication().invokeLater {
            // Only acts when the height differs from the layout's minimum height. For example, a
            // minimum of 240 with a current height of 200 sets the size to 800 by 240, and
            // inlay.update makes the editor re-read those values.
            if (size.height != minimumSize.height) {
                size = Dimension(800, minimumSize.height)
                inlay?.update()

                revalidate()
                repaint()
            }
        }
    }

    override fun dispose() {
        inlay?.dispose()
    }

    /**
     * Width and height reported to the editor are the panel's current size, so redraw must set the
     * size before updating the inlay.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        return size.width
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        return size.height
    }

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics2D,
        targetRegion: Rectangle2D,
        textAttributes: TextAttributes,
    ) {
        // Nothing is drawn here; the panel is moved to the inlay's bounds. Equal bounds return
        // early, so repeated paints do not trigger revalidate and repaint each time.
        val bounds = inlay.bounds ?: return
        if (this.bounds == bounds) {
            return
        }
        this.bounds = bounds
        revalidate()
        repaint()
    }

    /**
     * Returns true when the key stroke was consumed. If the focused component is an editor on a
     * LightVirtualFile, the method searches that editor's context-menu group for the first action
     * with a keyboard shortcut whose first or second stroke matches, and runs it with the
     * focused editor's data context. If no action matches, the input component's binding for the stroke
     * runs instead. That branch returns true even when nothing matched. Any exception, including a
     * null context-menu group id, is logged and yields false.
     */
    override fun executeKeyStroke(keyStroke: KeyStroke): Boolean {
        log.debug("executeKeyStroke: $keyStroke")
        val action = chatInputPanel.inputComponent.getActionForKeyStroke(keyStroke)

        val focusedComponent = FocusManager.getCurrentManager().focusOwner

        if (focusedComponent is EditorComponentImpl) {
            val editor = focusedComponent.editor
            if (editor.file is LightVirtualFile) {
                try {
                    val actionManager = ActionManager.getInstance()
                    val contextMenuGroupId = focusedComponent.editor.contextMenuGroupId
                    val contextMenuGroup = actionManager.getAction(contextMenuGroupId!!) as DefaultActionGroup
                    val contextMenuActions = contextMenuGroup.childActionsOrStubs

                    val correspondingAction = contextMenuActions.firstOrNull { action ->
                        action.shortcutSet.shortcuts
                            .filterIsInstance<KeyboardShortcut>()
                            .any { shortcut ->
                                shortcut.firstKeyStroke == keyStroke || shortcut.secondKeyStroke == keyStroke
                            }
                    }

                    if (correspondingAction != null) {
                        // Execute the corresponding context menu action in the focused editor's context
                        correspondingAction.actionPerformed(
                            AnActionEvent.createFromDataContext(
                                "EditorInlay",
                                null,
                                DataManager.getInstance().getDataContext(focusedComponent)
                            )
                        )
                    } else if (action != null) {
                        action.actionPerformed(ActionEvent(chatInputPanel.inputComponent, 0, ""))
                    }
                    return true
                } catch (e: Exception) {
                    log.error("Failed to execute action for key stroke: $keyStroke", e)
                    return false
                }
            }
        }

        // Outside that editor case, Tab focus moves take precedence over the input component's own
        // binding.
        if (handleKeyboardFocusChange(keyStroke)) {
            return true
        }

        if (action != null) {
            action.actionPerformed(ActionEvent(chatInputPanel.inputComponent, 0, ""))
            return true
        }

        return false
    }

    private fun handleKeyboardFocusChange(keyStroke: KeyStroke): Boolean {
        return when {
            // Plain Tab moves to the next component of focusPolicy. A Tab stroke whose modifiers
            // equal the combined shift masks moves to the previous one. Both return true even when
            // no component is found.
            keyStroke.keyCode == KeyEvent.VK_TAB && keyStroke.modifiers == 0 -> {
                val nextComponent = focusPolicy.findNextFocusableComponent()
                nextComponent?.requestFocusInWindow()
                true
            }

            keyStroke.keyCode == KeyEvent.VK_TAB &&
                keyStroke.modifiers == (KeyEvent.SHIFT_DOWN_MASK or KeyEvent.SHIFT_MASK) -> {
                val prevComponent = focusPolicy.findPreviousFocusableComponent()
                prevComponent?.requestFocusInWindow()
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Clicking the center panel sends focus to the chat input through the project's focus manager.
     */
    private class FocusInputOnClickMouseListener(
        private val component: InlineChatComponent,
    ) : MouseAdapter() {
        override fun mouseClicked(mouseEvent: MouseEvent?) {
            if (mouseEvent == null) return
            IdeFocusManager.getInstance(component.editor.project!!)
                .requestFocus(component.chatInputPanel.inputComponent, true)
        }
    }
}
