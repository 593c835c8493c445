// Stand-in for the IntelliJ Platform's UIUtil: a plain host implementation, not the real platform.
package com.intellij.util.ui

import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Font
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.UIManager

object UIUtil {
    @JvmStatic fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color(0xF2F2F2)
    @JvmStatic fun getInactiveTextColor(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
    @JvmStatic fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
    @JvmStatic fun getLabelDisabledForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
    @JvmStatic fun getContextHelpForeground(): Color = JBColor.namedColor("Label.infoForeground", JBColor(0x787878, 0x8C8C8C))
    @JvmStatic fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
    @JvmStatic fun getListBackground(): Color = UIManager.getColor("List.background") ?: Color.WHITE
    @JvmStatic fun getListForeground(): Color = UIManager.getColor("List.foreground") ?: Color.BLACK
    @JvmStatic fun getListSelectionBackground(focused: Boolean): Color = JBUI.CurrentTheme.List.Selection.background(focused)
    @JvmStatic fun getListSelectionForeground(focused: Boolean): Color = JBUI.CurrentTheme.List.Selection.foreground(focused)
    @JvmStatic fun getTreeBackground(): Color = UIManager.getColor("Tree.background") ?: Color.WHITE
    @JvmStatic fun getTextFieldBackground(): Color = UIManager.getColor("TextField.background") ?: Color.WHITE
    @JvmStatic fun getToolTipBackground(): Color = UIManager.getColor("ToolTip.background") ?: Color(0xF7F7F7)
    @JvmStatic fun getEditorPaneBackground(): Color = UIManager.getColor("EditorPane.background") ?: Color.WHITE
    @JvmStatic fun getBoundsColor(): Color = JBColor.border()
    /**
     * Always false here; the platform answers from the installed look and feel.
     */
    @JvmStatic fun isUnderDarcula(): Boolean = false

    /** The first component of [cls] in [parent]'s tree, [parent] included. */
    @JvmStatic fun <T : Any> findComponentOfType(parent: JComponent?, cls: Class<T>): T? {
        if (parent == null) return null
        if (cls.isInstance(parent)) return cls.cast(parent)
        for (child in parent.components) {
            if (child is JComponent) findComponentOfType(child, cls)?.let { return it }
            else if (cls.isInstance(child)) return cls.cast(child)
        }
        return null
    }

    @JvmStatic fun <T : Any> findComponentsOfType(parent: JComponent?, cls: Class<T>): List<T> {
        val out = ArrayList<T>()
        if (parent != null) forEachComponentInHierarchy(parent) { if (cls.isInstance(it)) out.add(cls.cast(it)) }
        return out
    }

    @JvmStatic fun <T : Any> getParentOfType(cls: Class<out T>, component: Component?): T? {
        var c = component
        while (c != null) {
            if (cls.isInstance(c)) @Suppress("UNCHECKED_CAST") return c as T
            c = c.parent
        }
        return null
    }

    @JvmStatic fun forEachComponentInHierarchy(component: Component, action: (Component) -> Unit) {
        action(component)
        if (component is Container) for (child in component.components) forEachComponentInHierarchy(child, action)
    }

    @JvmStatic fun setBackgroundRecursively(component: Component, bg: Color?) = forEachComponentInHierarchy(component) { it.background = bg }
    @JvmStatic fun setForegroundRecursively(component: Component, fg: Color?) = forEachComponentInHierarchy(component) { it.foreground = fg }
    @JvmStatic fun setEnabledRecursively(component: Component, enabled: Boolean) = forEachComponentInHierarchy(component) { it.isEnabled = enabled }
    @JvmStatic fun setOpaqueRecursively(component: Component, opaque: Boolean) =
        forEachComponentInHierarchy(component) { (it as? JComponent)?.isOpaque = opaque }

    /** [font] if it can show every character of [text], else a logical font that can. */
    @JvmStatic fun getFontWithFallbackIfNeeded(font: Font, text: String): Font {
        if (font.canDisplayUpTo(text) == -1) return font
        return Font(Font.DIALOG, font.style, font.size)
    }

    /** Lines wrap at once as the text area's width changes. */
    @JvmStatic fun enableEagerSoftWrapping(textArea: JTextArea) {
        textArea.lineWrap = true
        textArea.wrapStyleWord = true
    }

    @JvmStatic fun getWindow(component: Component?): Window? =
        if (component == null) null else component as? Window ?: SwingUtilities.getWindowAncestor(component)

    @JvmStatic fun invokeLaterIfNeeded(runnable: Runnable) {
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
    }

    @JvmStatic fun invokeAndWaitIfNeeded(runnable: Runnable) {
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    @JvmStatic fun toHtml(html: String): String = if (html.startsWith("<html>")) html else "<html>$html</html>"
}
