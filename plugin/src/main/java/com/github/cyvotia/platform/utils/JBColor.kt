/*
 * Turns colors into six hex digits, with toHexString giving lowercase and rgbaToHex giving
 * uppercase with a leading #.
 */
package com.github.cyvotia.platform.utils

import java.awt.Color

/**
 * Forcing alpha to FF always gives eight digits, so substring(2) leaves exactly RGB.
 */
fun Color.toHexString(): String = Integer.toHexString(rgb or 0xFF000000.toInt()).substring(2)

fun rgbaToHex(r: Int, g: Int, b: Int): String = String.format("#%02X%02X%02X", r, g, b)
