/*
 * Turns chat markdown into HTML in three stages, each running its own step list in order. First
 * the text is trimmed and parsed into an AST with the GitHub-flavoured grammar. Then the AST is
 * rendered to HTML and parsed by Jsoup into a Document. Last, the Document is serialized and
 * passed through the string steps. Attributes are stripped before disallowed tags are escaped, so
 * a tag written out as text carries only the attributes the stripping step kept.
 */
package com.github.cyvotia.chat.renderer

import com.github.cyvotia.chat.renderer.steps.TransformationStep
import com.github.cyvotia.chat.renderer.steps.html.EscapeDisallowedTagsTransformerStep
import com.github.cyvotia.chat.renderer.steps.html.HtmlCodeFormatterTransformerStep
import com.github.cyvotia.chat.renderer.steps.html.RemoveParagraphTagsTransformerStep
import com.github.cyvotia.chat.renderer.steps.html.StripHtmlAttributesTransformerStep

import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

object ChatMarkdownTransformer : MarkdownTransformer {
    override fun toHtml(markdown: String): String {
        // The same trimmed string is both parsed and later given to the HTML generator, because
        // AST nodes refer to it by offset.
        val trimmedMarkdown = markdown.trim()
        val flavour = GFMFlavourDescriptor()

        return toHtml(
            MarkdownASTEnvelope(
                trimmedMarkdown,
                MarkdownParser(flavour).buildMarkdownTreeFromString(trimmedMarkdown)
            )
        )
    }

    override fun toHtml(astEnvelope: MarkdownASTEnvelope): String {
        val transformedMarkdownAst = transformMarkdownAst(astEnvelope)
        val htmlDocument = fromMarkdownAstToHtmlDocument(transformedMarkdownAst)
        val transformedHtmlDocument = transformHtmlDocument(htmlDocument)
        // Jsoup.parse wrapped the fragment in html, head and body, so this string is a whole page
        // rather than just the rendered fragment.
        val htmlDocumentString: String = transformedHtmlDocument.toString()

        return transformHtmlString(htmlDocumentString)
    }

    /**
     * This list starts empty and nothing shown adds to it, so the AST passes through unchanged.
     */
    private val markdownTransformerSteps: MutableList<TransformationStep<ASTNode>> = mutableListOf()
    private val htmlDocumentTransformerSteps: MutableList<TransformationStep<Document>> = mutableListOf(
        StripHtmlAttributesTransformerStep(),
        EscapeDisallowedTagsTransformerStep(),
        HtmlCodeFormatterTransformerStep()
    )
    private val htmlStringTransformerSteps: MutableList<TransformationStep<String>> = mutableListOf(
        RemoveParagraphTagsTransformerStep()
    )

    /**
     * For HTML made elsewhere (the agent chat's own markdown renderer): only the string steps run, so the
     * attributes that renderer puts on its elements (code blocks) stay.
     */
    fun transformRawHtmlString(html: String): String = transformHtmlString(html)

    private fun transformMarkdownAst(markdownASTEnvelope: MarkdownASTEnvelope): MarkdownASTEnvelope {
        // Each step replaces astRoot on the caller's envelope in place, so the returned envelope
        // is the same object that was passed in.
        markdownTransformerSteps.forEach { step ->
            markdownASTEnvelope.astRoot = step.transform(markdownASTEnvelope.astRoot)
        }

        return markdownASTEnvelope
    }

    private fun transformHtmlDocument(document: Document): Document {
        var transformedDocument = document
        htmlDocumentTransformerSteps.forEach { step ->
            transformedDocument = step.transform(transformedDocument)
        }

        return transformedDocument
    }

    private fun transformHtmlString(htmlString: String): String {
        var transformedHtmlString = htmlString
        htmlStringTransformerSteps.forEach { step ->
            transformedHtmlString = step.transform(transformedHtmlString)
        }

        return transformedHtmlString
    }

    private fun fromMarkdownAstToHtmlDocument(astEnvelope: MarkdownASTEnvelope): Document {
        val flavour = GFMFlavourDescriptor()
        // Generate HTML from Markdown
        return Jsoup.parse(HtmlGenerator(astEnvelope.markdown, astEnvelope.astRoot, flavour).generateHtml())
    }
}
