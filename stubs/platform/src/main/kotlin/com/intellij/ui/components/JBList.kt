// Stand-in for the IntelliJ Platform's JBList: a plain host implementation, not the real platform.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.ListModel

/** A list that shows [emptyText] while it has no items. */
open class JBList<E> : JList<E> {
    constructor() : super(DefaultListModel<E>())
    constructor(model: ListModel<E>) : super(model)
    constructor(items: Collection<E>) : super(DefaultListModel<E>().apply { items.forEach { addElement(it) } })
    @SafeVarargs constructor(vararg items: E) : super(DefaultListModel<E>().apply { items.forEach { addElement(it) } })

    private val statusText = StatusText(this)
    open fun getEmptyText(): StatusText = statusText
    fun setEmptyText(text: String) { statusText.text = text }
    fun setPaintBusy(busy: Boolean) {}
    val itemsCount: Int get() = model.size

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (model.size == 0) statusText.paint(this, g)
    }
}
