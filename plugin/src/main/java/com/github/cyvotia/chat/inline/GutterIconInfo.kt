package com.github.cyvotia.chat.inline

import com.intellij.openapi.editor.markup.RangeHighlighter

/** The one inline chat gutter icon of an editor: the line it stands on and the highlighter that carries it. */
data class GutterIconInfo(val line: Int, val highlighter: RangeHighlighter)
