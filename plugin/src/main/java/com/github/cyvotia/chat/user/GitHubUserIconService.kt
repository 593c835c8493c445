package com.github.cyvotia.chat.user

import com.github.cyvotia.chat.formatting.round
import com.github.cyvotia.platform.utils.runOnPooledThread
import com.github.cyvotia.platform.utils.observability.GitHubLogger

import java.awt.Image
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.SwingUtilities

/**
 * A data class representing the user icon.
 *
 * @property downloadInProgress Whether the user icon download process is in progress.
 * @property icon The icon image.
 * @property placeholders List of placeholder [GitHubUserIcon] instances to replace with the real icon after  the user
 * [icon] is downloaded.
 */
private data class UserIcon(
    var isDownloadInProgress: Boolean = true,
    var icon: Icon? = null,
    val placeholders: MutableList<GitHubUserIcon> = mutableListOf(),
    )

/**
 * Stores GitHub user icons for reuse across the IDEA session.
 */
object GitHubUserIconService {
    private val log = GitHubLogger(GitHubUserIconService::class.java)

    /**
     * Entries are never removed, so each name is fetched at most once per session, including names
     * whose download failed.
     */
    private val userIcons: MutableMap<String, UserIcon> = ConcurrentHashMap()

    /**
     * Returns a placeholder [GitHubUserIcon] for [user] while the [user] avatar is being downloaded. It first checks if
     * the [user] avatar is available and shows the default [GitHubUser] icon otherwise. The profile image is updated to
     * every [GitHubUserIcon] created for [user] once the avatar is downloaded.
     *
     * @param user GitHub username to get the avatar for.
     * @return [GitHubUserIcon] with the avatar for the [user].
     */
    fun getUserIcon(user: String): GitHubUserIcon = userIcons[user]?.let {
        synchronized(it) {
            when {
                // Download still running: this placeholder gets the avatar once it arrives.
                it.isDownloadInProgress -> placeholder().also { icon -> it.placeholders.add(icon) }
                else -> it.icon?.let(::GitHubUserIcon) ?: placeholder()
            }
        }
    } ?: run {
        val placeholder = placeholder()
        val userIcon = UserIcon(true)

        // Registered before the download starts, so later calls for this name join the placeholder
        // list instead of starting another download.
        userIcon.placeholders.add(placeholder)
        userIcons[user] = userIcon

        // The network fetch runs off the calling thread. Each placeholder is then given the icon
        // and repainted.
        runOnPooledThread {
            val downloaded = downloadUserIcon(user)
            val waiting = synchronized(userIcon) {
                userIcon.also {
                    it.icon = downloaded
                    // Cleared only after the icon is stored, so the finished branch above finds it
                    // set.
                    it.isDownloadInProgress = false
                }.placeholders.toList()
            }
            SwingUtilities.invokeLater {
                waiting.forEach { icon ->
                    icon.icon = downloaded
                    icon.revalidate()
                    icon.repaint()
                }
            }
        }

        placeholder
    }

    private fun placeholder() = GitHubUserIcon(GitHubUser.DEFAULT_ICON)

    /**
     * Never throws. Any failure is logged and yields the default icon, which then stays cached for
     * this name.
     */
    private fun downloadUserIcon(user: String): Icon {
        return try {
            val imageUrl = URL("https://github.com/$user.png")
            val image = ImageIO.read(imageUrl)
            val roundedImage = image.round()
            // Scaled to 24x24 to fit the ring drawn by GitHubUserIcon.
            val resizedImage = roundedImage.getScaledInstance(
                24, 24, Image.SCALE_SMOOTH
            )
            ImageIcon(resizedImage)
        } catch (ex: Exception) {
            log.warn("failed to download user icon", ex)
            GitHubUser.DEFAULT_ICON
        }
    }
}
