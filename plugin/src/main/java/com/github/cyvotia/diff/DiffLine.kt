package com.github.cyvotia.diff

/** One line of a line diff: its kind and its text. */
data class DiffLine(val type: DiffLineType, val content: String)
