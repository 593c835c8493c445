// Stand-in for the IntelliJ Platform's JBTextArea: a plain host implementation, not the real platform.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTextArea
import javax.swing.text.Document

/** A text area that shows [emptyText] while it is empty. */
open class JBTextArea : JTextArea {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(rows: Int, columns: Int) : super(rows, columns)
    constructor(text: String?, rows: Int, columns: Int) : super(text, rows, columns)
    constructor(doc: Document?) : super(doc)

    private val statusText = StatusText(this)
    open fun getEmptyText(): StatusText = statusText

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (document.length == 0) statusText.paint(this, g)
    }
}
