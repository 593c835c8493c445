// Stand-in for the IntelliJ Platform's ToolWindow: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.Icon
import javax.swing.JComponent

interface ToolWindow {
    val id: String
    val project: Project
    val contentManager: ContentManager
    /**
     * This default returns contentManager, so it never gives null, while the platform returns null
     * until the content manager is created.
     */
    val contentManagerIfCreated: ContentManager? get() = contentManager
    val component: JComponent
    val isVisible: Boolean
    val isActive: Boolean
    val isAvailable: Boolean
    val isDisposed: Boolean
    var anchor: ToolWindowAnchor
    val icon: Icon?
    val title: String?
    val stripeTitle: String
    fun setIcon(icon: Icon?)
    fun setTitle(title: String?)
    fun setStripeTitle(title: String)
    fun setAvailable(available: Boolean)
    fun setAvailable(available: Boolean, runnable: Runnable?)
    fun show()
    fun show(runnable: Runnable?)
    fun hide()
    fun hide(runnable: Runnable?)
    fun activate(runnable: Runnable?)
    fun activate(runnable: Runnable?, autoFocusContents: Boolean)
    fun setTitleActions(actions: List<AnAction>)
    fun setAdditionalGearActions(group: com.intellij.openapi.actionSystem.ActionGroup?) {}
    fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {}
    fun setAutoHide(autoHide: Boolean) {}
    fun remove()
    val disposable: com.intellij.openapi.Disposable
}
