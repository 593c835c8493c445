package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's HighlighterTargetArea: a plain host implementation, not the real platform.
enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }
