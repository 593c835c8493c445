/*
 * Fixes the large avatar at 48 pixels and, when no image is given, uses the shared default badge
 * scaled to that size.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.ui.component.scale

import java.awt.image.BufferedImage

/**
 * A relatively large avatar.
 */
class LargeAgentAvatar(image: BufferedImage = DEFAULT_IMAGE) : AgentAvatar(image, SIZE) {
    companion object {
        /** The avatar's size in pixels. */
        const val SIZE = 48

        private val DEFAULT_IMAGE = AgentAvatar.DEFAULT_IMAGE.scale(SIZE)
    }
}
