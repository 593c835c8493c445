// Stand-in for the IntelliJ Platform's IconButton: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

/** The icons and tooltip of a small button in a popup's title (e.g. the close button). */
open class IconButton @JvmOverloads constructor(
    val tooltip: String?,
    val regular: Icon,
    hovered: Icon? = null,
    inactive: Icon? = null,
) {
    val hovered: Icon = hovered ?: regular
    val inactive: Icon = inactive ?: regular
    var isActive: Boolean = true
}
