/*
 * Turns chat markdown into HTML and splits it into prose and fenced-code segments. Both paths trim
 * the input and parse it with the GitHub-flavoured parser. Segmenting walks only the root's direct
 * children: it merges adjacent non-fence nodes and asks each fence for its language and inner
 * offsets. All offsets point into the trimmed text, so content is cut from that string, not from
 * the raw input.
 */
package com.github.cyvotia.chat.formatting

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser

object Markdown {

    /**
     * The generator gets the same trimmed string the tree was built from, because the tree's node
     * offsets index into that exact text.
     */
    fun toHtml(rawMarkdown: String): String {
        val markdown = rawMarkdown.trim()
        val flavour = GFMFlavourDescriptor()
        val parsedTree = MarkdownParser(flavour).buildMarkdownTreeFromString(markdown)
        val html = HtmlGenerator(markdown, parsedTree, flavour).generateHtml()
        return html.addHtmlTags().noParagraphTags().styleCodeBlocks()
    }

    private fun getMarkdownAst(rawMarkdown: String): ASTNode {
        val markdown = rawMarkdown.trim()
        val flavour = GFMFlavourDescriptor()
        return MarkdownParser(flavour).buildMarkdownTreeFromString(markdown)
    }

    /**
     * Splits the text into runs of prose and fenced code, in document order, with their contents
     * cut from the trimmed rawMarkdown that the tree was built from.
     */
    fun decomposeASTtoPartialOffsets(rawMarkdown: String): List<MarkdownPartial> {
        val partials = mutableListOf<MarkdownPartial>()
        val markdown = rawMarkdown.trim()
        // getMarkdownAst trims again, which leaves an already trimmed string unchanged, so the
        // tree's offsets still match markdown.
        val root = getMarkdownAst(markdown)
        // The only key ever stored is CODE_BLOCK, so this acts as a running fence counter that
        // yields 1-based indexes.
        var codeBlockTypeCounts: MutableMap<MarkdownType, Int> = mutableMapOf()

        if (root.children.isEmpty()) {
            return partials
        }

        root.children.forEach { child ->
            val markdownType = child.getMarkdownType()
            if (markdownType == MarkdownType.CODE_BLOCK) {
                val (language, startOffset, endOffset) = child.getCodeBlockProperties(markdown)

                // The count rises before the content check, so a skipped empty fence still uses up
                // a number. An empty fence followed by a filled one gives the filled one index 2.
                codeBlockTypeCounts[markdownType] = codeBlockTypeCounts.getOrDefault(markdownType, 0) + 1
                // Code blocks without any content are skipped
                if (child.children.any { it.type == MarkdownTokenTypes.CODE_FENCE_CONTENT }) {
                    partials.add(
                        MarkdownPartial(
                            start = startOffset,
                            end = endOffset,
                            type = markdownType,
                            language = language,
                            index = codeBlockTypeCounts.getOrDefault(markdownType, 0)
                        )
                    )
                }
            } else {
                // Consecutive markdown nodes are merged into one partial
                if (partials.isNotEmpty() && partials.last().type == MarkdownType.MARKDOWN) {
                    // Extending end also pulls in any blank lines between the merged nodes. For
                    // example, two paragraphs become one partial whose content keeps the gap
                    // between them.
                    partials.last().end = child.endOffset
                } else {
                    partials.add(
                        MarkdownPartial(
                            start = child.startOffset,
                            end = child.endOffset,
                            type = markdownType
                        )
                    )
                }
            }
        }
        partials.forEach {
            // Trimming drops the newline that follows the language token or opening fence, and any
            // trailing whitespace before the closing fence.
            it.content = markdown.substring(it.start, it.end).trim()
        }

        return partials
    }

    /**
     * An endOffset of 0 means no closing fence was found.
     */
    data class CodeBlockProperties(
        var language: String? = null,
        var startOffset: Int = 0,
        var endOffset: Int = 0
    )

    private fun ASTNode.getCodeBlockProperties(markdown: String): CodeBlockProperties {
        val properties = CodeBlockProperties()
        this.children.forEachIndexed { childIndex, component ->
            when (component.type) {
                MarkdownTokenTypes.FENCE_LANG -> {
                    properties.language = markdown.substring(component.startOffset, component.endOffset).trim()
                }

                MarkdownTokenTypes.CODE_FENCE_START -> {
                    // When a language follows the opening backticks, content starts after the
                    // language token. With ```kotlin, start is the end of kotlin, not the end of
                    // the backticks.
                    if (this.children.size > childIndex + 1 && this.children[childIndex + 1].type == MarkdownTokenTypes.FENCE_LANG) {
                        properties.startOffset = this.children[childIndex + 1].endOffset
                        // This only skips to the next child, so the FENCE_LANG branch still runs
                        // next and records the language.
                        return@forEachIndexed
                    }

                    properties.startOffset = component.endOffset
                }

                MarkdownTokenTypes.CODE_FENCE_END -> {
                    // Content stops where the closing fence begins, so the backticks stay out of
                    // it.
                    properties.endOffset = component.startOffset
                }
            }
        }

        // An unclosed fence runs to the end of the node
        if (properties.endOffset == 0) {
            properties.endOffset = this.endOffset
        }

        return properties
    }

    enum class MarkdownType {
        MARKDOWN, CODE_BLOCK
    }

    /**
     * Only CODE_FENCE nodes count as code, and every other node type becomes MARKDOWN.
     */
    private fun ASTNode.getMarkdownType(): MarkdownType {
        return when (this.type) {
            MarkdownElementTypes.CODE_FENCE -> MarkdownType.CODE_BLOCK
            else -> MarkdownType.MARKDOWN
        }
    }

    /**
     * end is mutable because merging grows it, and content is mutable because it is filled after
     * the walk. index stays 0 for prose and is 1-based for code.
     */
    data class MarkdownPartial(
        val start: Int = 0,
        var end: Int = 0,
        var content: String = "",
        val type: MarkdownType = MarkdownType.MARKDOWN,
        val language: String? = null,
        val index: Int = 0
    )
}
