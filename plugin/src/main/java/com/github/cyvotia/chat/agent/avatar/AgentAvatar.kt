/*
 * Shows an agent image as a Swing label whose icon is scaled to a pixel size fixed at
 * construction, with each subclass supplying that size.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.ui.component.toBufferedImage
import com.github.cyvotia.ui.component.toScaledIcon
import com.github.cyvotia.ui.component.updateIcon

import java.awt.image.BufferedImage

import javax.swing.JLabel

/**
 * Base class for agent avatars.
 */
abstract class AgentAvatar(image: BufferedImage, private val avatarSize: Int) : JLabel(image.toScaledIcon(avatarSize)) {
    companion object {
        /** The default avatar image. */
        val DEFAULT_IMAGE = CopilotIcons.CopilotUserBadge.toBufferedImage()
    }

    /** Updates the avatar image. */
    fun update(image: BufferedImage) {
        // Every new image is rescaled to the constructed size, so the label keeps the same
        // footprint whatever image is passed.
        updateIcon(image.toScaledIcon(avatarSize))
    }
}
