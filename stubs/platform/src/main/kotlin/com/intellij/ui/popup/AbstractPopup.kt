// Stand-in for the IntelliJ Platform's popup implementation: a plain host implementation, not the real platform.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.UIManager

/** Settings of a popup, filled by [ComponentPopupBuilderImpl]. */
class PopupOptions {
    var title: String? = null
    /**
     * This stub never reads the flag, so a resizable popup gets no way to drag its edge or corner
     * here, unlike the platform, where the user can resize such a popup.
     */
    var resizable = false
    var movable = false
    var requestFocus = false
    var focusable = true
    var showBorder = true
    var showShadow = true
    var cancelOnClickOutside = true
    var cancelOnOtherWindowOpen = false
    var cancelOnWindowDeactivation = true
    var cancelKeyEnabled = true
    var minSize: Dimension? = null
    var cancelCallback: Computable<Boolean>? = null
    var cancelButton: IconButton? = null
    val listeners = ArrayList<JBPopupListener>()
}

/**
 * A popup shown as an undecorated window owned by the anchor's window: optional title bar with a
 * close button, Esc and click-outside cancel, listeners told before showing and after closing.
 * Without a display (headless) the popup keeps its state and tells its listeners, but opens no window.
 */
open class AbstractPopup(
    private val component: JComponent,
    private val preferredFocus: JComponent?,
    protected val options: PopupOptions,
) : JBPopup {
    private val listeners = CopyOnWriteArrayList<JBPopupListener>(options.listeners)
    private val wrapper = JPanel(BorderLayout())
    private var window: JWindow? = null
    private var visible = false
    private var disposed = false
    private var location = Point(0, 0)
    private var explicitSize: Dimension? = null
    private var minimum: Dimension? = options.minSize
    private var requestFocus = options.requestFocus
    private var outsideListener: AWTEventListener? = null
    private var ownerListener: Pair<Window, WindowAdapter>? = null

    init {
        options.title?.let { wrapper.add(createTitle(it), BorderLayout.NORTH) }
        wrapper.add(component, BorderLayout.CENTER)
        if (options.showBorder) {
            val c: Color = UIManager.getColor("Component.borderColor") ?: Color.GRAY
            wrapper.border = BorderFactory.createLineBorder(c)
        }
    }

    private fun createTitle(title: String): JComponent {
        val bar = JPanel(BorderLayout())
        bar.border = BorderFactory.createEmptyBorder(4, 8, 4, 4)
        bar.add(JLabel(title), BorderLayout.CENTER)
        options.cancelButton?.let { b ->
            val close = JButton(b.regular)
            close.toolTipText = b.tooltip
            close.isBorderPainted = false
            close.isContentAreaFilled = false
            close.isFocusable = false
            close.rolloverIcon = b.hovered
            close.addActionListener { cancel() }
            bar.add(close, BorderLayout.EAST)
        }
        if (options.movable) {
            val drag = object : MouseAdapter() {
                var start: Point? = null
                override fun mousePressed(e: MouseEvent) { start = e.locationOnScreen }
                override fun mouseDragged(e: MouseEvent) {
                    val s = start ?: return
                    val p = e.locationOnScreen
                    setLocation(Point(location.x + p.x - s.x, location.y + p.y - s.y))
                    start = p
                }
            }
            bar.addMouseListener(drag); bar.addMouseMotionListener(drag)
            bar.cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
        }
        return bar
    }

    override val content: JComponent get() = wrapper
    override val isVisible: Boolean get() = visible && !disposed
    override val isDisposed: Boolean get() = disposed
    override val isFocused: Boolean
        get() {
            val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return false
            return SwingUtilities.isDescendingFrom(owner, wrapper)
        }
    override val size: Dimension get() = window?.size ?: explicitSize ?: computeSize()
    override fun setSize(size: Dimension) {
        explicitSize = Dimension(size)
        window?.let { it.size = size; it.validate() }
    }
    override val locationOnScreen: Point get() = window?.takeIf { it.isShowing }?.locationOnScreen ?: Point(location)
    override fun setLocation(screenPoint: Point) {
        location = Point(screenPoint)
        window?.location = screenPoint
    }
    override fun setMinimumSize(size: Dimension?) {
        minimum = size
        window?.let { w -> w.size = computeSize(); w.validate() }
    }
    override fun pack(width: Boolean, height: Boolean) {
        val w = window ?: return
        val pref = computeSize()
        w.size = Dimension(if (width) pref.width else w.width, if (height) pref.height else w.height)
        w.validate()
    }
    override fun setRequestFocus(requestFocus: Boolean) { this.requestFocus = requestFocus }

    private fun computeSize(): Dimension {
        val pref = wrapper.preferredSize
        explicitSize?.let { return Dimension(it) }
        val min = minimum ?: return pref
        return Dimension(maxOf(pref.width, min.width), maxOf(pref.height, min.height))
    }

    override fun show(point: RelativePoint) = showAt(point.component, point.screenPoint)
    override fun show(owner: Component) = showUnderneathOf(owner)
    override fun showInScreenCoordinates(owner: Component, point: Point) = showAt(owner, point)
    override fun showUnderneathOf(owner: Component) = show(RelativePoint(owner, Point(0, owner.height)))
    override fun showInCenterOf(component: Component) {
        val s = computeSize()
        show(RelativePoint(component, Point((component.width - s.width) / 2, (component.height - s.height) / 2)))
    }
    override fun showInFocusCenter() {
        // The stub centres the popup on the focused window, or shows it at the fixed screen point
        // 100,100 with no owner. The platform instead centres it on the focused component, or else
        // on the frame's root pane.
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow
        if (owner != null) showInCenterOf(owner) else showAt(null, Point(100, 100))
    }
    /**
     * The stub always puts the popup one editor line below the caret in the content component and
     * makes no other choice. The platform works out a best position for the editor instead.
     */
    override fun showInBestPositionFor(editor: Editor) {
        val c = editor.contentComponent
        val p = editor.visualPositionToXY(editor.caretModel.visualPosition)
        show(RelativePoint(c, Point(p.x, p.y + editor.lineHeight)))
    }
    override fun showInBestPositionFor(dataContext: DataContext) {
        val editor = CommonDataKeys.EDITOR.getData(dataContext)
        if (editor != null) { showInBestPositionFor(editor); return }
        val c = LangDataKeys.CONTEXT_COMPONENT.getData(dataContext)
        if (c != null) showInCenterOf(c) else showInFocusCenter()
    }

    private fun showAt(owner: Component?, screenPoint: Point) {
        if (disposed || visible) return
        for (other in ArrayList(openPopups)) {
            if (other !== this && other.options.cancelOnOtherWindowOpen) other.cancel()
        }
        location = Point(screenPoint)
        visible = true
        openPopups += this
        if (!GraphicsEnvironment.isHeadless()) {
            val ownerWindow = owner?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }
            val w = JWindow(ownerWindow)
            w.type = Window.Type.POPUP
            w.focusableWindowState = options.focusable
            // A popup shown without asking for focus (the "/" list over the chat input) leaves it where it is.
            w.isAutoRequestFocus = requestFocus
            w.contentPane = wrapper
            w.size = computeSize()
            w.location = fitToScreen(Rectangle(location, w.size)).location
            location = w.location
            window = w
            installCancelHandlers(w, ownerWindow)
        }
        fire { it.beforeShown(LightweightWindowEvent(this)) }
        window?.let { w ->
            w.isVisible = true
            if (requestFocus && options.focusable) {
                w.toFront()
                (preferredFocus ?: component).requestFocusInWindow()
            }
        }
    }

    /**
     * The stub clamps only to the main screen's usable area from maximumWindowBounds, so a popup
     * opened on another monitor is pushed onto the main one. The platform fits the popup to the
     * screen that holds the point.
     */
    private fun fitToScreen(r: Rectangle): Rectangle {
        val screen = try {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        } catch (_: Exception) { return r }
        if (r.x + r.width > screen.x + screen.width) r.x = screen.x + screen.width - r.width
        if (r.y + r.height > screen.y + screen.height) r.y = screen.y + screen.height - r.height
        if (r.x < screen.x) r.x = screen.x
        if (r.y < screen.y) r.y = screen.y
        return r
    }

    override fun moveToFitScreen() {
        val w = window ?: return
        setLocation(fitToScreen(w.bounds).location)
    }

    override fun setUiVisible(visible: Boolean) { window?.isVisible = visible }

    private fun installCancelHandlers(w: JWindow, ownerWindow: Window?) {
        if (options.cancelKeyEnabled) {
            val key = "popup.cancel"
            wrapper.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key)
            // Bound before the window shows, the key above belongs to the owner's window; with the focus in the popup, this one takes it.
            wrapper.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key)
            wrapper.actionMap.put(key, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent?) { cancel() }
            })
        }
        if (options.cancelOnClickOutside) {
            val l = AWTEventListener { ev ->
                if (ev.id == MouseEvent.MOUSE_PRESSED && ev is MouseEvent) {
                    val src = ev.component
                    val inside = src != null && (SwingUtilities.getWindowAncestor(src) === w || src === w)
                    val insideChild = src != null && isInOwnedPopup(src, w)
                    if (!inside && !insideChild) SwingUtilities.invokeLater { cancel() }
                }
            }
            outsideListener = l
            Toolkit.getDefaultToolkit().addAWTEventListener(l, AWTEvent.MOUSE_EVENT_MASK)
        }
        if (options.cancelOnWindowDeactivation && ownerWindow != null) {
            val wl = object : WindowAdapter() {
                override fun windowDeactivated(e: WindowEvent) {
                    val opposite = e.oppositeWindow
                    if (opposite == null || (opposite !== w && opposite.owner !== w && opposite.owner !== ownerWindow)) cancel()
                }
            }
            ownerWindow.addWindowListener(wl)
            ownerListener = ownerWindow to wl
        }
    }

    private fun isInOwnedPopup(src: Component, w: Window): Boolean {
        var win: Window? = src as? Window ?: SwingUtilities.getWindowAncestor(src)
        while (win != null) {
            if (win === w) return true
            win = win.owner
        }
        return false
    }

    private fun fire(action: (JBPopupListener) -> Unit) {
        for (l in listeners) {
            try { action(l) } catch (e: Exception) {
                com.intellij.openapi.diagnostic.Logger.getInstance(AbstractPopup::class.java).warn("popup listener failed", e)
            }
        }
    }

    override fun addListener(listener: JBPopupListener) { listeners += listener }
    override fun removeListener(listener: JBPopupListener) { listeners -= listener }

    override fun canClose(): Boolean = options.cancelCallback?.compute() ?: true

    /** Called when the popup is cancelled (not closed with OK), before listeners are told. */
    protected open fun onCancelled() {}

    override fun cancel() {
        if (disposed) return
        if (!canClose()) return
        onCancelled()
        close(false)
    }

    override fun closeOk(e: InputEvent?) {
        if (disposed) return
        close(true)
    }

    private fun close(ok: Boolean) {
        val wasVisible = visible
        hideWindow()
        if (wasVisible) fire { it.onClosed(LightweightWindowEvent(this, ok)) }
        Disposer.dispose(this)
    }

    private fun hideWindow() {
        visible = false
        openPopups -= this
        outsideListener?.let { Toolkit.getDefaultToolkit().removeAWTEventListener(it) }
        outsideListener = null
        ownerListener?.let { (w, l) -> w.removeWindowListener(l) }
        ownerListener = null
        window?.let { w -> w.isVisible = false; w.dispose() }
        window = null
    }

    override fun dispose() {
        if (disposed) return
        if (visible) hideWindow()
        disposed = true
    }

    companion object {
        private val openPopups = CopyOnWriteArrayList<AbstractPopup>()
        /** The popups now showing (for tests and the host). */
        @JvmStatic fun getOpenPopups(): List<JBPopup> = ArrayList(openPopups)
    }
}
