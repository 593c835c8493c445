package com.intellij.openapi.editor.ex
// Stand-in for the IntelliJ Platform's EditorGutterComponentEx: the editor's gutter, not the real platform.
import javax.swing.JComponent

abstract class EditorGutterComponentEx : JComponent() {
    /** Where the gutter's whitespace separator lies; this host's gutter draws none, so its right edge. */
    open val whitespaceSeparatorOffset: Int get() = width
}
