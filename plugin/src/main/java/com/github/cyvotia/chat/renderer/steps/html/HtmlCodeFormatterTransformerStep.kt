/*
 * Recolors inline code. Every code element in the document has its style attribute replaced by a
 * single color rule taken from the inline-code message color, and the same document is returned.
 */
package com.github.cyvotia.chat.renderer.steps.html

import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node

class HtmlCodeFormatterTransformerStep : HtmlDocumentTransformerStep() {
    override fun transform(original: Document): Document {
        original.select("code")
            .forEach(::addStyleToCode)
        return original
    }

    private fun addStyleToCode(node: Node) {
        if (node.nodeName() == "code") {
            if (node.hasAttr("style")) {
                node.removeAttr("style")
            }
            node.attr("style", "color: #${Style.Colors.Message.InlineCode.toHexString()}")
        }
    }
}
