/*
 * Banner panel with the Preview toggle and Accept buttons on the right and a caller-supplied view
 * changer on the left, which starts hidden. Each button only runs its callback, so applying the
 * edit or switching views belongs to the caller. Accept works once: it then disables itself and
 * relabels to Accepted.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.style.Style

import java.awt.BorderLayout
import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

class DiffControlsComponent(
    private val buttonAction: () -> Unit,
    private val toggleAction: () -> Unit,
    private val toggleDiffComponent: JComponent,
) : JPanel(BorderLayout()) {

    private val acceptAction : AbstractAction = object : AbstractAction(
        "Accept"
    ) {
        init {
            putValue("DefaultAction", true)
        }

        // The callback runs before the action is disabled, so a second click cannot fire it again.
        // The button shows the action's NAME, so setting NAME relabels it.
        override fun actionPerformed(e: ActionEvent?) {
            buttonAction()
            isEnabled = false
            putValue(NAME, "Accepted")
            revalidate()
            repaint()
        }
    }

    private val acceptButton: JButton = JButton(
        acceptAction
    )

    private val toggleButtonAction : AbstractAction = object : AbstractAction(
        "View Preview"
    ) {
        init {
            putValue("DefaultAction", true)
        }

        override fun actionPerformed(e: ActionEvent?) {
            toggleAction()
        }
    }

    private val toggleButton: JButton = JButton(
        toggleButtonAction
    )

    init {
        isOpaque = false
        border = Style.Borders.codeBlockDiffBannerBorder

        val buttonPanel = JPanel().apply {
            add(toggleButton)
            add(acceptButton)
        }

        // Stays hidden until showViewChanger is called.
        toggleDiffComponent.isVisible = false

        val viewChangerPanel = JPanel().apply {
            add(toggleDiffComponent)
        }

        add(buttonPanel, BorderLayout.EAST)
        add(viewChangerPanel, BorderLayout.WEST)
    }

    /**
     * Updates the text of the toggleButton.
     */
    fun updateToggleText(newText: String) {
        // The button text comes from the action's NAME property, so this relabels toggleButton.
        // The action is also re-enabled.
        toggleButtonAction.putValue(
            Action.NAME,
            newText
        )
        toggleButtonAction.isEnabled = true
    }

    fun showViewChanger() {
        toggleDiffComponent.isVisible = true
    }

    fun hideViewChanger() {
        toggleDiffComponent.isVisible = false
    }
}
