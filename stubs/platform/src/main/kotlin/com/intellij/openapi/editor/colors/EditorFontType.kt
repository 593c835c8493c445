package com.intellij.openapi.editor.colors
// Stand-in for the IntelliJ Platform's EditorFontType: a plain host implementation, not the real platform.
enum class EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC, CONSOLE_PLAIN, CONSOLE_BOLD, CONSOLE_ITALIC, CONSOLE_BOLD_ITALIC;
    val awtStyle: Int get() = when (this) {
        PLAIN, CONSOLE_PLAIN -> java.awt.Font.PLAIN
        BOLD, CONSOLE_BOLD -> java.awt.Font.BOLD
        ITALIC, CONSOLE_ITALIC -> java.awt.Font.ITALIC
        BOLD_ITALIC, CONSOLE_BOLD_ITALIC -> java.awt.Font.BOLD or java.awt.Font.ITALIC
    }
}
