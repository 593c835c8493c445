/*
 * Renders a fenced code block by walking the node's children through a small state machine:
 * opening fence, optional language, end of line, content and line ends, then the closing fence.
 * Each state picks the next state for a child. The loop calls process only when the state object
 * changes, which is where the tags open, content is written and the tags close. Unknown children
 * lead to an Unexpected state that logs a warning and hands the next child back to the state it
 * came from. Content offsets are computed up front and recorded on the pre tag with a running
 * index.
 */
package com.github.cyvotia.agent.message.markdown

import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_CODE_BLOCK_INDEX
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_CONTENT_OFFSET
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_OFFSET
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_TYPE
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_VALUE_TYPE_CODE_BLOCK
import com.github.cyvotia.agent.message.markdown.Markdown.ATTR_KEY_CODE_LANGUAGE
import com.intellij.openapi.diagnostic.Logger
import org.intellij.markdown.MarkdownTokenTypes.Companion.CODE_FENCE_CONTENT
import org.intellij.markdown.MarkdownTokenTypes.Companion.CODE_FENCE_END
import org.intellij.markdown.MarkdownTokenTypes.Companion.CODE_FENCE_START
import org.intellij.markdown.MarkdownTokenTypes.Companion.EOL
import org.intellij.markdown.MarkdownTokenTypes.Companion.FENCE_LANG
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.html.HtmlGenerator.Companion.leafText

/**
 * indexer is advanced once per block whose tags get opened, in FenceEOL.process.
 */
