package com.github.cyvotia.agent.message.markdown

import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.parser.LinkMap
import java.net.URI

/**
 * GitHub-flavoured markdown whose fenced code blocks carry the `data-copilot` attributes (type, offsets and
 * an index counted from 0 per document) that the message pane turns into code block components.
 */
class MyGFMFlavourDescriptor : GFMFlavourDescriptor() {
    private val codeBlockIndexer = generateSequence(0) { it + 1 }.iterator()

    override fun createHtmlGeneratingProviders(linkMap: LinkMap, baseURI: URI?): Map<IElementType, GeneratingProvider> =
        super.createHtmlGeneratingProviders(linkMap, baseURI) +
            (MarkdownElementTypes.CODE_FENCE to MyCodeFenceGeneratingProvider(codeBlockIndexer))
}
