/*
 * Strips attributes from every element in place, keeping only href on a and src and alt on img,
 * and returns the same document instance.
 */
package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Document

class StripHtmlAttributesTransformerStep : HtmlDocumentTransformerStep() {
    private val allowedAttributes = mapOf(
        "a" to listOf("href"),
        "img" to listOf("src", "alt")
    )

    override fun transform(original: Document): Document {
        val elements = original.select("*")

        for (element in elements) {
            if (element.nodeName() in allowedAttributes.keys) {
                // Keys are first collected into a new list, so attributes are not removed while
                // the attribute set is being iterated.
                element.attributes()
                    .filter { it.key !in allowedAttributes[element.nodeName()]!! }
                    .map { it.key }
                    .forEach(element::removeAttr)
            } else {
                element.attributes().removeAll { true }
            }
        }

        return original
    }
}
