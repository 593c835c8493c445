/*
 * Fetches a user's GitHub avatar over the network, rounds it, and scales it to 24 by 24 inside a
 * JLabel. Any exception while fetching, decoding or rounding yields a label with the default icon
 * instead.
 */
package com.github.cyvotia.chat.formatting

import com.github.cyvotia.chat.message.GitHubUser
import java.awt.Image
import java.net.URL
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JLabel

object GitHubUserPicture {
    fun forUser(user: String): JLabel? {
       try {
           val imageURL = URL("https://github.com/$user.png")
           val image = ImageIO.read(imageURL).round()
           val scaledImage: Image =  image.getScaledInstance(24,24, Image.SCALE_SMOOTH)
           val icon = ImageIcon(scaledImage)
           return JLabel(icon)
       } catch (e: Exception) {
           return JLabel(GitHubUser.DEFAULT_ICON)
       }
    }
}
