// Stand-in for the IntelliJ Platform's main window: a plain host implementation, not the real platform.
package com.intellij.openapi.wm.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.MenuBuilder
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JMenuBar
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * The main window of a project: the menu bar from the `MainMenu` group, the editor area in the middle ([editorArea],
 * filled by the editor stand-in's FileEditorManager), tool windows at the sides and bottom with stripe buttons, and the
 * status bar. Keyboard shortcuts of the keymap run their actions (update, then actionPerformed) while the window is active.
 */
class IdeFrameImpl(override val project: Project) : JFrame("${project.name} - ${project.basePath}"), IdeFrame {
    /** The editor area: a BorderLayout panel; the editor stand-in puts its tabs/editors into it. */
    val editorArea: JPanel = JPanel(BorderLayout())
    private val statusBarImpl = StatusBarImpl(project)
    override val statusBar: StatusBar get() = statusBarImpl
    override val component: JComponent get() = rootPane

    private val leftStripe = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val rightStripe = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val bottomStripe = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 0))
    private val leftArea = JPanel(BorderLayout()).apply { preferredSize = Dimension(260, 0) } // the project view beside the editor
    private val rightArea = JPanel(BorderLayout())
    private val bottomArea = JPanel(BorderLayout())
    private val center = JPanel(BorderLayout())

    private val keyDispatcher = KeyEventDispatcher { e -> dispatchShortcut(e) }

    init {
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        DataManager.registerDataProvider(rootPane, DataProvider { id -> if (id == CommonDataKeys.PROJECT.name) project else null })
        jMenuBar = buildMenuBar()
        val south = JPanel(BorderLayout())
        south.add(bottomStripe, BorderLayout.NORTH)
        south.add(statusBarImpl.component, BorderLayout.SOUTH)
        contentPane.layout = BorderLayout()
        contentPane.add(leftStripe, BorderLayout.WEST)
        contentPane.add(rightStripe, BorderLayout.EAST)
        contentPane.add(south, BorderLayout.SOUTH)
        contentPane.add(center, BorderLayout.CENTER)
        layoutCenter()
        size = Dimension(1280, 860)
        setLocationRelativeTo(null)
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) { com.intellij.idea.IdeHost.closeProject(project) }
            // Files changed outside the program reach the VFS listeners when the window is activated.
            override fun windowActivated(e: WindowEvent) { com.intellij.openapi.vfs.LocalFileSystem.getInstance().refresh(true) }
        })
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher)
        (ToolWindowManager.getInstance(project) as? ToolWindowManagerImpl)?.let { twm ->
            twm.uiListener = { refreshToolWindows() }
        }
        refreshToolWindows()
        statusBarImpl.createWidgetsFromFactories()
    }

    private fun buildMenuBar(): JMenuBar {
        val bar = JMenuBar()
        val main = ActionManager.getInstance().getAction("MainMenu") as? ActionGroup ?: return bar
        val ctx = { DataManager.getInstance().getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: rootPane) }
        for (child in main.getChildren(null)) {
            if (child is ActionGroup) bar.add(MenuBuilder.menuFor(child, ActionPlaces.MAIN_MENU, ctx))
        }
        return bar
    }

    private fun layoutCenter() {
        center.removeAll()
        val twm = ToolWindowManager.getInstance(project) as? ToolWindowManagerImpl
        // Only the first visible window of each anchor is laid out here, and a visible TOP window
        // gets no area at all. The platform also shows TOP windows and can show a second, split
        // window on a side.
        fun visible(anchor: ToolWindowAnchor) = twm?.toolWindows?.firstOrNull { it.anchor == anchor && it.isVisible && it.isAvailable }
        var middle: JComponent = editorArea
        visible(ToolWindowAnchor.BOTTOM)?.let { tw ->
            bottomArea.removeAll(); bottomArea.add(tw.component)
            middle = JSplitPane(JSplitPane.VERTICAL_SPLIT, middle, bottomArea).apply { resizeWeight = 0.7 }
        }
        visible(ToolWindowAnchor.LEFT)?.let { tw ->
            leftArea.removeAll(); leftArea.add(tw.component)
            middle = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftArea, middle).apply { resizeWeight = 0.25 }
        }
        visible(ToolWindowAnchor.RIGHT)?.let { tw ->
            rightArea.removeAll(); rightArea.add(tw.component)
            middle = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, middle, rightArea).apply { resizeWeight = 0.65 }
        }
        center.add(middle, BorderLayout.CENTER)
        center.revalidate()
        center.repaint()
    }

    /** Rebuilds the stripe buttons and the side panels from the tool window manager's state. */
    fun refreshToolWindows() {
        val twm = ToolWindowManager.getInstance(project) as? ToolWindowManagerImpl ?: return
        leftStripe.removeAll(); rightStripe.removeAll(); bottomStripe.removeAll()
        for (tw in twm.toolWindows) {
            if (!tw.isAvailable) continue
            val b = JToggleButton(tw.stripeTitle, tw.icon)
            b.isSelected = tw.isVisible
            b.toolTipText = tw.id
            b.addActionListener { if (tw.isVisible) tw.hide() else tw.activate(null) }
            when (tw.anchor) {
                ToolWindowAnchor.LEFT, ToolWindowAnchor.TOP -> leftStripe.add(b)
                ToolWindowAnchor.BOTTOM -> bottomStripe.add(b)
                else -> rightStripe.add(b)
            }
        }
        layoutCenter()
        leftStripe.revalidate(); rightStripe.revalidate(); bottomStripe.revalidate()
    }

    private fun dispatchShortcut(e: KeyEvent): Boolean {
        if (e.id != KeyEvent.KEY_PRESSED || !isActive || e.isConsumed) return false
        if (e.keyCode in setOf(KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_META)) return false
        // A combo box's open list takes its keys (Esc closes only the list).
        val combo = e.component as? javax.swing.JComboBox<*> ?: SwingUtilities.getAncestorOfClass(javax.swing.JComboBox::class.java, e.component) as? javax.swing.JComboBox<*>
        if (combo?.isPopupVisible == true) return false
        // Each key press is looked up as one keystroke, so a two-stroke keymap shortcut never
        // matches in this stub. The platform's key dispatcher waits for the second keystroke
        // instead.
        val ks = KeyStroke.getKeyStrokeForEvent(e)
        val ids = KeymapManager.getInstance().activeKeymap.getActionIds(ks)
        if (ids.isEmpty()) return false
        val ctx = DataManager.getInstance().getDataContext(e.component)
        var actions = com.intellij.openapi.editor.actionSystem.HostEditorActions.ordered(ids).mapNotNull { ActionManager.getInstance().getAction(it) }
        for (promoter in com.intellij.openapi.extensions.ExtensionPointName.create<com.intellij.openapi.actionSystem.ActionPromoter>("com.intellij.actionPromoter").extensionList) {
            try { promoter.promote(actions, ctx)?.let { promoted -> actions = promoted + actions.filter { it !in promoted } } } catch (_: Throwable) {}
        }
        for (action in actions) {
            val ev = AnActionEvent(e, ctx, ActionPlaces.KEYBOARD_SHORTCUT, action.templatePresentation.clone(), ActionManager.getInstance(), e.modifiersEx)
            if (ActionUtil.lastUpdateAndCheckDumb(action, ev, false)) {
                e.consume()
                ActionUtil.performActionDumbAwareWithCallbacks(action, ev)
                return true
            }
        }
        return false
    }

    fun close() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher)
        SwingUtilities.invokeLater { dispose() }
    }

    @Suppress("unused")
    private fun keep() = KeyboardShortcut::class
}