class MyCodeFenceGeneratingProvider(
    val indexer: Iterator<Int>
) : GeneratingProvider {
    override fun processNode(visitor: HtmlGenerator.HtmlGeneratingVisitor, text: String, node: ASTNode) {

        val machine = StateMachine(visitor, text, node, computeContentOffset(node))

        var state: State = machine.init()
        for (child in node.children) {
            // Only End returns itself, so children after the closing fence produce no output.
            // Every other transition builds a new object and is therefore processed.
            val next: State = state.transition(child).also { next ->
                if (next !== state) {
                    next.process()
                }
            }
            state = next
        }
        // End has already closed the tags, and if FenceEOL was never reached nothing was opened.
        // Otherwise, as with a fence that stops in BlockContent, the tags are closed below.
        if (state is StateMachine.End || !machine.tagsOpened) {
            // already processed, or no tag was opened
            return
        }

        // just in case we are missing some tag close
        visitor.consumeTagClose("code")
        visitor.consumeTagClose("pre")
    }

    /**
     * Start lands just past the end of line after the opening fence and optional language; end is
     * the closing fence's start. If the fence is 0..3, language 3..5 and EOL 5..6 in
     * "```kt\nx\n```", content starts at 6 and the closing fence at 8 gives 6 to 8.
     */
    private fun computeContentOffset(node: ASTNode): Pair<Int, Int> {
        var startOffset = node.startOffset
        var endOffset = node.endOffset

        node.children.forEachIndexed { index, child ->
            when (child.type) {
                CODE_FENCE_START -> {
                    val next = node.children.getOrNull(index + 1)
                    // With no end of line after it, content starts right after the language or the
                    // fence marker.
                    val contentStart = if (next?.type == FENCE_LANG) next.endOffset else child.endOffset
                    val eolIndex = index + (if (next?.type == FENCE_LANG) 2 else 1)
                    val eolNode = node.children.getOrNull(eolIndex)
                    startOffset =
                        if (eolNode?.type == EOL) eolNode.endOffset else contentStart
                }

                // Without a closing fence, end stays at the node's end.
                CODE_FENCE_END -> endOffset = child.startOffset

            }
        }

        return startOffset to endOffset
    }

    /**
     * process defaults to writing nothing; only states that emit HTML override it.
     */
    private sealed interface State {
        fun transition(child: ASTNode): State
        fun process() = Unit
    }

    private inner class StateMachine(
        private val visitor: HtmlGenerator.HtmlGeneratingVisitor,
        private val text: String,
        private val node: ASTNode,
        private val contentOffset: Pair<Int, Int>
    ) {

        /**
         * Set by FenceEOL.process and read after the loop to decide whether tags still need
         * closing.
         */
        var tagsOpened = false

        fun init(): State = Init()

        inner class Init : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    CODE_FENCE_START -> Start()

                    else -> Unexpected(this, child)
                }
            }
        }

        /**
         * It logs when entered and then behaves as its origin, so the stray child is skipped and
         * walking resumes as if it were absent.
         */
        inner class Unexpected(private val origin: State, private val node: ASTNode) : State {
            override fun transition(child: ASTNode): State {
                return origin.transition(child)
            }

            override fun process() {
                val logger = Logger.getInstance(Unexpected::class.java)
                logger.warn(
                    """
                    Unexpected Markdown node transition:
                    - Origin state: ${origin::class.simpleName}
                    - Encountered node type: ${node.type}
                    - Node text: ${leafText(this@StateMachine.text, node).toString().trim()}
                    - Full markdown text: 
                    ${this@StateMachine.text}
                """.trimIndent()
                )
            }
        }

        inner class Start : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    // The language text is trimmed before it becomes the attribute value.
                    FENCE_LANG -> Language(leafText(text, child).toString().trim())

                    EOL -> FenceEOL()

                    else -> Unexpected(this, child)
                }
            }
        }

        inner class Language(val language: String) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    EOL -> FenceEOL(language)

                    else -> Unexpected(this, child)
                }
            }
        }

        /**
         * language is null when the fence names none; entering this state opens the pre and code
         * tags.
         */
        inner class FenceEOL(val language: String? = null) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    CODE_FENCE_CONTENT -> BlockContent(child)

                    // A second end of line straight after the fence's own marks an empty first
                    // line and is written as content.
                    EOL -> BlockContentEOL(child)

                    else -> Unexpected(this, child)
                }
            }

            override fun process() {
                val attributes = linkedMapOf(
                    ATTR_KEY_TYPE to ATTR_VALUE_TYPE_CODE_BLOCK,
                    ATTR_KEY_OFFSET to "${node.startOffset},${node.endOffset}",
                    ATTR_KEY_CONTENT_OFFSET to "${contentOffset.first},${contentOffset.second}",
                    ATTR_KEY_CODE_BLOCK_INDEX to indexer.next().toString()
                )
                // Added after the index because of insertion order, and only when a language
                // exists.
                language?.let { attributes[ATTR_KEY_CODE_LANGUAGE] = it }
                visitor.consumeTagOpen(node, "pre", *attributes.map { "${it.key}=\"${it.value}\"" }.toTypedArray())
                visitor.consumeTagOpen(node, "code")
                tagsOpened = true
            }
        }

        inner class BlockContent(val node: ASTNode) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    CODE_FENCE_CONTENT -> BlockContent(child)

                    EOL -> BlockContentEOL(child)

                    // Content that runs straight into the closing fence gets a newline appended;
                    // after an end of line, one is already written.
                    CODE_FENCE_END -> End(true)

                    else -> Unexpected(this, child)
                }
            }

            override fun process() {
                visitor.consumeHtml(leafText(text, node, false))
            }
        }

        inner class BlockContentEOL(val node: ASTNode) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    CODE_FENCE_CONTENT -> BlockContent(child)

                    EOL -> BlockContentEOL(child)

                    CODE_FENCE_END -> End(false)

                    else -> Unexpected(this, child)
                }
            }

            override fun process() {
                visitor.consumeHtml(leafText(text, node, false))
            }
        }

        /**
         * Returns itself for any child, so once the fence closes nothing further is processed.
         */
        inner class End(val appendNewLine: Boolean) : State {
            override fun transition(child: ASTNode): State {
                return this
            }

            override fun process() {
                if (appendNewLine) {
                    visitor.consumeHtml("\n")
                }
                visitor.consumeTagClose("code")
                visitor.consumeTagClose("pre")
            }
        }
    }

}
