// Stand-in for the IntelliJ Platform's SimpleToolWindowPanel: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A tool window panel: an optional toolbar (top when [vertical], else left) and a content component. */
open class SimpleToolWindowPanel @JvmOverloads constructor(private val vertical: Boolean, borderless: Boolean = false) : JPanel(BorderLayout()) {
    private var myContent: JComponent? = null
    private var myToolbar: JComponent? = null

    init { if (!borderless) border = javax.swing.BorderFactory.createEmptyBorder() }

    open fun getContent(): JComponent? = myContent

    open fun setContent(content: JComponent) {
        myContent?.let { remove(it) }
        myContent = content
        add(content, BorderLayout.CENTER)
        revalidate(); repaint()
    }

    open fun getToolbar(): JComponent? = myToolbar

    open fun setToolbar(toolbar: JComponent?) {
        myToolbar?.let { remove(it) }
        myToolbar = toolbar
        if (toolbar != null) add(toolbar, if (vertical) BorderLayout.NORTH else BorderLayout.WEST)
        revalidate(); repaint()
    }

    val isVertical: Boolean get() = vertical
    val isToolbarVisible: Boolean get() = myToolbar?.isVisible == true
}
