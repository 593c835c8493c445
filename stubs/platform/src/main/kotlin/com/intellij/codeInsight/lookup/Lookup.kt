// Stand-in for the IntelliJ Platform's Lookup: a plain host implementation, not the real platform.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor

/** An open code-completion popup of an editor. */
interface Lookup {
    val editor: Editor
}
