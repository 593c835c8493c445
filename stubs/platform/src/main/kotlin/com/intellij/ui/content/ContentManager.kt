// Stand-in for the IntelliJ Platform's ContentManager: a plain host implementation, not the real platform.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface ContentManager : Disposable {
    val component: JComponent
    val contents: Array<Content>
    val contentCount: Int
    val selectedContent: Content?
    val isDisposed: Boolean
    val factory: ContentFactory get() = ContentFactory.getInstance()
    fun addContent(content: Content)
    fun addContent(content: Content, order: Int)
    fun removeContent(content: Content, dispose: Boolean): Boolean
    fun removeAllContents(dispose: Boolean)
    fun setSelectedContent(content: Content)
    fun setSelectedContent(content: Content, requestFocus: Boolean)
    fun getContent(index: Int): Content?
    fun getContent(component: JComponent): Content?
    fun findContent(displayName: String?): Content?
    fun getIndexOfContent(content: Content): Int
    fun addContentManagerListener(l: ContentManagerListener)
    fun removeContentManagerListener(l: ContentManagerListener)
    /**
     * This default body does nothing, while the platform's content manager moves focus to the
     * content's component.
     */
    fun requestFocus(content: Content?, forced: Boolean) {}
    fun canCloseContents(): Boolean = true
}
