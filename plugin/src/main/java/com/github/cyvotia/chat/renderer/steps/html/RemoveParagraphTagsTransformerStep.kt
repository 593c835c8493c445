package com.github.cyvotia.chat.renderer.steps.html

import com.github.cyvotia.chat.renderer.steps.TransformationStep

/**
 * Drops the paragraph tags from the serialized HTML, so a message does not get the paragraph margins of the
 * HTML view. Paragraphs after the first one are kept apart by a line break. Paragraph tags inside code are
 * text (escaped), so they are not touched.
 */
class RemoveParagraphTagsTransformerStep : TransformationStep<String> {
    private val openingTag = Regex("<p(\\s[^>]*)?>")
    private val closingTagBetweenParagraphs = Regex("</p>(\\s*)(?=<p[\\s>])")
    private val closingTag = Regex("</p>")

    override fun transform(original: String): String =
        original
            .replace(closingTagBetweenParagraphs, "<br>$1")
            .replace(closingTag, "")
            .replace(openingTag, "")
}
