/*
 * Fetches a GitHub user's avatar, rounds it and scales it to 24 by 24 in a JLabel. Any exception,
 * including a null image from ImageIO.read, yields null.
 */
package com.github.cyvotia.chat.formatting

import java.awt.Image
import java.net.URL
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JLabel

object GitHubUserPicture {
    fun forUser(user: String): JLabel? {
        return try {
            val imageUrl = URL("https://github.com/$user.png?size=24")
            val image = ImageIO.read(imageUrl).round()
            val scaledImage = image.getScaledInstance(24, 24, Image.SCALE_SMOOTH)
            JLabel(ImageIcon(scaledImage))
        } catch (e: Exception) {
            null
        }
    }
}
