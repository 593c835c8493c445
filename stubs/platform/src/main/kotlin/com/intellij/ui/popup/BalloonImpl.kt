// Stand-in for the IntelliJ Platform's BalloonImpl: a plain host implementation, not the real platform.
package com.intellij.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Point
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Timer

/**
 * A balloon shown as a popup placed beside its target point (below, above, left or right of it),
 * optionally hidden after a fade-out time.
 */
class BalloonImpl(
    content: JComponent,
    fill: Color?,
    borderColor: Color?,
    title: String?,
    closeButton: Boolean,
    private val hideOnClickOutside: Boolean,
    private val hideOnKey: Boolean,
    private val fadeoutTime: Long,
    parentDisposable: Disposable?,
) : Balloon {
    private val panel = JPanel(BorderLayout())
    private val listeners = ArrayList<JBPopupListener>()
    private var popup: JBPopup? = null
    private var disposed = false

    init {
        panel.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(borderColor ?: Color.GRAY),
            BorderFactory.createEmptyBorder(6, 8, 6, 8),
        )
        if (fill != null) { panel.background = fill; content.background = fill }
        if (title != null || closeButton) {
            val head = JPanel(BorderLayout())
            head.isOpaque = false
            if (title != null) head.add(JLabel(title).apply { font = font.deriveFont(java.awt.Font.BOLD) }, BorderLayout.CENTER)
            if (closeButton) head.add(JButton("\u00D7").apply {
                isBorderPainted = false; isContentAreaFilled = false; isFocusable = false
                addActionListener { hide() }
            }, BorderLayout.EAST)
            panel.add(head, BorderLayout.NORTH)
        }
        panel.add(content, BorderLayout.CENTER)
        if (parentDisposable != null) Disposer.register(parentDisposable, this)
    }

    override val preferredSize: Dimension get() = panel.preferredSize
    override val isDisposed: Boolean get() = disposed

    /**
     * No callout pointer is drawn toward the target, unlike the platform balloon. The balloon is
     * placed with its near edge 4 pixels from the point and centered on it along the other axis.
     * For example, a 100-wide balloon shown below (200, 50) has its corner at (150, 54).
     */
    override fun show(target: RelativePoint, preferredPosition: Balloon.Position) {
        if (disposed || popup != null) return
        val size = panel.preferredSize
        val at = target.screenPoint
        val gap = 4
        val p = when (preferredPosition) {
            Balloon.Position.below -> Point(at.x - size.width / 2, at.y + gap)
            Balloon.Position.above -> Point(at.x - size.width / 2, at.y - size.height - gap)
            Balloon.Position.atLeft -> Point(at.x - size.width - gap, at.y - size.height / 2)
            Balloon.Position.atRight -> Point(at.x + gap, at.y - size.height / 2)
        }
        val o = PopupOptions().apply {
            showBorder = false
            focusable = false
            requestFocus = false
            cancelOnClickOutside = hideOnClickOutside
            cancelKeyEnabled = hideOnKey
            cancelOnWindowDeactivation = false
        }
        val pp = AbstractPopup(panel, null, o)
        pp.addListener(object : JBPopupListener {
            override fun onClosed(event: LightweightWindowEvent) {
                popup = null
                for (l in ArrayList(listeners)) l.onClosed(LightweightWindowEvent(this@BalloonImpl, event.isOk))
                Disposer.dispose(this@BalloonImpl)
            }
        })
        popup = pp
        for (l in ArrayList(listeners)) l.beforeShown(LightweightWindowEvent(this))
        val owner = target.component
        if (owner != null) pp.showInScreenCoordinates(owner, p) else pp.show(RelativePoint(p))
        // When the time runs out, the balloon is hidden at once, with none of the platform's fade
        // animation.
        if (fadeoutTime > 0) Timer(fadeoutTime.toInt()) { hide() }.apply { isRepeats = false; start() }
    }

    /**
     * This places the balloon's top edge 4 pixels below the component's middle instead of
     * centering the balloon on the component, as the platform does.
     */
    override fun showInCenterOf(component: JComponent) {
        show(RelativePoint(component, Point(component.width / 2, component.height / 2)), Balloon.Position.below)
    }

    override fun hide() = hide(false)
    override fun hide(ok: Boolean) {
        val p = popup
        if (p == null) { Disposer.dispose(this); return }
        if (ok) p.closeOk(null) else p.cancel()
    }

    override fun addListener(listener: JBPopupListener) { listeners += listener }

    override fun dispose() {
        if (disposed) return
        disposed = true
        popup?.let { popup = null; it.cancel() }
    }
}
