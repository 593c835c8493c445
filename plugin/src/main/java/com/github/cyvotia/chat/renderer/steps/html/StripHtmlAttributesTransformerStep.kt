/*
 * Clears the attributes from every element in the document, keeping only href on a and src and alt
 * on img.
 */
package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Document

class StripHtmlAttributesTransformerStep : HtmlDocumentTransformerStep() {
    private val allowedAttributes: Map<String, List<String>> = mapOf(
        "a" to listOf("href"),
        "img" to listOf("src", "alt")
    )

    override fun transform(original: Document): Document {
        // Remove all HTML attributes except the allowed ones
        original.select("*").forEach {
            if (!allowedAttributes.keys.contains(it.nodeName())) {
                it.attributes().removeAll {true}
            } else {
                val myAttributes = it.attributes()
                val allowed = allowedAttributes[it.nodeName()]!!
                // The keys to drop are collected into a list first, so removing them does not
                // change the attributes while they are still being read.
                myAttributes.filter { attr -> !allowed.contains(attr.key) }.map { attr ->  attr.key }.forEach { key ->
                    it.removeAttr(key)
                }
            }
        }

        return original
    }
}
