// Stand-in for the IntelliJ Platform's content manager: a plain host implementation, not the real platform.
package com.intellij.ui.content.impl

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane

/** Shows one content as is, several as tabs. */
class ContentManagerImpl : ContentManager {
    private val list = CopyOnWriteArrayList<Content>()
    private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
    private var selected: Content? = null
    private var disposed = false
    private val panel = JPanel(BorderLayout())

    override val component: JComponent get() = panel
    override val contents: Array<Content> get() = list.toTypedArray()
    override val contentCount: Int get() = list.size
    override val selectedContent: Content? get() = selected
    override val isDisposed: Boolean get() = disposed

    override fun addContent(content: Content) = addContent(content, list.size)

    override fun addContent(content: Content, order: Int) {
        if (content in list) return
        list.add(order.coerceIn(0, list.size), content)
        (content as? ContentImpl)?.manager = this
        listeners.forEach { it.contentAdded(ContentManagerEvent(this, content, list.indexOf(content), ContentManagerEvent.ContentOperation.add)) }
        if (selected == null) setSelectedContent(content) else relayout()
    }

    /**
     * No contentRemoveQuery event goes out before removing, so a listener cannot block the removal
     * by consuming the event, as it can in the platform.
     */
    override fun removeContent(content: Content, dispose: Boolean): Boolean {
        val index = list.indexOf(content)
        if (index < 0) return false
        list.remove(content)
        (content as? ContentImpl)?.manager = null
        if (selected === content) selected = list.getOrNull((index - 1).coerceAtLeast(0))
        listeners.forEach { it.contentRemoved(ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.remove)) }
        if (dispose) content.release()
        relayout()
        return true
    }

    override fun removeAllContents(dispose: Boolean) {
        for (c in list.toList()) removeContent(c, dispose)
    }

    override fun setSelectedContent(content: Content) = setSelectedContent(content, false)

    override fun setSelectedContent(content: Content, requestFocus: Boolean) {
        if (content !in list) return
        selected = content
        relayout()
        listeners.forEach { it.selectionChanged(ContentManagerEvent(this, content, list.indexOf(content))) }
        if (requestFocus) (content.preferredFocusableComponent ?: content.component).requestFocusInWindow()
    }

    fun contentChanged(content: Content) = relayout()

    private fun relayout() {
        val run = Runnable {
            panel.removeAll()
            when (list.size) {
                0 -> {}
                1 -> panel.add(list[0].component, BorderLayout.CENTER)
                else -> {
                    val tabs = JTabbedPane()
                    for (c in list) tabs.addTab(c.displayName ?: "", c.icon, c.component, c.description)
                    selected?.let { tabs.selectedIndex = list.indexOf(it).coerceAtLeast(0) }
                    tabs.addChangeListener { list.getOrNull(tabs.selectedIndex)?.let { c -> if (selected !== c) { selected = c; listeners.forEach { l -> l.selectionChanged(ContentManagerEvent(this, c, tabs.selectedIndex)) } } } }
                    panel.add(tabs, BorderLayout.CENTER)
                }
            }
            panel.revalidate()
            panel.repaint()
        }
        if (javax.swing.SwingUtilities.isEventDispatchThread()) run.run() else javax.swing.SwingUtilities.invokeLater(run)
    }

    override fun getContent(index: Int): Content? = list.getOrNull(index)
    override fun getContent(component: JComponent): Content? = list.firstOrNull { it.component === component }
    override fun findContent(displayName: String?): Content? = list.firstOrNull { it.displayName == displayName }
    override fun getIndexOfContent(content: Content): Int = list.indexOf(content)
    override fun addContentManagerListener(l: ContentManagerListener) { listeners.add(l) }
    override fun removeContentManagerListener(l: ContentManagerListener) { listeners.remove(l) }

    override fun dispose() {
        if (disposed) return
        removeAllContents(true)
        disposed = true
    }
}
