// Stand-in for the IntelliJ Platform's content implementation: a plain host implementation, not the real platform.
package com.intellij.ui.content.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import javax.swing.Icon
import javax.swing.JComponent

class ContentImpl(override var component: JComponent, displayName: String?, lockable: Boolean) : UserDataHolderBase(), Content {
    override var preferredFocusableComponent: JComponent? = null
    override var displayName: String? = displayName
        set(value) { field = value; (manager as? ContentManagerImpl)?.contentChanged(this) }
    override var tabName: String? = null
    override var toolwindowTitle: String? = null
    override var description: String? = null
    override var icon: Icon? = null
    override var isCloseable: Boolean = true
    override var isPinned: Boolean = false
    override var isPinnable: Boolean = lockable
    override val isSelected: Boolean get() = manager?.selectedContent === this
    override var manager: ContentManager? = null
    override var disposer: Disposable? = null
    private var focusComputable: (() -> JComponent?)? = null
    private var released = false

    /**
     * The computable is only stored: preferredFocusableComponent never asks it. The platform's
     * content uses it to compute the component to focus.
     */
    override fun setPreferredFocusedComponent(computable: () -> JComponent?) { focusComputable = computable }
    override fun release() {
        if (released) return
        released = true
        disposer?.let { Disposer.dispose(it) }
        Disposer.dispose(this)
    }
    override fun isValid(): Boolean = !released
    override fun dispose() {}
    override fun toString(): String = "Content($displayName)"
}
