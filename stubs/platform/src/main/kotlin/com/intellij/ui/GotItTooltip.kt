// Stand-in for the IntelliJ Platform's GotItTooltip: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Point
import java.net.URL
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A one-time hint balloon with a header, text, optional link and a "Got It" button. Once shown,
 * it is remembered under `got.it.tooltip.<id>` in [PropertiesComponent] and not shown again.
 */
open class GotItTooltip @JvmOverloads constructor(
    val id: String,
    private val text: String,
    private val parentDisposable: Disposable? = null,
) : Disposable {
    private var header: String? = null
    private var icon: Icon? = null
    private var linkText: String? = null
    private var linkAction: Runnable? = null
    private var showCloseShortcut = false
    private var balloon: Balloon? = null
    var position: Balloon.Position = Balloon.Position.below

    init { parentDisposable?.let { Disposer.register(it, this) } }

    private val key get() = "got.it.tooltip.$id"

    fun withHeader(header: String): GotItTooltip = apply { this.header = header }
    fun withIcon(icon: Icon): GotItTooltip = apply { this.icon = icon }
    fun withPosition(position: Balloon.Position): GotItTooltip = apply { this.position = position }
    fun withLink(linkLabel: String, action: Runnable): GotItTooltip = apply { linkText = linkLabel; linkAction = action }
    fun withBrowserLink(linkLabel: String, url: URL): GotItTooltip =
        withLink(linkLabel, Runnable {
            try { java.awt.Desktop.getDesktop().browse(url.toURI()) } catch (_: Exception) {}
        })
    /**
     * Here the flag only lets a key press hide the balloon; unlike the platform's tooltip, no
     * close-shortcut text is added beside the Got It button.
     */
    fun andShowCloseShortcut(): GotItTooltip = apply { showCloseShortcut = true }

    /** True while this tooltip has never been shown (and closed) before. */
    fun canShow(): Boolean = !PropertiesComponent.getInstance().getBoolean(key)

    /** Shows the balloon at the point [pointProvider] gives in [component]'s coordinates. */
    fun show(component: JComponent, pointProvider: (Component, Balloon) -> Point) {
        if (!canShow() || balloon != null) return
        val b = JBPopupFactory.getInstance().createBalloonBuilder(createContent())
            .setHideOnClickOutside(false)
            .setHideOnKeyOutside(showCloseShortcut)
            .createBalloon()
        balloon = b
        Disposer.register(this, b)
        PropertiesComponent.getInstance().setValue(key, true)
        b.show(RelativePoint(component, pointProvider(component, b)), position)
    }

    private fun createContent(): JComponent {
        val body = JPanel()
        body.layout = BoxLayout(body, BoxLayout.Y_AXIS)
        body.isOpaque = false
        header?.let { h -> body.add(JLabel(h).apply { font = font.deriveFont(Font.BOLD) }) }
        body.add(JLabel("<html><body style='width: 280px'>$text</body></html>"))
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 0, 4))
        buttons.isOpaque = false
        val gotIt = JButton("Got It")
        gotIt.addActionListener { hide() }
        buttons.add(gotIt)
        val lt = linkText
        val la = linkAction
        if (lt != null && la != null) {
            // The link is a plain JButton with no border or fill and blue text, whereas the
            // platform's tooltip shows a hyperlink-style link component.
            val link = JButton(lt)
            link.isBorderPainted = false
            link.isContentAreaFilled = false
            link.foreground = JBColor.BLUE
            link.addActionListener { hide(); la.run() }
            buttons.add(link)
        }
        body.add(buttons)
        val panel = JPanel(BorderLayout(8, 0))
        panel.isOpaque = false
        panel.border = BorderFactory.createEmptyBorder(4, 4, 4, 4)
        icon?.let { panel.add(JLabel(it), BorderLayout.WEST) }
        panel.add(body, BorderLayout.CENTER)
        return panel
    }

    fun hide() {
        balloon?.let { balloon = null; it.hide(true) }
    }

    override fun dispose() { hide() }

    companion object {
        @JvmField val TOP_MIDDLE: (Component, Balloon) -> Point = { c, _ -> Point(c.width / 2, 0) }
        @JvmField val LEFT_MIDDLE: (Component, Balloon) -> Point = { c, _ -> Point(0, c.height / 2) }
        @JvmField val RIGHT_MIDDLE: (Component, Balloon) -> Point = { c, _ -> Point(c.width, c.height / 2) }
        @JvmField val BOTTOM_MIDDLE: (Component, Balloon) -> Point = { c, _ -> Point(c.width / 2, c.height) }
        @JvmField val BOTTOM_LEFT: (Component, Balloon) -> Point = { c, _ -> Point(0, c.height) }
    }
}
