/*
 * Pairs a small and a large avatar that are updated together, from one image or from two sized
 * images.
 */
package com.github.cyvotia.chat.agent.avatar

import java.awt.image.BufferedImage

data class RemoteAgentAvatar(
    val small: SmallAgentAvatar = SmallAgentAvatar(),
    val large: LargeAgentAvatar = LargeAgentAvatar(),
) {
    fun update(image: BufferedImage) = apply {
        small.update(image)
        large.update(image)
    }

    /**
     * apply returns this same instance, so the call can be chained.
     */
    fun update(smallImage: BufferedImage, largeImage: BufferedImage) = apply {
        small.update(smallImage)
        large.update(largeImage)
    }
}
