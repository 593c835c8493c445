package com.github.cyvotia.chat.renderer.steps.html

import com.github.cyvotia.chat.renderer.steps.TransformationStep
import org.jsoup.nodes.Document

/**
 * A step that works on the parsed HTML document (the DOM), after the markdown was turned into HTML.
 */
abstract class HtmlDocumentTransformerStep : TransformationStep<Document> {
    abstract override fun transform(original: Document): Document
}
