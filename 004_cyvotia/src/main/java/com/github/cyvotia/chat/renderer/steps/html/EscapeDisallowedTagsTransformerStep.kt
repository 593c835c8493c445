/*
 * Sanitizes a parsed HTML document in place. It walks the body depth-first and turns each element
 * outside the allow-list back into literal text, keeping the element's children. A node whose name
 * has a conditional validator stays only if that validator accepts it. Any other name must be in
 * the fixed allow-list. Children are handled before their parent, so a subtree is already
 * sanitized by the time its parent is unwrapped.
 */
package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Document
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class EscapeDisallowedTagsTransformerStep : HtmlDocumentTransformerStep() {
    private val allowedTags: List<String> = listOf(
        // Static HTML Structure Tags
        "html", "body",

        // Heading Tags
        "h1", "h2", "h3", "h4", "h5", "h6",

        // Block-Level Elements
        "p", "blockquote",

        // Inline Elements
        "a", "em", "strong", "b", "i", "br",

        // Code Tags
        "code",

        // List Tags
        "ul", "ol", "li",

        // Table Tags
        "table", "th", "tr", "thead", "tbody", "td",

        // Text Nodes
        "#text"
    )

    /**
     * These names are checked by their validator instead of the allow-list. Since img is not in
     * the allow-list, a rejected img is turned into text.
     */
    private val conditionalNodeValidators: Map<String, NodeValidator> = mapOf(
        "img" to ImgValidator
    )

    override fun transform(original: Document): Document {
        escapeNode(original.body())
        return original
    }

    private fun escapeNode(node: Node) {
        // DFS recursion into all child nodes
        node.childNodes().toList()
            .forEach {
                escapeNode(it)
            }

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
     * Removes an intermediate node from the DOM, replacing its tags with escaped text.
     * Re-attaches all childNodes to its parent node.
     */
    private fun removeIntermediateNode(intermediateNode: Node) {
        val parentNode = intermediateNode.parent()!!
        var currentIndex = parentNode.childNodes().indexOf(intermediateNode)

        // For example, <span class="x">hi</span> becomes three siblings: the text <span
        // class="x">, the moved hi node, and the text </span>. Jsoup escapes text nodes when it
        // serializes them, so the tags show up as literal characters.
        parentNode.childNode(currentIndex).before(
            TextNode("<${intermediateNode.nodeName()}${attributeString(intermediateNode)}>")
        )
        intermediateNode.childNodes().toList().forEach { childNode ->
            parentNode.childNode(currentIndex).after(childNode)
            currentIndex++
        }
        parentNode.childNode(currentIndex).after(
            TextNode("</${intermediateNode.nodeName()}>")
        )

        intermediateNode.remove()
    }

    private fun attributeString(node: Node): String {
        return node.attributes().asList().joinToString(separator = "") { " ${it.key}=\"${it.value}\"" }
    }
}
