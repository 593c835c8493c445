package com.github.cyvotia.agent.message

import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The rounded, right-aligned bubble a user's request is shown in.
 */
object MessageContentBubble {
    /**
     * Wraps [content] in a rounded panel with the user message background; the free space on the
     * left (four characters of [baseFont]) pushes it to the right.
     */
    fun buildRightAlignedBubble(
        content: JComponent,
        baseFont: Font,
        fontMetricsProvider: (Font) -> FontMetrics,
        contentTransformer: (JComponent) -> Unit = {},
    ): JComponent {
        contentTransformer(content)
        val metrics = fontMetricsProvider(baseFont)
        val padding = metrics.height / 2
        val bubble = object : JPanel(BorderLayout()) {
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = Style.Colors.Message.UserMessageBackground
                val arc = JBUI.scale(12)
                g2.fillRoundRect(0, 0, width - 1, height - 1, arc, arc)
                g2.dispose()
            }
        }.apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(padding / 2, padding, padding / 2, padding)
            add(content, BorderLayout.CENTER)
        }
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, metrics.charWidth('m') * 4, 0, 0)
            add(bubble, BorderLayout.CENTER)
        }
    }

    /**
     * Takes the left and right empty space off every component in [body] whose class is named in
     * [classNames], so the bubble's own padding is the only one.
     */
    fun stripHorizontalPadding(body: Component, classNames: Set<String>) {
        if (body is JComponent && body.javaClass.name in classNames) {
            val insets = body.border?.getBorderInsets(body)
            body.border = BorderFactory.createEmptyBorder(insets?.top ?: 0, 0, insets?.bottom ?: 0, 0)
        }
        if (body is Container) {
            body.components.forEach { stripHorizontalPadding(it, classNames) }
        }
    }
}
