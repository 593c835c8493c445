/*
 * Turns chat markdown into HTML and splits it into prose and fenced code segments, always parsing
 * with the GitHub-flavoured descriptor. Every entry point trims the input first, so all offsets
 * refer to the trimmed text. decomposeASTtoPartialOffsets walks only the root's direct children.
 * Each fence becomes its own CODE_BLOCK partial via getMarkdownType and getCodeBlockProperties,
 * and each run of other nodes merges into one MARKDOWN partial. Content strings are cut out only
 * after all offsets are final.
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
	 * end and content stay mutable because a MARKDOWN partial's end grows while merging, and
	 * content is filled in once all offsets are known.
	 */
	data class MarkdownPartial(val start: Int = 0, var end: Int = 0, var content: String = "", val type: MarkdownType = MarkdownType.MARKDOWN, val language: String? = null)

	enum class MarkdownType {
                MARKDOWN,
                CODE_BLOCK,
        }

	fun toHtml(rawMarkdown: String): String {
		val markdown = rawMarkdown.trim()

		val flavour = GFMFlavourDescriptor()
		val parsedTree = MarkdownParser(flavour).buildMarkdownTreeFromString(markdown)
		val html = markdown.run { HtmlGenerator(this, parsedTree, flavour).generateHtml() }

		// Surround with <html>
		return html.addHtmlTags()
	}

	private fun getMarkdownAst(rawMarkdown: String): ASTNode {
		val markdown = rawMarkdown.trim()

		val flavour = GFMFlavourDescriptor()
		return MarkdownParser(flavour).buildMarkdownTreeFromString(markdown)
	}

	fun decomposeASTtoPartialOffsets(rawMarkdown: String): List<MarkdownPartial> {
		val markdown = rawMarkdown.trim()
		// Trimming again inside getMarkdownAst changes nothing, so the AST offsets line up with
		// this string.
		val root = getMarkdownAst(markdown)

		val partialOffsets = mutableListOf<MarkdownPartial>()

		if (root.children.isEmpty()) return partialOffsets

		root.children.forEach { node ->
			if (getMarkdownType(node) == MarkdownType.CODE_BLOCK) {
				val codeBlock = getCodeBlockProperties(node, markdown)
				partialOffsets.add(MarkdownPartial(codeBlock.startOffset, codeBlock.endOffset, type = MarkdownType.CODE_BLOCK, language = codeBlock.language))
			} else {
				// For example, paragraph, list, fence, paragraph gives one MARKDOWN partial
				// covering the first two nodes, then CODE_BLOCK, then a new MARKDOWN partial.
				if (partialOffsets.isNotEmpty() && partialOffsets.last().type == MarkdownType.MARKDOWN) {
					partialOffsets.last().end = node.endOffset
				} else {
					partialOffsets.add(MarkdownPartial(node.startOffset, node.endOffset, type = MarkdownType.MARKDOWN))
				}
			}
		}

		partialOffsets.forEach {
			it.content = markdown.substring(it.start, it.end).trim()
		}

		return partialOffsets
	}

	data class CodeBlockProperties(var language: String? = null, var startOffset: Int = 0, var endOffset: Int = 0)

	private fun getCodeBlockProperties(node: ASTNode, markdown: String): CodeBlockProperties {
		val codeBlock = CodeBlockProperties()

		node.children.forEachIndexed { index, child ->
			when (child.type) {
				// Language of code fence
				MarkdownTokenTypes.FENCE_LANG -> {
					codeBlock.language = markdown.substring(child.startOffset, child.endOffset)
				}
				// ``` from start of code block
				MarkdownTokenTypes.CODE_FENCE_START -> {
					// For the text ```kotlin, newline, x, newline, ```, the language spans 3 to 9,
					// so the body starts at 9 and ends where the closing fence starts at 12, and
					// it trims to x.
					codeBlock.startOffset = if (node.children.size > index + 1 && node.children[index + 1].type == MarkdownTokenTypes.FENCE_LANG) {
						node.children[index + 1].endOffset
					} else {
						child.endOffset
					}
				}
				// ``` from end of code block
				MarkdownTokenTypes.CODE_FENCE_END -> {
					codeBlock.endOffset = child.startOffset
				}
			}
		}
		/**
		 * An unclosed fence never sets endOffset, so the body runs to the end of the node.
		 */
		if (codeBlock.endOffset == 0) {
			codeBlock.endOffset = node.endOffset
		}
		return codeBlock
	}


	private fun getMarkdownType(node: ASTNode): MarkdownType {
		return when (node.type) {
			MarkdownElementTypes.CODE_FENCE -> MarkdownType.CODE_BLOCK
			else -> MarkdownType.MARKDOWN
		}
	}
}
