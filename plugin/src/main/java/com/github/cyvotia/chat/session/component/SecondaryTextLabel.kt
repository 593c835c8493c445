package com.github.cyvotia.chat.session.component

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.UIUtil

/** A label in the secondary (dimmed) text colour. */
class SecondaryTextLabel(text: String) : JBLabel(text) {
    init {
        foreground = UIUtil.getContextHelpForeground()
    }
}
