// Stand-in for the IntelliJ Platform's HighlightPolicy; not the real platform.
package com.intellij.diff.tools.util.base

enum class HighlightPolicy { BY_LINE, BY_WORD, BY_WORD_SPLIT, BY_CHAR, DO_NOT_HIGHLIGHT }
