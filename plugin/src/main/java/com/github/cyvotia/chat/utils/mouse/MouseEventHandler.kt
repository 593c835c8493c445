/*
 * Callbacks that a target receives on each pointer move, whether inside or outside its bounds.
 */
package com.github.cyvotia.chat.utils.mouse

interface MouseEventHandler {
    fun onMouseOver()
    fun onMouseOutside()
}
