/*
 * Renders an indented code block node as a pre element wrapping a code element. The pre tag's
 * attributes record the block type, the node's offsets, the content offsets and a running index
 * drawn from the shared indexer. Only code-line and end-of-line children are written, each with
 * four columns of indentation trimmed. A final newline is added before both tags close.
 */
package com.github.cyvotia.agent.message.markdown

import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_CODE_BLOCK_INDEX
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_CONTENT_OFFSET
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_OFFSET
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_TYPE
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_VALUE_TYPE_CODE_BLOCK
import org.intellij.markdown.MarkdownTokenTypes.Companion.CODE_LINE
import org.intellij.markdown.MarkdownTokenTypes.Companion.EOL
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.html.HtmlGenerator.Companion.leafText
import org.intellij.markdown.html.HtmlGenerator.Companion.trimIndents

/**
 * Every processed node takes one value from indexer, so it must yield at least as many values as
 * there are blocks rendered with it.
 */
private class MyCodeBlockGeneratingProvider(
    val indexer: Iterator<Int>
) : GeneratingProvider {
    override fun processNode(visitor: HtmlGenerator.HtmlGeneratingVisitor, text: String, node: ASTNode) {
        val lines = node.children.filter { it.type == CODE_LINE }
        // Content offsets run from the first code line's start to the last code line's end; with
        // no code lines they fall back to the node's own range. For example, a node at 10..30
        // whose lines cover 14..30 gives "14,30".
        val contentStartOffset = lines.firstOrNull()?.startOffset ?: node.startOffset
        val contentEndOffset = lines.lastOrNull()?.endOffset ?: node.endOffset
        // linkedMapOf keeps insertion order, so the attributes appear on the pre tag in this
        // order.
        val attributes = linkedMapOf(
            ATTR_KEY_TYPE to ATTR_VALUE_TYPE_CODE_BLOCK,
            ATTR_KEY_OFFSET to "${node.startOffset},${node.endOffset}",
            ATTR_KEY_CONTENT_OFFSET to "$contentStartOffset,$contentEndOffset",
            ATTR_KEY_CODE_BLOCK_INDEX to indexer.next().toString()
        )
        // Each entry is turned into a key="value" string for consumeTagOpen.
        visitor.consumeTagOpen(node, "pre", *attributes.map { "${it.key}=\"${it.value}\"" }.toTypedArray())
        visitor.consumeTagOpen(node, "code")
        for (child in node.children) {
            if (child.type == CODE_LINE || child.type == EOL) {
                visitor.consumeHtml(trimIndents(leafText(text, child, false), 4))
            }
        }
        // Adds a newline after the last code line, before the tags close.
        visitor.consumeHtml("\n")
        visitor.consumeTagClose("code")
        visitor.consumeTagClose("pre")
    }
}
