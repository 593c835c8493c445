/*
 * Maps banner types to an icon and colours; only WARNING has an entry, so any other type yields an
 * invisible banner.
 */
@file:JvmName("CodeBlockBannerComponentKt")

package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style

internal val banners: Map<BannerType, BannerStyle> = mapOf(
    BannerType.WARNING to BannerStyle(
        CopilotIcons.Vulnerability,
        Style.Colors.Notification.WarningBackground,
        Style.Colors.Notification.WarningBorder
    )
)
