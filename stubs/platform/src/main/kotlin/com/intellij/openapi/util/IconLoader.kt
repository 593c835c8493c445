// Stand-in for the IntelliJ Platform's IconLoader: a plain host implementation, not the real platform.
package com.intellij.openapi.util

import java.awt.Component
import java.awt.Graphics
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.GrayFilter

/**
 * Loads icons from the classpath. PNG/GIF/JPEG are read with ImageIO; SVG has no reader here, so an SVG
 * gives a blank icon of the width/height the file declares (16x16 when it declares none or is missing).
 */
object IconLoader {
    private val cache = ConcurrentHashMap<String, Icon>()

    @JvmStatic fun getIcon(path: String, aClass: Class<*>): Icon =
        cache.getOrPut(aClass.name + ":" + path) { load(path, aClass.classLoader, aClass) ?: BlankIcon(16, 16) }

    @JvmStatic fun getIcon(path: String, classLoader: ClassLoader): Icon =
        cache.getOrPut("cl:" + path) { load(path, classLoader, null) ?: BlankIcon(16, 16) }

    @JvmStatic fun findIcon(path: String, aClass: Class<*>): Icon? = load(path, aClass.classLoader, aClass)

    @JvmStatic fun getDisabledIcon(icon: Icon): Icon {
        val img = toImage(icon)
        return ImageIcon(GrayFilter.createDisabledImage(img))
    }

    @JvmStatic fun toImage(icon: Icon): BufferedImage {
        val img = BufferedImage(maxOf(1, icon.iconWidth), maxOf(1, icon.iconHeight), BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try { icon.paintIcon(null, g, 0, 0) } finally { g.dispose() }
        return img
    }

    private fun load(path: String, loader: ClassLoader?, aClass: Class<*>?): Icon? {
        val url = aClass?.getResource(path) ?: loader?.getResource(path.removePrefix("/")) ?: return null
        return try {
            if (path.endsWith(".svg", ignoreCase = true)) {
                val text = url.openStream().use { String(it.readBytes(), Charsets.UTF_8) }
                val (w, h) = svgSize(text)
                BlankIcon(w, h)
            } else {
                ImageIO.read(url)?.let { ImageIcon(it) }
            }
        } catch (_: Exception) { null }
    }

    /** Width and height from the root <svg> element (attributes, else the viewBox). */
    internal fun svgSize(text: String): kotlin.Pair<Int, Int> {
        val tag = Regex("<svg\\b[^>]*>", RegexOption.IGNORE_CASE).find(text)?.value ?: return 16 to 16
        fun attr(name: String): Double? =
            Regex("\\b$name\\s*=\\s*[\"']\\s*([0-9.]+)").find(tag)?.groupValues?.get(1)?.toDoubleOrNull()
        val w = attr("width"); val h = attr("height")
        if (w != null && h != null) return w.toInt() to h.toInt()
        val vb = Regex("viewBox\\s*=\\s*[\"']([^\"']+)[\"']").find(tag)?.groupValues?.get(1)
            ?.trim()?.split(Regex("[\\s,]+"))?.mapNotNull { it.toDoubleOrNull() }
        if (vb != null && vb.size == 4) return vb[2].toInt() to vb[3].toInt()
        return 16 to 16
    }

    /** An empty icon of a given size. */
    class BlankIcon(private val w: Int, private val h: Int) : Icon {
        override fun getIconWidth(): Int = w
        override fun getIconHeight(): Int = h
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
    }
}
