// Stand-in for the IntelliJ Platform's SimpleColoredComponent: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingConstants
import javax.swing.UIManager

/**
 * A component painting an icon and a row of text fragments, each with its own
 * [SimpleTextAttributes]; a fragment may be placed at a fixed x offset (left or right aligned there).
 */
open class SimpleColoredComponent : JComponent() {
    private class Fragment(val text: String, val attributes: SimpleTextAttributes, val offset: Int?, val alignment: Int)

    private val fragments = ArrayList<Fragment>()
    var icon: Icon? = null
        set(value) { field = value; revalidate(); repaint() }
    var iconTextGap: Int = 4
    private var ipadLeft = 2
    private var ipadRight = 2

    init {
        isOpaque = false
        font = UIManager.getFont("Label.font")
        foreground = UIManager.getColor("Label.foreground")
    }

    /** All fragments' text. */
    override fun toString(): String = fragments.joinToString("") { it.text }
    /**
     * In this stub mainOnly is ignored and every fragment's text is always returned. In the
     * platform's SimpleColoredComponent, passing true limits the result to the fragments appended
     * as main text.
     */
    fun getCharSequence(mainOnly: Boolean): CharSequence = toString()

    @JvmOverloads
    fun append(fragment: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
        fragments += Fragment(fragment, attributes, null, SwingConstants.LEFT)
        revalidate(); repaint()
    }

    /** Appends [fragment] so that it starts (LEFT) or ends (RIGHT) at x = [padding]. */
    fun append(fragment: String, attributes: SimpleTextAttributes, padding: Int, align: Int) {
        fragments += Fragment(fragment, attributes, padding, align)
        revalidate(); repaint()
    }

    fun clear() {
        fragments.clear(); icon = null
        revalidate(); repaint()
    }

    fun setIpad(left: Int, right: Int) { ipadLeft = left; ipadRight = right }

    private fun fontFor(a: SimpleTextAttributes): Font {
        val base = font ?: Font(Font.DIALOG, Font.PLAIN, 13)
        var f = if (a.fontStyle != base.style) base.deriveFont(a.fontStyle) else base
        if (a.style and SimpleTextAttributes.STYLE_SMALLER != 0) f = f.deriveFont(f.size2D - 2f)
        return f
    }

    private fun layoutX(): List<Int> {
        var x = ipadLeft + (icon?.let { it.iconWidth + iconTextGap } ?: 0)
        val xs = ArrayList<Int>()
        for (fr in fragments) {
            val w = getFontMetrics(fontFor(fr.attributes)).stringWidth(fr.text)
            val start = when {
                fr.offset == null -> x
                fr.alignment == SwingConstants.RIGHT -> maxOf(x, fr.offset - w)
                else -> maxOf(x, fr.offset)
            }
            xs += start
            x = start + w
        }
        xs += x
        return xs
    }

    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        val xs = layoutX()
        val fm = getFontMetrics(font ?: Font(Font.DIALOG, Font.PLAIN, 13))
        val h = maxOf(fm.height, icon?.iconHeight ?: 0) + 2
        val ins = insets
        return Dimension(xs.last() + ipadRight + ins.left + ins.right, h + ins.top + ins.bottom)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            if (isOpaque) { g2.color = background; g2.fillRect(0, 0, width, height) }
            val ins = insets
            g2.translate(ins.left, ins.top)
            val h = height - ins.top - ins.bottom
            icon?.let { it.paintIcon(this, g2, ipadLeft, (h - it.iconHeight) / 2) }
            val xs = layoutX()
            for ((i, fr) in fragments.withIndex()) {
                val f = fontFor(fr.attributes)
                g2.font = f
                val fm = g2.fontMetrics
                fr.attributes.bgColor?.let { g2.color = it; g2.fillRect(xs[i], 0, fm.stringWidth(fr.text), h) }
                g2.color = if (isEnabled) fr.attributes.fgColor ?: foreground else UIManager.getColor("Label.disabledForeground") ?: foreground
                g2.drawString(fr.text, xs[i], (h - fm.height) / 2 + fm.ascent)
            }
        } finally { g2.dispose() }
    }
}
