package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's EditorKind: a plain host implementation, not the real platform.
enum class EditorKind { UNTYPED, CONSOLE, PREVIEW, DIFF, MAIN_EDITOR }
