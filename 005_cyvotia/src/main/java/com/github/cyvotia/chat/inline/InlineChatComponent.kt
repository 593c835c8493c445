/*
 * Hosts the inline chat UI as a Swing panel that the editor draws as a block inlay. A three-row
 * grid holds the prompt toolbar, a center area for the response and a footer label. Any resize of
 * this panel or of a hooked child forces a width of 600 and the preferred height, then asks the
 * inlay to re-measure. The editor reads that size back through calcWidthInPixels and
 * calcHeightInPixels, and on paint the panel moves to the inlay's bounds. Disposal follows the
 * parent disposable and releases the inlay.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.RoundedLineBorder
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke

/**
 * A Swing panel rendered inline in the editor as a block inlay via [EditorCustomElementRenderer].
 * This panel renders a text input panel with a toolbar.
 */
class InlineChatComponent(
    parentDisposable: Disposable,
    val editor: Editor,
    val log: Logger = GitHubLogger(InlineChatComponent::class.java)
) : JPanel(GridBagLayout()),
    EditorCustomElementRenderer,
    KeyStrokeExecutor,
    Disposable {
    /**
     * Clicking the empty area of the response or footer panels moves keyboard focus to the prompt
     * text area.
     */
    private class FocusInputOnClickMouseListener(
        private val component: InlineChatComponent
    ) : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            if (e == null) return
            // The !! throws if the editor has no project.
            IdeFocusManager.getInstance(component.editor.project!!)
                .requestFocus(component.chatInputPanel.inputComponent, true)
        }
    }

    /**
     * Receives this component so the text area can reach back to it, for example for escape
     * handling.
     */
    val chatInputPanel: InlineChatInputPanel = InlineChatInputPanel(
        this,
        editor.project!!
    )
    val topPanel = InlineChatTopPanel(chatInputPanel, editor)
    /**
     * Starts empty; setContent replaces its single child.
     */
    private val centerPanel = JPanel(BorderLayout()).apply {
        background = Style.Colors.GREY_2
        addMouseListener(FocusInputOnClickMouseListener(this@InlineChatComponent))
    }
    /**
     * A 1 px top line separates the footer, with 8 px of space below it.
     */
    private val bottomPanel: JPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Style.Colors.GREY_3),
            BorderFactory.createEmptyBorder(8, 0, 0, 0)
        )
        addMouseListener(FocusInputOnClickMouseListener(this@InlineChatComponent))
    }

    /**
     * The swap runs later on the event thread via invokeLater. Removing and adding children does
     * not relayout on its own, so revalidate and repaint follow.
     */
    fun setContent(content: JComponent) = ApplicationManager.getApplication().invokeLater {
        centerPanel.removeAll()
        centerPanel.add(content, BorderLayout.CENTER)
        centerPanel.revalidate()
        centerPanel.repaint()
    }

    init {
        isOpaque = false
        // Outside to inside: a 12 px transparent margin (the panel is not opaque), a rounded 1 px
        // line with radius 8, then 12 px of padding in the panel background color.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(12, 12, 12, 12),
                RoundedLineBorder(Style.Colors.GREY_3, 8, 1)
            ),
            BorderFactory.createMatteBorder(
                12, 12, 12, 12,
                JBColor.namedColor("Panel.background", JBColor(Gray.x99, Gray.x78))
            )
        )

        // Add the top panel that contains the text field and buttons
        val constraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.HORIZONTAL
        }
        add(topPanel, constraints)

        // Add a center panel that will contain a component to represent the inline chat response
        constraints.apply {
            gridx = 0
            gridy = 1
            // BOTH lets the response fill its cell in both directions.
            fill = GridBagConstraints.BOTH
        }
        add(centerPanel, constraints)

        // Add the content to the bottom panel
        bottomPanel.add(JLabel(CopilotBundle.get("copilot.chat.inline.quality.warning")).apply {
            foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
        }, BorderLayout.WEST)

        // The same constraints object is reused. weightx is set only here, so the footer row
        // stretches the single column horizontally.
        constraints.apply {
            gridx = 0
            gridy = 2
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        }

        add(bottomPanel, constraints)

        // Attach a component listener to the sub-components to update the size of this component
        // and update the inlay
        inAllChildren {
            // Hooks the children present at construction, so a child whose height changes makes
            // this panel refit.
            it.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    // For example, when the text area wraps to another line, preferredSize.height
                    // rises. The panel is resized to 600 by that height, and update makes the
                    // editor call calcHeightInPixels again.
                    setSize(Dimension(600, preferredSize.height))
                    inlay?.update()
                }
            })
        }

        // Attach the same resize handling to this component
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                setSize(Dimension(600, preferredSize.height))
                inlay?.update()
            }
        })

        Disposer.register(parentDisposable, this)
    }

    /**
     * Null until assigned; the resize handlers use ?. and skip the inlay update until then.
     */
    var inlay: Inlay<*>? = null
    var inlineContainer: Container? = null
    /**
     * Runs when the parent disposable registered in init is disposed.
     */
    override fun dispose() {
        inlay?.dispose()
    }

    /**
     * Returns the current Swing size, so the inlay matches what the resize handlers last set.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int = size.width

    override fun calcHeightInPixels(inlay: Inlay<*>): Int = size.height

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics2D,
        targetRegion: Rectangle2D,
        textAttributes: TextAttributes
    ) {
        // Draws nothing into g; it only aligns the panel with the inlay. The early return avoids a
        // revalidate and repaint on every paint when the bounds are unchanged.
        val bounds = inlay.bounds ?: return
        if (this.bounds == bounds) return
        setBounds(bounds)
        revalidate()
        repaint()
    }

    /**
     * Executes the given keystroke within the context of the text component.
     *
     * Returns false if the input component has no action bound to the keystroke.
     */
    override fun executeKeyStroke(keyStroke: KeyStroke): Boolean {
        log.debug("executeKeyStroke: $keyStroke")
        // Looks up the text area's key bindings for the keystroke.
        val action = chatInputPanel.inputComponent.getActionForKeyStroke(keyStroke) ?: return false
        // The text area is the event source, so the bound text action works on it.
        action.actionPerformed(ActionEvent(chatInputPanel.inputComponent, 0, ""))
        return true
    }
}
