/*
 * Reveals a component by growing its preferred height from zero to its natural height on a Swing
 * timer, following the EaseOut curve.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.animation.strategy.EaseOut
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.Timer

/**
 * Grows the component from no height to its full height over [durationMillis].
 */
fun <T : JComponent> T.animate(strategy: EaseOut, durationMillis: Int): T {
    val start = System.currentTimeMillis()
    val timer = Timer(strategy.frameMillis, null)
    timer.addActionListener {
        val fraction = (System.currentTimeMillis() - start).toDouble() / durationMillis
        // Clearing first lets the layout report the natural size. After the last tick it stays
        // null, so the component resizes freely.
        preferredSize = null
        if (fraction < 1.0) {
            val full = preferredSize
            preferredSize = Dimension(full.width, (full.height * strategy.progress(fraction)).toInt())
        } else {
            timer.stop()
        }
        revalidate()
        repaint()
    }
    preferredSize = Dimension(preferredSize.width, 0)
    timer.start()
    return this
}
