package com.github.cyvotia.chat.session.component

import com.intellij.ui.JBColor
import javax.swing.BorderFactory
import javax.swing.JSeparator

/** A thin line between the recent conversations and the "View All" row of the history popup. */
class Separator : JSeparator() {
    init {
        foreground = JBColor.border()
        border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
    }
}
