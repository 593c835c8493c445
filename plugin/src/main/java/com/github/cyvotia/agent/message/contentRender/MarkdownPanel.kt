/*
 * Renders a streamed chat message as a vertical stack of Swing components, one per markdown
 * partial: HTML components for prose and CodeBlockContainer editors for fenced code. The
 * constructor splits the initial text into partials, attaches annotations to the partials they end
 * in, and builds a component for each. Each later update re-splits the text, and diffContent
 * compares the partial count with the component count. Only the trailing component is rewritten,
 * and any extra partials are appended. Components are never removed, and each partial produces
 * exactly one component, so the component count tracks the partial count.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.formatting.Markdown.MarkdownPartial
import com.github.cyvotia.chat.formatting.Markdown.MarkdownType
import com.github.cyvotia.chat.message.AnnotationOffset
import com.github.cyvotia.chat.message.DiffContentResult
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.chat.message.PartialOffsetsWithAnnotations
import com.github.cyvotia.chat.message.overlappingAnnotations
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.Locale
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.Border

class MarkdownPanel(
    private val project: Project,
    text: String,
    annotations: List<ChatAnnotation>,
    private val locale: Locale,
    private val parentDisposable: Disposable,
    private val htmlBorder: Border? = null,
) : JPanel() {
    /**
     * Running position used to pick annotations in update; it starts at the initial text length
     * and advances by the length of each text passed to update.
     */
    private var offset: Int = text.length

    /**
     * Convenience constructor for content without annotations; the empty list sends initialize
     * down its no-annotation path.
     */
    constructor(
        project: Project,
        text: String,
        locale: Locale,
        parentDisposable: Disposable,
        htmlBorder: Border? = null,
    ) : this(project, text, emptyList(), locale, parentDisposable, htmlBorder)

    init {
        // Partial components stack top to bottom in arrival order, and the panel is transparent so
        // the parent's background shows through.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        initialize(text, annotations)
    }

    fun update(text: String, annotations: List<ChatAnnotation>) {
        val nextOffset = offset + text.length
        // Selects annotations that overlap the window from the old offset to the new one. For
        // example, offset 100 with a 40-character text gives the window 100 to 140; only these
        // annotations can reach code-block banners.
        val overlappedAnnotation = annotations.overlappingAnnotations(offset, nextOffset)
        offset = nextOffset
        when (val diffResult = diffContent(text)) {
            is DiffContentResult.Update -> {
                updateLastComponent(diffResult.markdownPartial, overlappedAnnotation)
            }

            is DiffContentResult.Insert -> {
                insertNewComponents(diffResult.newPartials, diffResult.lastPartial, overlappedAnnotation)
            }

            is DiffContentResult.NoUpdate -> {
                // NoUpdate occurs only when the text yields no partials at all.
                Logger.getInstance(MarkdownPanel::class.java).trace("No update needed")
            }
        }
        // Revalidate so BoxLayout lays out appended or resized components, then repaint.
        revalidate()
        repaint()
    }

    private fun initialize(text: String, annotations: List<ChatAnnotation>) {
        // init code block offsets and related annotations
        val annotationsMap = mutableMapOf<AnnotationOffset, MutableList<ChatAnnotation>>()
        // Annotations with identical start and stop offsets are collected under one key so they
        // are attached as a group.
        annotations.forEach { annotation ->
            AnnotationOffset(annotation.startOffset, annotation.stopOffset).let {
                annotationsMap.putIfAbsent(it, mutableListOf())
                annotationsMap[it]!!.add(annotation)
            }
        }

        val partials = Markdown.decomposeASTtoPartialOffsets(text)
        // Without annotations every partial is inserted in one batch; otherwise each partial is
        // inserted on its own together with its annotations.
        if (annotations.isEmpty()) {
            insertNewComponents(partials)
        } else {
            // group each partial with the annotations that end inside it
            val newComponents = mutableListOf<PartialOffsetsWithAnnotations>()
            var partialOffsetsWithAnnotations = PartialOffsetsWithAnnotations()
            partials.forEach { partial ->
                partialOffsetsWithAnnotations.addPartial(partial)
                annotationsMap.keys.forEach { annotationOffset ->
                    if (annotationOffset.end >= partial.start) {
                        // An annotation joins a partial when its end lies within that partial,
                        // both bounds inclusive, so an end exactly on a boundary joins both
                        // neighbours. The last partial also takes every annotation ending past it.
                        // For partials 0–10 and 10–30, an end of 25 or 40 goes to the second, and
                        // an end of 10 goes to both.
                        if (annotationOffset.end <= partial.end || partial == partials.last()) {
                            partialOffsetsWithAnnotations.addAnnotations(annotationsMap[annotationOffset])
                        }
                    }
                }
                newComponents.add(partialOffsetsWithAnnotations)
                partialOffsetsWithAnnotations = PartialOffsetsWithAnnotations()
            }
            newComponents.forEach {
                // Annotations only take effect on code blocks; markdown components ignore them.
                insertNewComponents(it.partials, annotations = it.annotations)
            }
        }
    }

    private fun insertNewComponents(
        newPartials: List<MarkdownPartial>,
        lastPartial: MarkdownPartial? = null,
        annotations: List<ChatAnnotation> = emptyList()
    ) {
        lastPartial?.let {
            // The current last component receives its now-complete partial before new components
            // are appended. This must happen first because updateLastComponent always targets
            // whichever component is last at the time.
            updateLastComponent(it)
        }
        newPartials.forEach { newPartial ->
            val component: JComponent = when (newPartial.type) {
                MarkdownType.MARKDOWN -> {
                    // Leaving out the border argument keeps HtmlContentComponent's default border.
                    if (htmlBorder == null) {
                        // The HTML is passed as a lambda, so the markdown-to-HTML conversion is
                        // left to the component.
                        HtmlContentComponent(
                            { ChatMarkdownTransformer.toHtml(newPartial.content) },
                            locale = locale
                        )
                    } else {
                        HtmlContentComponent(
                            { ChatMarkdownTransformer.toHtml(newPartial.content) },
                            locale = locale,
                            border = htmlBorder
                        )
                    }
                }

                MarkdownType.CODE_BLOCK -> {
                    val container = CodeBlockContainer(
                        project = project,
                        content = newPartial.content,
                        language = newPartial.language,
                        parentDisposable,
                        index = components.count { it is CodeBlockContainer }
                    )
                    // Banners are set only when annotations exist, so plain code blocks get none.
                    if (annotations.isNotEmpty()) {
                        container.setCodeBlockBanners(annotations)
                    }
                    container
                }
            }
            add(component)
        }
    }

    private fun updateLastComponent(
        markdownPartial: MarkdownPartial,
        annotations: List<ChatAnnotation> = emptyList()
    ) {
        // Nothing happens when there are no components yet or the project is disposed; component
        // types other than these two are left unchanged.
        if (components.isNotEmpty() && !project.isDisposed) {
            val lastComponent = components[components.size - 1]
            if (lastComponent is HtmlContentComponent) {
                // Swap in a supplier for the longer content and refresh so it re-renders.
                lastComponent.htmlSupplier = {
                    ChatMarkdownTransformer.toHtml(markdownPartial.content)
                }
                lastComponent.refresh()
            } else if (lastComponent is CodeBlockContainer) {
                // The whole code block text is replaced, not appended to.
                lastComponent.codeBlockPanel.codeBlock.editorTextField.text = markdownPartial.content
                lastComponent.codeBlockPanel.codeBlock.editorTextField.revalidate()
                lastComponent.codeBlockPanel.codeBlock.editorTextField.repaint()
                // An empty list leaves any banners the block already shows.
                if (annotations.isNotEmpty()) {
                    lastComponent.setCodeBlockBanners(annotations)
                }
            }
        }
    }

    /**
     * Re-splits the full content and compares counts. With 2 components and 4 partials, partials 2
     * and 3 are new and partial 1 is returned as the final state of the current last component.
     * With 0 components and 3 partials there is no last partial. With equal or fewer partials,
     * only the last partial is returned as an update.
     */
    private fun diffContent(content: String): DiffContentResult {
        val partials = Markdown.decomposeASTtoPartialOffsets(content)
        val componentsSize = components.size

        return when {
            partials.size > componentsSize -> {
                val numberOfNewComponents = partials.size - componentsSize
                val newPartials = partials.subList(
                    partials.size - numberOfNewComponents,
                    partials.size
                )
                if (partials.size > numberOfNewComponents) {
                    DiffContentResult.Insert(
                        newPartials,
                        partials.getOrNull(partials.size - (numberOfNewComponents + 1))
                    )
                } else {
                    DiffContentResult.Insert(newPartials)
                }
            }

            // Reached only when there are no partials, so nothing changes.
            partials.isEmpty() -> DiffContentResult.NoUpdate
            else -> DiffContentResult.Update(partials.last())
        }
    }
}
