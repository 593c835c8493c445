// Stand-in for the IntelliJ Platform's Content: a plain host implementation, not the real platform.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Declares only part of the platform Content interface's members.
 */
interface Content : UserDataHolder, Disposable {
    var component: JComponent
    var preferredFocusableComponent: JComponent?
    var displayName: String?
    var tabName: String?
    var toolwindowTitle: String?
    var description: String?
    var icon: Icon?
    var isCloseable: Boolean
    var isPinned: Boolean
    var isPinnable: Boolean
    val isSelected: Boolean
    val manager: ContentManager?
    var disposer: Disposable?
    fun setPreferredFocusedComponent(computable: () -> JComponent?)
    fun release()
    fun isValid(): Boolean
    fun getTabColor(): java.awt.Color? = null
}
