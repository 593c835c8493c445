/*
 * Downloads a remote agent's avatar once, on an IO coroutine started at construction, and serves
 * it to callers. A caller who asks before the download finishes gets an empty placeholder avatar,
 * which is recorded and later given the small and large images. Later callers get an avatar built
 * from the cached image. Separate mutexes guard the cached image and the placeholder list.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.util.CoroutineScope
import java.awt.image.BufferedImage
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * As the only constructor property, the agent alone decides equality and hash code.
 */
data class CachedAvatar(private val agent: RemoteAgent) {
    private val scope = CoroutineScope("CachedAvatar ${agent.slug}", Dispatchers.IO)
    private var cachedImage: CachedImage? = null
    private val cachedImageMutex = Mutex()
    // Avatars handed out before the image was loaded; they are updated once it arrives.
    private val placeHolders: MutableList<RemoteAgentAvatar> = ArrayList()
    private val placeHoldersMutex = Mutex()

    init {
        val avatarUrl = agent.avatarUrl
        // Without a URL nothing is downloaded, and get returns null.
        if (avatarUrl != null) {
            scope.launch {
                val image = downloadAvatar(avatarUrl)
                cacheAndUpdatePlaceHolders(image)
            }
        }
    }

    fun get(): RemoteAgentAvatar? {
        if (agent.avatarUrl == null) return null
        // Blocks the calling thread while waiting for the cache mutex.
        return runBlocking {
            cachedImageMutex.withLock {
                cachedImage?.toAvatar() ?: RemoteAgentAvatar().also { newPlaceHolder ->
                    placeHoldersMutex.withLock {
                        placeHolders.add(newPlaceHolder)
                    }
                }
            }
        }
    }

    private fun downloadAvatar(avatarUrl: String): BufferedImage {
        // Any thrown error, such as a malformed URL or a network failure, falls back to the
        // default image.
        return try {
            ImageIO.read(URL(avatarUrl))
        } catch (e: Throwable) {
            AgentAvatar.DEFAULT_IMAGE
        }
    }

    private suspend fun cacheAndUpdatePlaceHolders(avatar: BufferedImage) {
        val image = CachedImage.init(avatar)
        // The image is cached before the placeholders are updated.
        cachedImageMutex.withLock {
            cachedImage = image
        }
        placeHoldersMutex.withLock {
            placeHolders.forEach { placeholder ->
                placeholder.update(image.small, image.large)
            }
        }
    }
}
