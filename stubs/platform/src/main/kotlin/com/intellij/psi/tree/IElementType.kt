// Stand-in for the IntelliJ Platform's IElementType: a plain host implementation, not the real platform.
package com.intellij.psi.tree

import com.intellij.lang.Language

/** The kind of a node of the host's parsed PSI (Markdown front matter, YAML). */
open class IElementType(val debugName: String, val language: Language?) {
    override fun toString(): String = debugName
}
