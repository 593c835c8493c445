/*
 * The current moment, read from the system clock, as Instant.getNow().
 */
package com.github.cyvotia.chat.utils

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

fun Instant.Companion.getNow(): Instant = Clock.System.now()
