// Stand-in for the IntelliJ Platform's JBTextField: a plain host implementation, not the real platform.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JTextField

/** A text field that shows [emptyText] while it is empty. */
open class JBTextField : JTextField {
    constructor() : super()
    constructor(columns: Int) : super(columns)
    constructor(text: String?) : super(text)
    constructor(text: String?, columns: Int) : super(text, columns)

    private val statusText = StatusText(this)
    open fun getEmptyText(): StatusText = statusText
    /** Kotlin property form of [getEmptyText]. */
    val emptyText: StatusText
        @JvmName("emptyTextProperty") get() = getEmptyText()

    // As with the platform's look and feel, a field is at least 64 pixels wide however short its text (an integer field).
    override fun getPreferredSize(): Dimension = super.getPreferredSize().also { if (!isPreferredSizeSet) it.width = maxOf(it.width, 64) }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (document.length == 0) statusText.paint(this, g)
    }
}
