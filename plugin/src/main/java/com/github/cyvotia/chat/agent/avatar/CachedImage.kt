/*
 * Keeps one source image scaled and rounded at both avatar sizes, so avatar labels can be built
 * repeatedly without scaling again.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.chat.formatting.round
import com.github.cyvotia.ui.component.scale

import java.awt.image.BufferedImage

internal class CachedImage private constructor(val small: BufferedImage, val large: BufferedImage) {
    companion object {
        /**
         * Scaling happens before rounding, so the rounding uses each final width.
         */
        fun init(image: BufferedImage) =
            CachedImage(image.scale(SmallAgentAvatar.SIZE).round(), image.scale(LargeAgentAvatar.SIZE).round())
    }

    /** Converts to an avatar. */
    fun toAvatar() = RemoteAgentAvatar(SmallAgentAvatar(small), LargeAgentAvatar(large))
}
