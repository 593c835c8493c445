package com.github.cyvotia.ui.animation.strategy

import kotlin.math.pow

/**
 * Ease-out timing: quick at first, slowing down towards the end; one frame every [frameMillis].
 */
class EaseOut(val frameMillis: Int) {
    fun progress(fraction: Double): Double = 1 - (1 - fraction.coerceIn(0.0, 1.0)).pow(3)
}
