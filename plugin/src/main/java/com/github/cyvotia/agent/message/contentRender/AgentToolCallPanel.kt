/*
 * Builds a compact row for one tool call: a status icon on the left and, when a progress string is
 * given, progress text beside it, all on a rounded background. The outer panel is transparent and
 * holds a single grid bag cell that stretches the row across the available width. The icon
 * defaults to the animated running spinner; the companion supplies that spinner and a completed
 * check icon for callers to pass in.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

open class AgentToolCallPanel(
    private val project: Project,
    name: String,
    icon: JLabel = runningIcon(),
    progress: String? = null
) : JPanel(GridBagLayout()) {

    init {
        isOpaque = false
        border = Style.Borders.AgentToolCallPanelBorder

        val c = GridBagConstraints()

        val layout = BorderLayout(6, 0)
        // Custom panel painting rounded background for content panel only
        val contentPanel = object : JPanel(layout) {
            override fun paintComponent(g: Graphics) {
                // Paints on a copy of the graphics context so the antialiasing hint and color stay
                // out of the superclass painting that follows, then disposes the copy.
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = Style.Colors.Message.UserMessageBackground
                val arc = 5f
                g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), arc, arc))
                g2.dispose()
                super.paintComponent(g)
            }
        }.apply {
            // When not opaque, the superclass skips filling the full rectangle, which would
            // otherwise cover the rounded corners painted above.
            isOpaque = false // rely on custom paint per rounded rect
            border = BorderFactory.createEmptyBorder(4, 6, 4, 6)
        }

        contentPanel.add(icon, BorderLayout.WEST)

        // Without progress text the row shows only the icon.
        if (progress != null) {
            val progressMessageComponent = ProgressMessageComponent(project)
            val toolCallText = progressMessageComponent.createComponent(progress)
            contentPanel.add(toolCallText, BorderLayout.CENTER)
        }

        c.apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            anchor = GridBagConstraints.NORTHWEST
        }
        add(contentPanel, c)
    }

    companion object {
        fun runningIcon() = JLabel(AnimatedIcon.Default(), SwingConstants.LEFT).apply {
            border = BorderFactory.createEmptyBorder(0, 3, 0, 0)
        }
        fun completedIcon() = JLabel(AllIcons.General.InspectionsOK).apply {
            toolTipText = "completed"
        }
    }
}
