// Stand-in for the IntelliJ Platform's EditorWindow: a plain host implementation, not the real platform.
package com.intellij.injected.editor

import com.intellij.openapi.editor.Editor

/** An editor over a language fragment injected into a host document; the host creates none. */
interface EditorWindow : Editor {
    val delegate: Editor
}
