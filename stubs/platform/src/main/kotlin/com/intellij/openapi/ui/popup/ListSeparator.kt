// Stand-in for the IntelliJ Platform's ListSeparator: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

/** A separator line (with optional text) shown above a list entry. */
open class ListSeparator @JvmOverloads constructor(val text: String? = "", val icon: Icon? = null) {
    override fun toString(): String = "ListSeparator(${text ?: ""})"
}
