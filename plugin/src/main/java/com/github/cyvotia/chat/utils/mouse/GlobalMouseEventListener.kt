/*
 * Pairs a Swing component with the handler that is run as the pointer moves over or away from it.
 */
package com.github.cyvotia.chat.utils.mouse

import javax.swing.JComponent

data class GlobalMouseEventListener(
    val target: JComponent,
    val action: MouseEventHandler
)
