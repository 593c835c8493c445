package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.chat.message.NotificationStyle
import java.awt.Color
import javax.swing.Icon

/** How a code block banner looks: its icon and its background and border colours. */
class BannerStyle(
    val icon: Icon,
    backgroundColor: Color,
    borderColor: Color,
) : NotificationStyle(backgroundColor, borderColor)
