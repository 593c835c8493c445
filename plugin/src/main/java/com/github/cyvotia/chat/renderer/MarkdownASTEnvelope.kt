package com.github.cyvotia.chat.renderer

import org.intellij.markdown.ast.ASTNode

/**
 * The markdown text together with its parsed tree; the tree's offsets point into [markdown].
 * Tree steps replace [astRoot] in place.
 */
data class MarkdownASTEnvelope(
    val markdown: String,
    var astRoot: ASTNode
)
