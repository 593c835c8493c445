/*
 * Lays out a message header row on a GridBagLayout: the caller's user panel in column 0 on the
 * left, an empty spacer in column 1, and a toolbar panel in column 2 on the right. The init block
 * adds the three cells and then fills the toolbar through replaceToolbarActions, which later
 * callers also use to swap the buttons. Developer actions appear first, and only when chat debug
 * tools are enabled. The regular actions follow them.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.runInEdt
import com.intellij.ui.JBColor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class TopLinePanel(userPanel: JPanel, private val toolbarActions: List<AnAction> = emptyList(), private val toolbarDeveloperActions: List<AnAction> = emptyList()) :
    JPanel(GridBagLayout()) {
    /**
     * Anchored west at natural size. With weightx 1.0 on all three cells, spare width is shared
     * equally, so each anchor decides where its content sits.
     */
    private val userPanelConstraints = GridBagConstraints().apply {
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.WEST
        weightx = 1.0
        gridwidth = 1
        gridx = 0
        gridy = 0
        ipadx = 5
    }

    /**
     * A 5px horizontal gap and no vertical gap keep the dev and regular button panels side by
     * side. It is transparent so the header background shows through.
     */
    private val toolbarPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply { isOpaque = false }
    private val toolbarPanelConstraints = GridBagConstraints().apply {
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.EAST
        weightx = 1.0
        gridwidth = 1
        gridx = 2
        gridy = 0
        ipadx = 5
    }

    /**
     * Has no content and only takes its share of spare width between the user panel and the
     * toolbar.
     */
    private val emptyPanel = JPanel().apply { isOpaque = false }
    private val emptyPanelConstraints = GridBagConstraints().apply {
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.EAST
        weightx = 1.0
        gridwidth = 1
        gridx = 1
        gridy = 0
    }

    init {
        border = Style.Borders.MessageHeaderBorder
        this.isOpaque = false
        this.add(userPanel, userPanelConstraints)
        this.add(emptyPanel, emptyPanelConstraints)
        this.add(toolbarPanel, toolbarPanelConstraints)
        // The initial fill goes through the same path as later replacements.
        replaceToolbarActions(toolbarActions,toolbarDeveloperActions)
    }

    fun replaceToolbarActions(actions: List<AnAction>,developerActions: List<AnAction> = emptyList()) {
        // Clearing first makes every call a full replacement, so repeated calls don't stack button
        // panels.
        toolbarPanel.removeAll()

        // Both conditions are required. If the flag is off or the list is empty, only regular
        // actions are shown.
        if (Configuration.isChatDebugToolsEnabled() && developerActions.isNotEmpty()) {
            // create the developer tools toolbar first
            val devToolbar = createActionButtonsPanel(developerActions).apply {
                // A 1px line on the right edge with 5px of empty padding inside it separates the
                // dev buttons from the regular ones.
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                    BorderFactory.createEmptyBorder(0, 0, 0, 5)
                )
            }
            toolbarPanel.add(devToolbar)
        }

        // then the remaining tools
        if (actions.isNotEmpty()) {
            // runInEdt runs the block at once on the event dispatch thread and otherwise queues it
            // there, so regular buttons always land after the dev toolbar.
            runInEdt {
                toolbarPanel.add(createActionButtonsPanel(actions))
            }
        }

        // Children changed after layout, so the layout and painting must be refreshed.
        toolbarPanel.revalidate()
        toolbarPanel.repaint()
    }

    private fun createActionButtonsPanel(actions: List<AnAction>): ActionButtonsPanel =
        ActionButtonsPanel(actions).apply { isOpaque = false }
}
