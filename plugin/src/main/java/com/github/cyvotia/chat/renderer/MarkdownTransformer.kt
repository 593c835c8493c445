package com.github.cyvotia.chat.renderer

/**
 * Renders markdown as HTML, from the raw text or from an already parsed tree.
 */
interface MarkdownTransformer {
    fun toHtml(markdown: String): String

    fun toHtml(astEnvelope: MarkdownASTEnvelope): String
}
