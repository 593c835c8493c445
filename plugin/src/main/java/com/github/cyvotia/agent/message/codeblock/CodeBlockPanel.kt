/*
 * Stacks a code block editor and its hover control panel in one layered pane. Entering the
 * editor's content shows the controls and leaving it hides them. The editor's context menu uses
 * the control panel's registered action group.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.chat.panels.ResizableCardLayoutPanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.OverlayLayout

class CodeBlockPanel(project: Project, code: String, language: String? = null, parentDisposable: Disposable, index: Int = 0) : JLayeredPane() {
    val controlPanel = CodeBlockControlPanel(index, { codeBlock.editorTextField.text })
    val codeBlock: CodeBlock
    private var controlPanelContainer: JPanel? = null
    private val codeBlockDisplayPanel: ResizableCardLayoutPanel

    init {
        codeBlock = CodeBlock(project, code, language).also {
            it.editor.contentComponent.addMouseListener(object : MouseAdapter() {
                override fun mouseExited(e: MouseEvent) {
                    controlPanel.isVisible = false
                    super.mouseEntered(e)
                }

                override fun mouseEntered(e: MouseEvent) {
                    controlPanel.isVisible = true
                    super.mouseEntered(e)
                }
            })
            // Right-clicking the editor shows the actions that the control panel registered under
            // its group id.
            it.editor.setContextMenuGroupId(controlPanel.actionGroupId)
        }
        codeBlockDisplayPanel = object : ResizableCardLayoutPanel() {
            // Sizes the card panel to the code block's own preferred size, whatever the card
            // layout would compute.
            override fun getPreferredSize(): Dimension {
                return codeBlock.preferredSize
            }
        }.also {
            it.isOpaque = false
            it.add(codeBlock)
        }

        isOpaque = false
        // OverlayLayout gives both children the same area, so the controls float over the editor.
        layout = OverlayLayout(this)
        controlPanelContainer = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).also {
            it.isOpaque = false
            it.add(controlPanel)
            it.border = Style.Borders.CodeBlockControlPanelBorder
        }
        // POPUP_LAYER is above the default layer used by the next add, so the controls paint on
        // top of the code.
        add(controlPanelContainer, POPUP_LAYER)
        add(codeBlockDisplayPanel)
    }

    /**
     * The children overlap, so returning false makes Swing paint them in layer order, not assume
     * they are disjoint.
     */
    override fun isOptimizedDrawingEnabled() = false
}
