// Stand-in for the IntelliJ Platform's LinkLabel: a plain host implementation, not the real platform.
package com.intellij.ui.components.labels

import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel

/** A label drawn as a link; a click calls its listener with its data. */
open class LinkLabel<T> @JvmOverloads constructor(text: String?, icon: Icon?, private var listener: LinkListener<T>? = null, private var linkData: T? = null) : JLabel(text, icon, LEFT) {
    init {
        foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) { if (isEnabled) doClick() }
        })
    }

    fun setListener(listener: LinkListener<T>?, data: T?) { this.listener = listener; this.linkData = data }
    fun doClick() { listener?.linkSelected(this, linkData) }
}
