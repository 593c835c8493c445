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

/**
 * A [MarkdownTransformer] that defines the transformation steps to apply to Markdown.
 */
object ChatMarkdownTransformer : MarkdownTransformer {
    /**
     * Steps in each list run in list order, each receiving the previous step's output. An empty
     * list passes its input through unchanged.
     */
    private val markdownTransformerSteps: MutableList<TransformationStep<ASTNode>> = mutableListOf(
        // No steps at the moment.
    )

    /**
     * The code formatter runs after attribute stripping, so the style attribute it sets is added
     * after that step has run.
     */
    private val htmlDocumentTransformerSteps: MutableList<TransformationStep<Document>> = mutableListOf(
        StripHtmlAttributesTransformerStep(),
        EscapeDisallowedTagsTransformerStep(),
        HtmlCodeFormatterTransformerStep()
    )

    /**
     * These run on the serialized document, after every document step has finished.
     */
    private val htmlStringTransformerSteps: MutableList<TransformationStep<String>> = mutableListOf(
        RemoveParagraphTagsTransformerStep()
    )

    /**
     * Converts raw markdown input string into rendered HTML.
     *
     * @param markdown The markdown to render
     */
    override fun toHtml(markdown: String): String {
        // The trimmed text is both parsed and stored in the envelope. HtmlGenerator reads node
        // text through offsets into that string, so parsing and generation must use the same text.
        val trimmedMarkdown = markdown.trim()

        // A new GFMFlavourDescriptor instance is created for each call.
        val flavour = GFMFlavourDescriptor()

        // Build the AST and wrap it in a MarkdownASTEnvelope
        val astEnvelope = MarkdownASTEnvelope(
            markdown = trimmedMarkdown,
            astRoot = MarkdownParser(flavour).buildMarkdownTreeFromString(trimmedMarkdown)
        )

        return toHtml(astEnvelope)
    }

    /**
     * Converts the [MarkdownASTEnvelope] instance into rendered HTML.
     *
     * @param astEnvelope The `MarkdownASTEnvelope` to render
     */
    override fun toHtml(astEnvelope: MarkdownASTEnvelope): String {
        // Apply transformations to the Markdown AST
        val finalMarkdownAST = transformMarkdownAst(astEnvelope)

        // Generate HTML from the transformed AST
        val intermediateHtmlDocument = fromMarkdownAstToHtmlDocument(finalMarkdownAST)

        // Apply transformations to the HTML document
        val finalHtmlDocument = transformHtmlDocument(intermediateHtmlDocument)

        // Apply document string transformers
        return transformHtmlString(finalHtmlDocument.toString())
    }

    /**
     * Applies the Markdown AST transformation steps to the AST root of the given envelope.
     *
     * @param markdownASTEnvelope The `MarkdownASTEnvelope` to apply these transformations on.
     */
    private fun transformMarkdownAst(markdownASTEnvelope: MarkdownASTEnvelope): MarkdownASTEnvelope {
        // The envelope is changed in place: the caller's astRoot is replaced, and the same
        // instance is returned.
        markdownTransformerSteps.forEach {
            markdownASTEnvelope.astRoot = it.transform(markdownASTEnvelope.astRoot)
        }
        return markdownASTEnvelope
    }

    private fun transformHtmlDocument(document: Document): Document {
        var intermediateDocument = document
        htmlDocumentTransformerSteps.forEach { intermediateDocument = it.transform(intermediateDocument) }
        return intermediateDocument
    }

    private fun transformHtmlString(htmlString: String): String {
        var intermediateHtmlString = htmlString
        htmlStringTransformerSteps.forEach { intermediateHtmlString = it.transform(intermediateHtmlString) }
        return intermediateHtmlString
    }

    private fun fromMarkdownAstToHtmlDocument(astEnvelope: MarkdownASTEnvelope): Document {
        // This must be the same flavour used for parsing, so the generator recognises the node
        // types in the tree.
        val flavour = GFMFlavourDescriptor()
        val htmlDocument = HtmlGenerator(
            astEnvelope.markdown,
            astEnvelope.astRoot,
            flavour
        ).generateHtml()
        // Jsoup.parse wraps the fragment in html, head and body elements. The document steps work
        // from body(), and the final toString() includes those wrapper tags.
        return Jsoup.parse(htmlDocument)
    }
}
