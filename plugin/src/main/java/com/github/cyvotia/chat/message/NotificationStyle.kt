package com.github.cyvotia.chat.message

import com.intellij.util.ui.JBUI
import java.awt.Color

/** The colours of a notice in the chat, by severity: info, warning or error. */
open class NotificationStyle(
    val backgroundColor: Color,
    val borderColor: Color,
) {
    companion object {
        val INFO = NotificationStyle(JBUI.CurrentTheme.Banner.INFO_BACKGROUND, JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR)
        val WARNING = NotificationStyle(JBUI.CurrentTheme.Banner.WARNING_BACKGROUND, JBUI.CurrentTheme.Banner.WARNING_BORDER_COLOR)
        val ERROR = NotificationStyle(JBUI.CurrentTheme.Banner.ERROR_BACKGROUND, JBUI.CurrentTheme.Banner.ERROR_BORDER_COLOR)

        /** The style for a severity name as the agent sends it; an unknown name gets the info style. */
        fun fromString(severity: String?): NotificationStyle = when (severity?.trim()?.lowercase()) {
            "error" -> ERROR
            "warning", "warn" -> WARNING
            else -> INFO
        }
    }
}
