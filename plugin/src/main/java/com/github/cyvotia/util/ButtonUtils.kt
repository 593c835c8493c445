/*
 * Builds custom-painted Swing buttons. createButton forwards to createButtonWithShortcut with no
 * shortcut. That method returns an anonymous JButton subclass that paints a rounded background,
 * then the icon, the bold text and a smaller shortcut hint from left to right. It computes its
 * preferred size by measuring the same pieces with the same fonts and gaps. A mouse listener swaps
 * the background between bgColor and hoverColor, and clicks run action.
 */
package com.github.cyvotia.util

import com.github.cyvotia.diff.DiffConstants
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JButton

/**
 * Utility object for creating UI buttons with consistent styling and optional keyboard shortcuts.
 */
object ButtonUtils {
    /**
     * A minimum height in unscaled pixels; getScaledHeight uses it only when the height derived
     * from the font is smaller.
     */
    private const val STANDARD_LINE_HEIGHT = 18 // Standard line height for diff buttons

    /**
     * Creates a button with consistent styling and optional icon
     * @param text The button text
     * @param icon Optional icon
     * @param bgColor Background color
     * @param hoverColor Hover background color
     * @param action Action to execute when clicked
     * @param height Button height
     */
    fun createButton(
        text: String? = null,
        icon: javax.swing.Icon? = null,
        bgColor: Color,
        hoverColor: Color,
        action: () -> Unit,
        height: Int = STANDARD_LINE_HEIGHT
    ): JButton {
        return createButtonWithShortcut(text, null, icon, bgColor, hoverColor, action, height)
    }

    /**
     * Creates a button with consistent styling, optional icon, and optional keyboard shortcut
     */
    fun createButtonWithShortcut(
        text: String? = null,
        shortcut: String? = null,
        icon: javax.swing.Icon? = null,
        bgColor: Color,
        hoverColor: Color,
        action: () -> Unit,
        height: Int = STANDARD_LINE_HEIGHT
    ): JButton {
        // The label is empty, so Swing draws no text of its own. Inside this subclass, text, icon
        // and height name the function parameters, which shadow the JButton properties, so
        // paintComponent uses this.height for the component's real height.
        val button = object : JButton("", icon) {
            private fun getMainFont(): Font {
                return JBUI.Fonts.label(11f).deriveFont(Font.BOLD)
            }
            
            private fun getShortcutFont(): JBFont {
                return JBUI.Fonts.label(9f)
            }
            
            // The main font's line height plus 6 scaled pixels of padding, never less than height;
            // for example, a 15px line at scale 1 gives 21, which beats the default 18.
            private fun getScaledHeight(): Int {
                val fm = getFontMetrics(getMainFont())
                return maxOf(fm.height + JBUI.scale(6), height)
            }
            
            override fun paintComponent(g: java.awt.Graphics) {
                // Painting on a copy means the hints and fonts set below are thrown away by
                // dispose and never leak into the caller's Graphics.
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON
                )
                g2.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                )

                val cornerRadius = JBUI.scale(6)
                val actualHeight = this.height

                // Draw background
                g2.color = background
                // Content-area filling and opacity are switched off further down, so this rounded
                // rectangle is the only background drawn, and it follows the hover colour swap.
                g2.fillRoundRect(0, 0, width, actualHeight, cornerRadius, cornerRadius)

                // Draw components
                var xOffset = JBUI.scale(6)

                // Draw icon
                if (icon != null) {
                    // Centers the icon vertically; its left edge sits at the 6px inset, and a 4px
                    // gap follows it.
                    val iconY = (actualHeight - icon.iconHeight) / 2
                    icon.paintIcon(this, g2, xOffset, iconY)
                    xOffset += icon.iconWidth + JBUI.scale(4)
                }

                // Draw main text
                if (!text.isNullOrEmpty()) {
                    g2.font = getMainFont()
                    g2.color = foreground
                    val fm = g2.fontMetrics
                    // This baseline centers the glyphs vertically; for example, height 20, ascent
                    // 12 and descent 3 give (20+12-3)/2 = 14.
                    val textY = (actualHeight + fm.ascent - fm.descent) / 2
                    g2.drawString(text, xOffset, textY)
                    // xOffset now ends exactly at the text, with no gap; the shortcut branch adds
                    // its own 4px.
                    xOffset += fm.stringWidth(text)
                }

                // Draw shortcut hint
                if (!shortcut.isNullOrEmpty()) {
                    g2.font = getShortcutFont()
                    g2.color = DiffConstants.Colors.SHORTCUT_COLOR
                    val fm = g2.fontMetrics
                    val y = (actualHeight + fm.ascent - fm.descent) / 2
                    xOffset += JBUI.scale(4) // Small gap before shortcut
                    g2.drawString(shortcut, xOffset, y)
                }


                g2.dispose()
            }
            
            override fun getPreferredSize(): Dimension {
                // The 12 scaled pixels cover the 6px left inset that paintComponent starts at,
                // plus an equal right margin. Every term added here matches a gap or width drawn
                // there, so the two methods must change together.
                var width = JBUI.scale(12) // Base padding
                
                // Add icon width if present
                if (icon != null) {
                    width += icon.iconWidth + JBUI.scale(4)
                }
                
                // Add main text width
                val fm = getFontMetrics(getMainFont())
                if (!text.isNullOrEmpty()) {
                    width += fm.stringWidth(text)
                }
                
                // Add shortcut width if present
                if (!shortcut.isNullOrEmpty()) {
                    val shortcutFm = getFontMetrics(getShortcutFont())
                    width += JBUI.scale(4) + shortcutFm.stringWidth(shortcut)
                }
                
                return Dimension(width, getScaledHeight())
            }
        }

        button.background = bgColor
        button.foreground = DiffConstants.Colors.BUTTON_TEXT_COLOR
        button.font = button.font.deriveFont(Font.BOLD, JBUI.scale(11).toFloat()) // Bold font for buttons
        button.isBorderPainted = false
        // With Swing's own fill and opacity off, the corners outside the rounded rectangle stay
        // transparent and the parent shows through.
        button.isContentAreaFilled = false
        button.isOpaque = false
        button.isFocusPainted = false

        // Add click handler
        button.addActionListener { action() }

        // Add hover effect
        button.addMouseListener(
                object : MouseAdapter() {
                    override fun mouseEntered(e: MouseEvent) {
                        // Setting background triggers a repaint, so paintComponent redraws with
                        // the hover colour.
                        button.background = hoverColor
                    }
                    override fun mouseExited(e: MouseEvent) {
                        button.background = bgColor
                    }
                }
        )

        return button
    }
}
