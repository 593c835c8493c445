/*
 * Renders chat markdown as HTML in a read-only Swing editor pane and replaces each marked code
 * block element with a live CodeBlockContainer component. Content changes enter through update(),
 * which stores the latest markdown and annotations and emits a snapshot to a replaying shared
 * flow. A coroutine started in addNotify samples that flow every 300 ms and applies the newest
 * snapshot on the EDT. While views are rebuilt, createViewForCodeBlock reuses containers by index
 * and marks them active, so applyUpdate can remove containers whose index vanished. Resize and
 * theme listeners re-place blocks and rebuild styling, and removeNotify cancels the collector and
 * drops cached containers.
 */
package com.github.cyvotia.agent.message.markdown

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.chat.message.overlappingAnnotations
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.util.application
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StyleSheetUtil
import com.intellij.util.messages.MessageBusConnection
import java.awt.ComponentOrientation
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.Shape
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.HierarchyEvent
import javax.swing.BorderFactory
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret
import javax.swing.text.Element
import javax.swing.text.Position
import javax.swing.text.StyleConstants
import javax.swing.text.View
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.sample

/**
 * A JEditorPane based markdown renderer that renders markdown to a document with proper viewports for code blocks.
 */
@OptIn(FlowPreview::class)
class MarkdownPane(
    private val project: Project,
    private var markdown: String,
    private var annotations: List<ChatAnnotation>
) : JEditorPane() {

    /**
     * Used only to report failures from the link-opening path below.
     */
    private val log: Logger = GitHubLogger(HtmlContentComponent::class.java)

    /** Keeps track of the current stylesheet for later removal */
    private var currentStyleSheet: StyleSheet? = null

    /** Keeps track of code blocks we've created to reuse them between updates */
    private val codeBlocks = mutableMapOf<Int, CodeBlockContainer>()

    /** Track which code block indices are active during an update cycle */
    private val activeIndices = mutableSetOf<Int>()

    /** A flow used to throttle updates to the underlying pane */
    private val updateFlow = MutableSharedFlow<UpdateData>(replay = 1, extraBufferCapacity = 1)

    /** The job collecting throttled updates to the underlying pane */
    private var updateJob: Job? = null

    /** Last processed pane width - used to detect actual width changes */
    private var lastPaneWidth = 0

    /** The theme listener and its current message bus connection */
    private val lafListener: LafManagerListener
    private var lafConnection: MessageBusConnection? = null

    init {
        // Non-opaque so the parent's background shows through behind the text.
        isOpaque = false
        isFocusable = true
        isEditable = false
        contentType = "text/html"

        // Render code blocks through custom views, with word wrapping for the rest
        val kit = HTMLEditorKitBuilder()
            .withViewFactoryExtensions(
                { elem, _ -> createViewForCodeBlock(elem) },
                ExtendableHTMLViewFactory.Extensions.WORD_WRAP
            )
            .withStyleSheet(getStyleSheet())
            .build()

        // The kit must be installed before text is assigned below, so the initial HTML is parsed
        // with the code-block view factory and the combined stylesheet.
        editorKit = kit

        // Use the label font
        font = UIManager.getFont("Label.font")

        // Set initial content
        text = toHtml(markdown)

        // Read-only content: keep selection but hide the blinking caret
        caret = object : DefaultCaret() {
            override fun isVisible(): Boolean = false
        }

        // Configure selection colors based on theme
        updateSelectionColors()

        // Follows the component locale, so right-to-left locales get right-to-left layout.
        this.componentOrientation = ComponentOrientation.getOrientation(locale)

        // Only ACTIVATED (clicked) events act; hover events are ignored, and the browser opens
        // only if the user confirms the warning dialog that shows the URL.
        addHyperlinkListener {
            if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    val result = MessageDialogBuilder.yesNo(
                        CopilotBundle.get("copilot.chat.open.url.warning.title"),
                        CopilotBundle.get("copilot.chat.open.url.warning.message", it.url)
                    )
                        .yesText("Continue")
                        .noText("Cancel")
                        .asWarning()
                        .ask(this)
                    if (result) {
                        BrowserUtil.browse(it.url)
                    }
                } catch (e: Exception) {
                    // Any failure while asking or launching the browser is logged and swallowed,
                    // so the exception never propagates into Swing's event dispatch.
                    log.warn("Failed to open browser", e)
                }
            }
        }

        // Handle hierarchy changes to ensure proper validation
        addHierarchyListener {
            // Only the SHOWING_CHANGED bit matters; when the pane becomes visible with a non-zero
            // width, a deferred revalidate and repaint lays it out again with its real size.
            if ((it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L) {
                if (isShowing && width > 0) {
                    application.invokeLater {
                        revalidate()
                        repaint()
                    }
                }
            }
        }

        // Width-based repositioning with self-triggered event filtering
        addComponentListener(object : ComponentAdapter() {
            // Set while a deferred pass is queued, so a burst of resize events schedules at most
            // one pass at a time.
            var isResizing = false

            override fun componentResized(e: ComponentEvent) {
                if (isResizing) return

                isResizing = true
                application.invokeLater {
                    try {
                        val newWidth = width

                        // Only react to actual width changes
                        if (newWidth > 0 && newWidth != lastPaneWidth) {
                            // A height-only change, such as 600x200 to 600x350, keeps width 600
                            // and is skipped, because only horizontal placement depends on it.
                            lastPaneWidth = newWidth
                            repositionCodeBlocks()
                            revalidate()
                            repaint()
                        }
                    } finally {
                        // Reset in finally so an exception during repositioning cannot leave later
                        // resizes ignored.
                        isResizing = false
                    }
                }
            }
        })

        // Register LAF change listener to handle theme changes
        // The connection is disposed with the plugin service passed to connect, and removeNotify
        // disconnects it earlier for this pane.
        lafListener = LafManagerListener {
            runInEdt {
                // Update stylesheet when LAF changes
                updateStyleSheet()
                updateSelectionColors()
                // Reassigning the same HTML re-parses it, so the new stylesheet rules apply and
                // code-block views are rebuilt, reusing cached containers by index.
                text = text

                // Force revalidate/repaint to update visuals
                revalidate()
                repaint()
            }
        }
        connectThemeListener()
    }

    private fun connectThemeListener() {
        val connection = application.messageBus.connect(CopilotPluginService.getInstance(project))
        connection.subscribe(LafManagerListener.TOPIC, lafListener)
        lafConnection = connection
    }

    /**
     * Returns null when no coroutine scope is available, and then no collector applies updates.
     * sample emits at most the latest value per 300 ms window, so rapid streaming updates collapse
     * and intermediate snapshots are skipped; replay 1 lets a collector started later still see
     * the latest emission.
     */
    private fun startUpdateMonitor() = CopilotPluginService.getCoroutineScope(project)?.launch {
        updateFlow
            .sample(300.milliseconds)
            .collect { data ->
                withContext(Dispatchers.EDT) {
                    applyUpdate(data.markdown, data.annotations)
                }
            }
    }

    override fun addNotify() {
        super.addNotify()

        if (lafConnection == null) {
            connectThemeListener()
        }

        // Don't start the update monitor if it's already running
        if (updateJob?.isCancelled == false) {
            return
        }

        // Because the flow replays its last value, a pane re-added to the hierarchy reapplies the
        // most recent content.
        updateJob = startUpdateMonitor()
    }

    override fun removeNotify() {
        super.removeNotify()

        // Cancel the update flow when the content is removed
        updateJob?.cancel()
        // Clearing the reference lets the next addNotify start a fresh collector.
        updateJob = null

        lafConnection?.disconnect()
        lafConnection = null

        // The code block containers stay cached, so the next parse reuses them rather than adding
        // new ones beside those the existing views keep in the pane.
    }

    fun update(markdown: String, annotations: List<ChatAnnotation>) {
        this.markdown = markdown
        this.annotations = annotations
        // The fields are written before emitting so applyUpdate can recognise stale snapshots;
        // tryEmit does not suspend, so this can be called from non-coroutine code.
        updateFlow.tryEmit(UpdateData(markdown, annotations))
    }

    /**
     * Immutable snapshot pairing the markdown with the annotation list it was emitted with.
     */
    private data class UpdateData(val markdown: String, val annotations: List<ChatAnnotation>)

    private fun applyUpdate(markdown: String, annotations: List<ChatAnnotation>) {
        // Skip updates that are no longer the latest content
        if (this.markdown != markdown || this.annotations !== annotations) {
            // Markdown is compared by value but annotations by reference: after update(a, L1) then
            // update(a, L2), a sampled L1 snapshot is skipped even if L2 holds equal items.
            return
        }

        /**
         * Cleared first because assigning text rebuilds the views, and createViewForCodeBlock
         * re-adds every index still present in the new HTML.
         */
        activeIndices.clear()
        text = toHtml(markdown)

        // Pre-compute indices to avoid concurrent modification
        val indicesToRemove = codeBlocks.keys - activeIndices
        /**
         * For example, cached keys {0, 1, 2} with active indices {0, 1} detach and forget only
         * container 2.
         */
        indicesToRemove.forEach { index ->
            codeBlocks[index]?.let { component -> remove(component) }
            codeBlocks.remove(index)
        }

        // Trigger layout and repaint
        revalidate()
        repaint()
    }

    /**
     * Repositions all code blocks to maintain left alignment during resize.
     * Only handles horizontal positioning - vertical positioning is left to the layout system.
     */
    private fun repositionCodeBlocks() {
        // Keeps each container's current y and sets x and width to the content area; for width 500
        // with insets 10 and 10, that is x 10 and width 480.
        val paneInsets = insets
        val paneWidth = width - paneInsets.left - paneInsets.right

        // Skip if width is invalid
        if (paneWidth <= 0) return

        for (container in codeBlocks.values) {
            val currentBounds = container.bounds

            // Only force left alignment and update width during resize
            // Let the view system handle vertical positioning through the View.paint method
            container.setBounds(
                paneInsets.left,
                currentBounds.y,
                paneWidth,
                container.preferredSize.height
            )

            // Ensure the component is properly layed out
            container.revalidate()
        }
    }

    override fun getPreferredSize(): Dimension {
        // The HTML layout may fail while the document changes; fall back to the current size
        return try {
            // If the HTML layout throws during a document change, the fallback keeps the current
            // size with a floor, so a 0x0 pane reports 100x50.
            super.getPreferredSize()
        } catch (e: ArrayIndexOutOfBoundsException) {
            Dimension(width.coerceAtLeast(100), height.coerceAtLeast(50))
        }
    }

    private fun getStyleSheet(): StyleSheet {
        // Create a combined StyleSheet with all styling information
        val combinedStyleSheet = StyleSheet()

        // Add the default IntelliJ stylesheet first
        val defaultStyleSheet = StyleSheetUtil.getDefaultStyleSheet()
        // Rules from a sheet added later override earlier ones, so the custom rules added next
        // take precedence over the IntelliJ defaults.
        combinedStyleSheet.addStyleSheet(defaultStyleSheet)

        // Build and add our custom stylesheet that includes code styling
        val customStyleSheet = getCustomStyleSheet()
        combinedStyleSheet.addStyleSheet(customStyleSheet)

        // Store reference to current stylesheet for later removal
        currentStyleSheet = customStyleSheet
        return combinedStyleSheet
    }

    private fun updateStyleSheet() {
        // Get the HTML editor kit and its stylesheet
        val htmlKit = editorKit as HTMLEditorKit
        // This is the combined sheet built in getStyleSheet, which the kit received in init.
        val editorStyleSheet = htmlKit.styleSheet

        // Remove previous custom stylesheet if it exists
        if (currentStyleSheet != null) {
            editorStyleSheet.removeStyleSheet(currentStyleSheet)
        }

        // Create and add updated custom stylesheet
        val customStyleSheet = getCustomStyleSheet()
        // The new custom sheet is added last, so it again overrides the default rules.
        editorStyleSheet.addStyleSheet(customStyleSheet)

        // Update reference to current stylesheet
        currentStyleSheet = customStyleSheet
    }

    /**
     * Updates the selection colors based on the current theme
     */
    private fun updateSelectionColors() {
        val colorManager = EditorColorsManager.getInstance()
        val scheme = colorManager.globalScheme
        // Selection colours come from the global editor scheme, so selected text matches the
        // editor theme.
        selectionColor = scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR)
        selectedTextColor = scheme.getColor(EditorColors.SELECTION_FOREGROUND_COLOR)
    }

    /**
     * Creates a custom stylesheet with specific styling for code blocks
     */
    private fun getCustomStyleSheet(): StyleSheet {
        // A new instance on each call lets updateStyleSheet remove the previous custom sheet by
        // identity.
        val customStyleSheet = StyleSheet()
        customStyleSheet.addRule(markdownCss)
        return customStyleSheet
    }

    private fun toHtml(markdown: String): String {
        // Code block elements in the resulting HTML must carry the data-copilot attributes that
        // createViewForCodeBlock reads, or they render as plain HTML.
        val html = Markdown.generateHtml(markdown)
        return ChatMarkdownTransformer.transformRawHtmlString(html)
    }

    /**
     * Called by the view factory for each element; returning null lets the default factory build
     * the view. Untagged elements pass the tag check and are judged by their attributes alone.
     */
    private fun createViewForCodeBlock(element: Element): View? {
        // Only process PRE elements (or untagged ones) marked as code blocks
        val tag = element.attributes.getAttribute(StyleConstants.NameAttribute)
        if (tag is HTML.Tag && tag != HTML.Tag.PRE) {
            return null
        }
        if (element.attributes.getAttribute("data-copilot-type") != "code-block") {
            return null
        }

        val markerIndex =
            element.attributes.getAttribute("data-copilot-code-block-index") as? String ?: return null
        // Throws NumberFormatException if the index attribute is not numeric.
        val index = markerIndex.toInt()
        val rangeAttr = element.attributes.getAttribute("data-copilot-offset") as? String
        // The offset attribute is read as "start,end", so "120,180" yields 120 and 180; without it
        // the range is 0 to 0. A value with fewer than two parts fails when destructured.
        val (annotationStartOffset, annotationEndOffset) = if (rangeAttr != null) {
            rangeAttr.split(",").map { it.toInt() }
        } else {
            listOf(0, 0)
        }

        // Mark this index as active during this update
        activeIndices.add(index)

        // Try to reuse existing container or create new one
        val codeBlock = codeBlocks.getOrPut(index) {
            // Created only the first time an index is seen; later parses reuse the same container,
            // keeping component identity across updates.
            createCodeBlockContainer(element, annotationStartOffset, annotationEndOffset, index)
        }

        // Get text from document to properly handle newlines
        val document = element.document
        // Leading and trailing newlines are trimmed, so "\nval x = 1\n" becomes "val x = 1";
        // refreshing it on every parse lets a streamed block grow in place.
        val code = document.getText(element.startOffset, element.endOffset - element.startOffset).trim('\n')

        codeBlock.updateCode(code)

        val overlappingAnnotations =
            annotations.overlappingAnnotations(annotationStartOffset, annotationEndOffset)
        // An empty overlap leaves the container's banners as they were.
        if (overlappingAnnotations.isNotEmpty()) {
            codeBlock.setCodeBlockBanners(overlappingAnnotations)
        }

        // Create a view that will properly supply the component at layout time
        return StableCodeBlockView(element, codeBlock)
    }

    /**
     * Reached only through getOrPut in createViewForCodeBlock, which then calls updateCode and
     * sets banners again on the new container.
     */
    private fun createCodeBlockContainer(
        element: Element,
        annotationStartOffset: Int,
        annotationEndOffset: Int,
        index: Int,
    ): CodeBlockContainer {
        // Get text from document to properly handle newlines
        val document = element.document
        val code = document.getText(element.startOffset, element.endOffset - element.startOffset).trim('\n')
        // Null when the attribute is absent.
        val language = element.attributes.getAttribute("data-copilot-code-language") as? String

        val container = CodeBlockContainer(project, code, language, index)

        // Apply some padding around the component
        container.border = BorderFactory.createEmptyBorder(JBUI.scale(4), 0, JBUI.scale(4), 0)

        val overlappingAnnotations =
            annotations.overlappingAnnotations(annotationStartOffset, annotationEndOffset)

        if (overlappingAnnotations.isNotEmpty()) {
            container.setCodeBlockBanners(overlappingAnnotations)
        }

        return container
    }

    /**
     * A View implementation that maintains component identity and provides stable layout properties.
     * Prevents component recreation during layout.
     */
    private inner class StableCodeBlockView(
        elem: Element,
        private val container: CodeBlockContainer
    ) : View(elem) {
        /** The bounds last associated with the container */
        private var lastBounds: Rectangle? = null

        init {
            // Add as a component to the pane immediately
            if (container.parent != this@MarkdownPane) {
                // Attaching at view creation makes the container a child of the pane before its
                // first paint.
                this@MarkdownPane.add(container)
            }
        }

        override fun getPreferredSpan(axis: Int): Float {
            // For width, prefer the pane's current width for proper fill
            return when (axis) {
                X_AXIS -> {
                    // Use the pane's current width if available, otherwise fall back to container's preferred width
                    val paneWidth = this@MarkdownPane.width
                    val insets = this@MarkdownPane.insets
                    val availableWidth = paneWidth - insets.left - insets.right
                    // With pane width 500 and insets 10 and 10, the block asks for 480; before the
                    // first layout, when the width is 0, it uses the container's preferred width.
                    if (availableWidth > 0) availableWidth.toFloat() else container.preferredSize.width.toFloat()
                }

                Y_AXIS -> container.preferredSize.height.toFloat()
                else -> 0f
            }
        }

        override fun getMinimumSpan(axis: Int): Float {
            return when (axis) {
                // Fixed minimum width, independent of the container.
                X_AXIS -> 100f // Reasonable minimum width
                Y_AXIS -> container.minimumSize.height.toFloat()
                else -> 0f
            }
        }

        override fun getMaximumSpan(axis: Int): Float {
            return when (axis) {
                // Maximum equals preferred width, so the row cannot stretch the block beyond the
                // content area.
                X_AXIS -> getPreferredSpan(X_AXIS) // Prevent horizontal scrolling
                Y_AXIS -> container.preferredSize.height.toFloat()
                else -> 0f
            }
        }

        /**
         * Draws nothing itself: it only positions the child component, which Swing paints as a
         * normal child. The x position is always the pane's left inset, regardless of the
         * allocation's x.
         */
        override fun paint(g: Graphics, allocation: Shape) {
            val alloc = allocation.bounds

            // Make sure container is in the pane
            if (container.parent != this@MarkdownPane) {
                this@MarkdownPane.add(container)
            }

            val insets = this@MarkdownPane.insets
            val availableWidth = (this@MarkdownPane.width - insets.left - insets.right)

            // Place at the pane's left inset, using the pane's content width when known
            val bounds = Rectangle(
                insets.left,
                alloc.y,
                if (availableWidth > 0) availableWidth else alloc.width,
                alloc.height
            )

            // Only update bounds if they've actually changed
            if (lastBounds != bounds) {
                // Setting bounds only on change avoids triggering a new layout on every paint.
                container.bounds = bounds
                // Stores a copy, so the value kept for the next comparison is independent of the
                // rectangle handed to the container.
                lastBounds = Rectangle(bounds)
            }
        }

        override fun setParent(parent: View?) {
            super.setParent(parent)
        }

        override fun modelToView(pos: Int, a: Shape, b: Position.Bias): Shape {
            // Every position maps to the whole allocation, so caret and selection treat the block
            // as one unit.
            return a
        }

        override fun viewToModel(x: Float, y: Float, a: Shape, bias: Array<out Position.Bias>): Int {
            // Any point inside the block maps to the element's start offset.
            return element.startOffset
        }
    }
}
