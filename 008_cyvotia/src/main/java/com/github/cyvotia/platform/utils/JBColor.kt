/*
 * Formats a color as six lowercase hex digits, discarding its alpha.
 */
package com.github.cyvotia.platform.utils

import java.awt.Color

fun Color.toHexString() = Integer.toHexString(rgb or 0xFF000000.toInt()).substring(2)
