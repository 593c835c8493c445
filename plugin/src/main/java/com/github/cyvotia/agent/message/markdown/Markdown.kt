/*
 * Turns raw Markdown into HTML. It parses the text into a GitHub-flavoured syntax tree, renders
 * that tree to HTML, and holds the attribute names and values that the code block providers write
 * onto each rendered pre tag.
 */
package com.github.cyvotia.agent.message.markdown

import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser

object Markdown {

    /**
     * A new flavour and parser are built on every call, so calls share no parser state.
     */
    private fun getMarkdownAst(rawMarkdown: String): ASTNode {
        val flavour = GFMFlavourDescriptor()
        val parser = MarkdownParser(flavour)
        return parser.buildMarkdownTreeFromString(rawMarkdown)
    }

    /**
     * Node offsets index into the given string, so the same markdown must reach both the parser
     * and HtmlGenerator. The tree is parsed with the stock GFM flavour but rendered with
     * MyGFMFlavourDescriptor.
     */
    fun generateHtml(markdown: String): String {
        val node = getMarkdownAst(markdown)
        val flavor = MyGFMFlavourDescriptor()
        return HtmlGenerator(markdown, node, flavor).generateHtml()
    }

    /**
     * @see [MyCodeFenceGeneratingProvider]
     */
    const val ATTR_KEY_PREFIX = "data-copilot"
    /**
     * Each key is the prefix plus a suffix; for example, this one is data-copilot-type.
     */
    const val ATTR_KEY_TYPE = "$ATTR_KEY_PREFIX-type"
    const val ATTR_KEY_CODE_LANGUAGE = "$ATTR_KEY_PREFIX-code-language"
    const val ATTR_KEY_OFFSET = "$ATTR_KEY_PREFIX-offset"
    const val ATTR_KEY_CODE_BLOCK_INDEX = "$ATTR_KEY_PREFIX-code-block-index"

    /**
     * Written as "start,end" character offsets into the source markdown.
     */
    const val ATTR_KEY_CONTENT_OFFSET = "$ATTR_KEY_PREFIX-content-offset"
    const val ATTR_VALUE_TYPE_CODE_BLOCK = "code-block"
}
