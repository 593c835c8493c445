/*
 * Walks the body of a Jsoup document and replaces each element not on the allow list with plain
 * text nodes of its opening and closing tags, keeping its children between them. An img element is
 * kept only when ImgValidator accepts it; otherwise it is written out the same way.
 */
package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Document
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class EscapeDisallowedTagsTransformerStep : HtmlDocumentTransformerStep() {
    private val allowedTags: List<String> = listOf(
        "html", "body", // html document
        "h1", "h2", "h3", "h4", "h5", "h6", // headers
        "p", "pre", // block elements
        "b", "i", "a", "code", // inline elements
        "ul", "ol", "li", // lists
        "br", // line breaks
        "em", "strong", // emphasis
        "blockquote", // quotes
        "table", "th", "tr", "thead", "tbody", "td", // tables
        "#text",
    )
    private val conditionalNodeValidators: Map<String, NodeValidator> = mapOf(
        "img" to ImgValidator
    )

    override fun transform(original: Document): Document {
        val body = original.body()
        escapeNode(body)

        return original
    }

    private fun escapeNode(node: Node) {
        // Children are handled first, from a copy of the list, because escaping a child moves
        // nodes and would change the live list mid-walk.
        node.childNodes().toList().forEach { escapeNode(it) }

        if (conditionalNodeValidators.keys.contains(node.nodeName())) {
            val validator = conditionalNodeValidators[node.nodeName()]!!
            if (!validator.isValid(node)) {
                removeIntermediateNode(node)
            }
        } else if (!allowedTags.contains(node.nodeName())) {
            removeIntermediateNode(node)
        }
    }

    /**
     * Example: a parent with [A, X, B], where X holds [c1, c2], becomes [A, "<x>", c1, c2, "</x>",
     * B]. After before(), the index points at the opening text. Each moved child advances the
     * index, so the closing tag lands after the last child.
     */
    private fun removeIntermediateNode(intermediateNode: Node) {
        val parentNode = intermediateNode.parent()!!
        var index = parentNode.childNodes().indexOf(intermediateNode)
        // insert the opening tag before the node
        parentNode.childNode(index).before(TextNode("<" + intermediateNode.nodeName() + attributeString(intermediateNode) + ">"))
        // insert the children after the opening tag
        intermediateNode.childNodes().toList().forEach {
            parentNode.childNode(index).after(it)
            index++
        }
        // insert the closing tag after the last child
        parentNode.childNode(index).after(TextNode("</" + intermediateNode.nodeName() + ">"))
        // remove the node itself
        intermediateNode.remove()
    }

    /**
     * Builds the attribute text that goes into the escaped opening tag, with a leading space
     * before each key="value" pair.
     */
    private fun attributeString(attributeStringNode: Node): String {
        val myAttributes = attributeStringNode.attributes().asList()
        return myAttributes.joinToString(separator = "") {" ${it.key}=\"${it.value}\""}
    }
}
