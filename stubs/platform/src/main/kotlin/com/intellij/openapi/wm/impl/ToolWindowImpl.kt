// Stand-in for the IntelliJ Platform's tool window: a plain host implementation, not the real platform.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.impl.ContentManagerImpl
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A tool window: a title row with the title actions and the content manager's component; content is created by the factory on first show. */
class ToolWindowImpl(
    private val manager: ToolWindowManagerImpl,
    override val id: String,
    anchor: ToolWindowAnchor,
    private val factory: ToolWindowFactory?,
    val canCloseContent: Boolean,
) : ToolWindow {
    override val project: Project get() = manager.project
    override val disposable: Disposable = Disposer.newDisposable("ToolWindow $id")
    private val contents = ContentManagerImpl().also { Disposer.register(disposable, it) }
    override val contentManager: ContentManager get() = contents
    private val titleLabel = JLabel(id)
    private val titleActions = DefaultActionGroup()
    private val toolbar = com.intellij.openapi.actionSystem.impl.ActionToolbarImpl("ToolwindowTitle", titleActions, true)
    private val panel = JPanel(BorderLayout())
    override val component: JComponent get() = panel

    private var contentCreated = factory == null
    @Volatile private var visible = false
    @Volatile private var available = true
    @Volatile private var disposed = false

    override var anchor: ToolWindowAnchor = anchor
    private var iconValue: Icon? = null
    private var titleValue: String? = null
    private var stripeTitleValue: String = id
    override val icon: Icon? get() = iconValue
    override val title: String? get() = titleValue
    override val stripeTitle: String get() = stripeTitleValue

    init {
        val header = JPanel(BorderLayout())
        header.add(titleLabel, BorderLayout.WEST)
        header.add(toolbar.component, BorderLayout.EAST)
        panel.add(header, BorderLayout.NORTH)
        panel.add(contents.component, BorderLayout.CENTER)
        toolbar.targetComponent = panel
    }

    override fun setIcon(icon: Icon?) { iconValue = icon; manager.stripeChanged(this) }
    override fun setTitle(title: String?) {
        titleValue = title
        titleLabel.text = if (title.isNullOrEmpty()) id else "$id: $title"
    }
    override fun setStripeTitle(title: String) { stripeTitleValue = title; manager.stripeChanged(this) }

    override val isVisible: Boolean get() = visible && !disposed
    /**
     * Active means the same as visible in this stub. On the platform a tool window is active only
     * while it holds focus.
     */
    override val isActive: Boolean get() = isVisible
    override val isAvailable: Boolean get() = available
    override val isDisposed: Boolean get() = disposed

    override fun setAvailable(available: Boolean) = setAvailable(available, null)
    override fun setAvailable(available: Boolean, runnable: Runnable?) {
        this.available = available
        if (!available) visible = false
        manager.stripeChanged(this)
        runnable?.run()
    }

    /** Creates the content through the factory once. */
    fun ensureContentCreated() {
        if (contentCreated || disposed) return
        contentCreated = true
        try {
            factory?.createToolWindowContent(project, this)
        } catch (t: Throwable) {
            LOG.error("Cannot create content of tool window $id", t)
        }
    }

    override fun show() = show(null)
    override fun show(runnable: Runnable?) {
        if (disposed) return
        ensureContentCreated()
        visible = true
        manager.visibilityChanged(this)
        runnable?.run()
    }

    override fun hide() = hide(null)
    override fun hide(runnable: Runnable?) {
        visible = false
        manager.visibilityChanged(this)
        runnable?.run()
    }

    override fun activate(runnable: Runnable?) = activate(runnable, true)
    override fun activate(runnable: Runnable?, autoFocusContents: Boolean) {
        show(runnable)
        if (autoFocusContents) contents.selectedContent?.let { (it.preferredFocusableComponent ?: it.component).requestFocusInWindow() }
    }

    override fun setTitleActions(actions: List<AnAction>) {
        titleActions.removeAll()
        actions.forEach { titleActions.add(it) }
        toolbar.updateActionsImmediately()
    }

    override fun remove() = manager.unregisterToolWindow(id)

    fun dispose() {
        if (disposed) return
        disposed = true
        visible = false
        Disposer.dispose(disposable)
    }

    override fun toString(): String = "ToolWindow($id)"

    companion object {
        private val LOG = Logger.getInstance(ToolWindowImpl::class.java)
        @Suppress("unused") private val keep = ToolWindowManagerListener::class
    }
}
