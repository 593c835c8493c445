// Stand-in for the IntelliJ Platform's AnimatedIcon: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.Timer

/** A spinner: eight dots, one highlighted, stepping every [delay] ms while painted in a showing component. */
open class AnimatedIcon(private val size: Int, private val delay: Int = 125) : Icon {
    private val start = System.currentTimeMillis()
    private val owners = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Component, Boolean>())
    private val timer: Timer = Timer(delay) {
        val it = owners.iterator()
        while (it.hasNext()) { val c = it.next(); if (c.isShowing) c.repaint() else it.remove() }
        if (owners.isEmpty()) stopTimer()
    }

    private fun stopTimer() { timer.stop() }

    override fun getIconWidth(): Int = size
    override fun getIconHeight(): Int = size

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        if (c != null) { owners.add(c); if (!timer.isRunning) timer.start() }
        val step = ((System.currentTimeMillis() - start) / delay % 8).toInt()
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.stroke = BasicStroke(1f)
            val r = size / 2.0
            val dot = maxOf(2, size / 6)
            for (i in 0 until 8) {
                val a = Math.PI * 2 * i / 8 - Math.PI / 2
                val cx = x + r + (r - dot) * Math.cos(a)
                val cy = y + r + (r - dot) * Math.sin(a)
                val alpha = if (i == step) 255 else 255 - ((step - i + 8) % 8) * 28
                // In this stub the dots are painted in one fixed color whatever the theme; the
                // platform's spinner frames are icons with light and dark variants.
                g2.color = Color(0x6C, 0x70, 0x7E, alpha.coerceIn(40, 255))
                g2.fillOval((cx - dot / 2.0).toInt(), (cy - dot / 2.0).toInt(), dot, dot)
            }
        } finally { g2.dispose() }
    }

    open class Default : AnimatedIcon(16) {
        companion object { @JvmField val INSTANCE: AnimatedIcon = Default() }
    }

    open class Big : AnimatedIcon(32) {
        companion object { @JvmField val INSTANCE: AnimatedIcon = Big() }
    }
}
