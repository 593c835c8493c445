// Stand-in for the IntelliJ Platform's Splitter: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * Two components side by side ([isVertical] false) or one above the other, split at [proportion]
 * (0..1, a bound property "proportion") by a divider that can be dragged.
 */
open class Splitter @JvmOverloads constructor(vertical: Boolean = false, proportion: Float = 0.5f) : JPanel() {
    private var vertical = vertical
    private var prop = proportion.coerceIn(0f, 1f)
    private var honorMinimum = false
    var dividerWidth: Int = 5
        set(value) { field = value; revalidate() }
    private val divider = Divider()

    init {
        layout = SplitLayout()
        add(divider)
    }

    var orientation: Boolean
        get() = vertical
        set(value) { vertical = value; revalidate(); repaint() }
    val isVertical: Boolean get() = vertical

    var proportion: Float
        get() = prop
        set(value) {
            val old = prop
            // A value outside 0..1 is clamped here without error, while the real Splitter throws
            // IllegalArgumentException for it.
            prop = value.coerceIn(0f, 1f)
            if (old != prop) { firePropertyChange(PROP_PROPORTION, old, prop); revalidate(); repaint() }
        }

    fun setHonorComponentsMinimumSize(honor: Boolean) { honorMinimum = honor; revalidate() }
    val isHonorMinimumSize: Boolean get() = honorMinimum

    var firstComponent: JComponent? = null
        set(value) {
            if (field === value) return
            field?.let { remove(it) }
            field = value
            value?.let { add(it) }
            revalidate(); repaint()
        }

    var secondComponent: JComponent? = null
        set(value) {
            if (field === value) return
            field?.let { remove(it) }
            field = value
            value?.let { add(it) }
            revalidate(); repaint()
        }

    protected open fun paintDivider(g: Graphics, width: Int, height: Int) {
        g.color = UIManager.getColor("Separator.foreground") ?: java.awt.Color.GRAY
        if (vertical) g.fillRect(0, height / 2, width, 1) else g.fillRect(width / 2, 0, 1, height)
    }

    private inner class Divider : JComponent() {
        init {
            val drag = object : MouseAdapter() {
                override fun mouseDragged(e: MouseEvent) {
                    val p = SwingUtilities.convertPoint(this@Divider, e.point, this@Splitter)
                    val total = if (vertical) height - dividerWidth else width - dividerWidth
                    if (total <= 0) return
                    proportion = (if (vertical) p.y else p.x).toFloat() / total
                }
            }
            addMouseListener(drag); addMouseMotionListener(drag)
        }
        override fun getCursor(): Cursor = Cursor.getPredefinedCursor(if (vertical) Cursor.N_RESIZE_CURSOR else Cursor.E_RESIZE_CURSOR)
        override fun paintComponent(g: Graphics) = paintDivider(g, width, height)
    }

    private inner class SplitLayout : LayoutManager {
        override fun addLayoutComponent(name: String?, comp: Component?) {}
        override fun removeLayoutComponent(comp: Component?) {}

        private fun size(f: (Component) -> Dimension): Dimension {
            val a = firstComponent?.takeIf { it.isVisible }?.let(f) ?: Dimension()
            val b = secondComponent?.takeIf { it.isVisible }?.let(f) ?: Dimension()
            val d = if (firstComponent?.isVisible == true && secondComponent?.isVisible == true) dividerWidth else 0
            val ins = insets
            return if (vertical) Dimension(maxOf(a.width, b.width) + ins.left + ins.right, a.height + b.height + d + ins.top + ins.bottom)
            else Dimension(a.width + b.width + d + ins.left + ins.right, maxOf(a.height, b.height) + ins.top + ins.bottom)
        }

        override fun preferredLayoutSize(parent: Container): Dimension = size { it.preferredSize }
        override fun minimumLayoutSize(parent: Container): Dimension = size { it.minimumSize }

        override fun layoutContainer(parent: Container) {
            val ins = insets
            val x0 = ins.left; val y0 = ins.top
            val w = width - ins.left - ins.right; val h = height - ins.top - ins.bottom
            val a = firstComponent?.takeIf { it.isVisible }
            val b = secondComponent?.takeIf { it.isVisible }
            if (a == null || b == null) {
                divider.setBounds(0, 0, 0, 0)
                (a ?: b)?.setBounds(x0, y0, w, h)
                return
            }
            val total = (if (vertical) h else w) - dividerWidth
            var first = (total * prop).toInt()
            if (honorMinimum) {
                val minA = if (vertical) a.minimumSize.height else a.minimumSize.width
                val minB = if (vertical) b.minimumSize.height else b.minimumSize.width
                if (first < minA) first = minOf(minA, total)
                if (total - first < minB) first = maxOf(0, total - minB)
            }
            first = first.coerceIn(0, maxOf(0, total))
            if (vertical) {
                a.setBounds(x0, y0, w, first)
                divider.setBounds(x0, y0 + first, w, dividerWidth)
                b.setBounds(x0, y0 + first + dividerWidth, w, maxOf(0, total - first))
            } else {
                a.setBounds(x0, y0, first, h)
                divider.setBounds(x0 + first, y0, dividerWidth, h)
                b.setBounds(x0 + first + dividerWidth, y0, maxOf(0, total - first), h)
            }
        }
    }

    companion object {
        const val PROP_PROPORTION = "proportion"
    }
}
