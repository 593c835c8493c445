/*
 * Supplies the IDE's inline ghost-text suggestions from the Copilot completion service. On each
 * debounced request, it builds an editor request under a read action. It then collects the
 * service's published results through a channel-backed flow and turns each completion into a
 * variant whose elements are produced lazily by createCompletionElements. Each variant's data
 * holder gets the raw completion and, on a blank line with mismatched indentation, a whitespace
 * replacement applied after insertion. Per-editor cycling state decides whether variants are
 * rotated and when cycling is marked complete.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
import com.intellij.openapi.diagnostic.thisLogger
import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.lang.agent.commands.InlineCompletionResult
import com.github.cyvotia.lang.agent.lsp.Range
import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.request.EditorRequest
import com.github.cyvotia.request.LineInfo
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.util.CopilotStringUtil
import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

open class CopilotInlineCompletionProviderBase : DebouncedInlineCompletionProvider() {
    override val id = InlineCompletionProviderID("com.github.cyvotia.inline.CopilotInlineCompletionProvider")

    /**
     * The debounced base class waits this long after the latest event before asking for a
     * suggestion.
     */
    override suspend fun getDebounceDelay(request: InlineCompletionRequest) = 45.milliseconds

    override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion {
        // The first lambda runs only when a variant's elements flow is collected, while the second
        // runs once per completion as its variant is built.
        val variants = CopilotCompletionService.getInstance()!!.fetchCompletions(
            request,
            { editorRequest, completion ->
                val lines = CopilotStringUtil.splitLines(completion.insertText).toList()
                createCompletionElements(editorRequest, lines, completion.range)
            }
        ) { req, result, holder ->
            CopilotInlineCompletionVariantState.setRawCompletion(holder, result)
            adjustLeadingWhitespaceIfNeed(req, result, holder)
        }
        // With no completions, the empty suggestion is returned so nothing is shown.
        if (variants.isEmpty()) {
            try {
                NextEditSuggestionsManager.getInstance().fetchAndShowNextEditSuggestions(request.editor, request.endOffset)
            } catch (ex: Exception) {
                thisLogger().debug("Failed to fetch next edit suggestions", ex)
            }
            return InlineCompletionSuggestion.Empty
        }
        return object : InlineCompletionSuggestion {
            override suspend fun getVariants() = variants
        }
    }

    override fun isEnabled(event: InlineCompletionEvent) = CopilotInlineCompletionGate.isEnabled(event)

    /**
     * Cycling events always restart so new variants are fetched, and lookup changes restart only
     * when the IDE-completions setting is off.
     */
    override fun restartOn(event: InlineCompletionEvent): Boolean {
        return when (event) {
            is CopilotInlineCompletionEvent.Cycling -> true
            is InlineCompletionEvent.LookupChange -> !CopilotApplicationSettings.settings().isShowIdeCompletions()
            else -> super.restartOn(event)
        }
    }

    override val insertHandler: CopilotInlineCompletionInsertHandler
        get() = CopilotInlineCompletionInsertHandler.INSTANCE

    private fun adjustLeadingWhitespaceIfNeed(
        request: EditorRequest,
        completion: InlineCompletionResult.InlineCompletion,
        holder: UserDataHolderBase,
    ) {
        val lines = CopilotStringUtil.splitLines(completion.insertText)
        adjustLeadingWhitespaceIfNeed(request.lineInfo, lines.first(), holder)
    }

    /**
     * Acts only on a blank line with a non-empty first line. For example, four spaces before the
     * cursor and a suggestion starting with two spaces record a replacement of [lineStart,
     * lineStart+4) with two spaces.
     */
    private fun adjustLeadingWhitespaceIfNeed(lineInfo: LineInfo, firstLine: String, holder: UserDataHolderBase) {
        if (!lineInfo.isBlankLine || firstLine.isEmpty()) return

        val existingWhitespace = lineInfo.whitespaceBeforeCursor
        val suggestedWhitespace = CopilotStringUtil.leadingWhitespace(firstLine)
        if (existingWhitespace != suggestedWhitespace) {
            val start = lineInfo.lineStartOffset
            val end = start + existingWhitespace.length
            CopilotInlineCompletionVariantState.setReplaceAfterInsertion(
                holder,
                ReplaceAfterInsertion(start, end, suggestedWhitespace)
            )
        }
    }

    /**
     * Drops from [completionLine] the part already typed in [editorLinePrefix],
     * aligning both by their leading whitespace.
     *
     * @param editorLinePrefix The prefix of the line before the cursor.
     * @param completionLine   The suggested completion line.
     * @return [completionLine] with the already typed part removed.
     */
    private fun trimOverlappingPrefix(editorLinePrefix: String, completionLine: String): String {
        fun trimLeadingWhitespaceLength(s: String): Int {
            var i = 0
            while (i < s.length && s[i].isWhitespace()) i++
            return i
        }

        val prefixIndent = trimLeadingWhitespaceLength(editorLinePrefix)
        val completionIndent = trimLeadingWhitespaceLength(completionLine)
        // The cut point is the typed text's length without its indentation, plus the completion's
        // own indentation. For example, prefix "  val x" (7 chars, indent 2) and completion "
        // val x = 1" (indent 4) give substring(9), which is " = 1".
        return completionLine.substring(editorLinePrefix.length - prefixIndent + completionIndent)
    }

    private suspend fun FlowCollector<InlineCompletionElement>.createCompletionElements(
        request: EditorRequest,
        lines: List<String>,
        range: Range
    ) {
        // An empty completion yields no elements, so the variant shows nothing.
        if (lines.isEmpty()) return

        val lineInfo = request.lineInfo
        val firstLine = lines.first()

        // Handle first line: show the new text and skip over the text already after the cursor
        if (!lineInfo.isBlankLine || firstLine.isNotEmpty()) {
            val editorLinePrefix = lineInfo.linePrefix
            // When the completion's range starts on the cursor line, the existing line text up to
            // the range start is prepended, so trimming measures the full line rather than just
            // the inserted fragment.
            val completionLine = if (lineInfo.lineNumber == range.start.line) {
                // Reconstruct existing prefix on completion line
                val prefix = lineInfo.line.substring(0, range.start.character)
                trimOverlappingPrefix(editorLinePrefix, prefix + firstLine)
            } else {
                trimOverlappingPrefix(editorLinePrefix, firstLine)
            }
            val editorLineSuffix = lineInfo.lineSuffix
            var writeIndex = 0
            // Each diff pairs an index into the text after the cursor with text to insert there.
            // Skip elements cover the characters the editor already has, so the suggested text is
            // interleaved around them.
            val diffs = CopilotStringUtil.createDiffInlays(editorLineSuffix, completionLine)
            // If no diffs come back, the first line contributes no elements, and only the later
            // lines are shown.
            if (!diffs.isNullOrEmpty()) {
                for (diff in diffs) {
                    val index = diff.first
                    if (index != 0) {
                        val segment = editorLineSuffix.substring(writeIndex, index!!)
                        emit(InlineCompletionSkipTextElement(segment))
                        writeIndex = index
                    }
                    emit(getInlineCompletionTextElement(diff.second))
                }
                // Whatever suffix follows the last insertion is skipped too, so accepting the
                // completion doesn't duplicate it.
                if (writeIndex < editorLineSuffix.length) {
                    val segment = editorLineSuffix.substring(writeIndex)
                    emit(InlineCompletionSkipTextElement(segment))
                }
            }
        }

        // Emit remaining lines with newline prefix
        if (lines.size > 1) {
            // The leading newline separates these lines from the first. For example, lines
            // ["a","b","c"] produce "\nb\nc".
            val rest = lines.drop(1).joinToString(separator = "\n", prefix = "\n")
            emit(getInlineCompletionTextElement(rest))
        }
    }

    /** Grey text, or text in the custom colour chosen in Settings › Completions. */
    private fun getInlineCompletionTextElement(text: String): InlineCompletionTextElement {
        val color = CopilotApplicationSettings.settings().inlayTextColor ?: return InlineCompletionGrayTextElement(text)
        // The attributes are cloned per editor, so the custom colour leaves the shared ones unchanged.
        return InlineCompletionTextElement(text) { editor -> InlineCompletionFontUtils.attributes(editor).clone().apply { foregroundColor = color } }
    }

    private suspend fun CopilotCompletionService.fetchCompletions(
        request: InlineCompletionRequest,
        flowCollectBlock: suspend FlowCollector<InlineCompletionElement>.(
            request: EditorRequest,
            result: InlineCompletionResult.InlineCompletion
        ) -> Unit,
        variantDataInitializer: (request: EditorRequest, result: InlineCompletionResult.InlineCompletion, data: UserDataHolderBase) -> Unit,
    ): List<InlineCompletionVariant> {
        // createRequest reads editor state, so it runs inside a read action.
        val editorRequest = readAction {
            createRequest(request.editor, request.endOffset, CompletionType.GhostText)?.takeIf { r ->
                val ctx = InlineCompletionContext.getOrNull(r.editor) ?: return@takeIf true
                // The request's disposable is tied to the active completion session so it is
                // released with it. If registration fails, it is disposed at once and no variants
                // are returned.
                if (Disposer.tryRegister(ctx, r.disposable)) return@takeIf true
                Disposer.dispose(r.disposable)
                false
            }
        } ?: return emptyList()
        // The request is recorded per editor before fetching starts.
        editorRequest.also { CopilotInlineCompletionState.setLastEditorRequest(request.editor, it) }
        // The cycling flag is read before fetching so the same value drives both the service call
        // and the post-processing below; a manual request (DirectCall) is sent as invoked too.
        val cycling = CopilotInlineCompletionState.isProcessingCycling(request.editor)
        val variants = mutableListOf<InlineCompletionVariant>()
        // collect suspends until the channel is closed by the subscriber. An error passed to
        // onError is rethrown here.
        fetchCompletions(editorRequest, cycling || request.requestType.isForcedOrManual)
            .collect { result ->
                for (completion in result.items) {
                    // Each completion gets its own holder, so per-variant state such as the raw
                    // completion stays separate.
                    val data = UserDataHolderBase()
                    variantDataInitializer(editorRequest, completion, data)
                    variants += InlineCompletionVariant.build(
                        data = data,
                        elements = flow { flowCollectBlock(editorRequest, completion) }
                    )
                }
            }
        // After a cycling fetch, cycling is marked complete. If the event carries a rotate
        // function, its result replaces the variant list.
        if (cycling) {
            CopilotInlineCompletionState.completeCycling(request.editor)
            ((request.event as? CopilotInlineCompletionEvent.Cycling)?.rotateFunction)?.let { rotateFunction ->
                return rotateFunction(variants)
            }
        }
        // Receiving more than one variant also marks cycling complete for this editor.
        if (variants.size > 1) {
            CopilotInlineCompletionState.completeCycling(request.editor)
        }
        return variants
    }

    private fun CopilotCompletionService.fetchCompletions(
        request: EditorRequest,
        cycling: Boolean
    ): Flow<InlineCompletionResult> {
        // The channel has no buffer, so each result is handed directly to the collecting flow.
        val channel = Channel<InlineCompletionResult>()
        // Forwards the service's published results into the channel read by the returned flow
        val delegatingSubscriber = object : java.util.concurrent.Flow.Subscriber<InlineCompletionResult> {
            override fun onSubscribe(subscription: java.util.concurrent.Flow.Subscription) {
                // Unbounded demand is requested, and pacing comes from trySendBlocking on the
                // rendezvous channel instead.
                subscription.request(Long.MAX_VALUE)
            }

            override fun onNext(item: InlineCompletionResult) {
                // This call blocks the publisher's thread until the flow's collector receives the
                // item.
                channel.trySendBlocking(item)
            }

            override fun onError(throwable: Throwable) {
                channel.close(throwable)
            }

            override fun onComplete() {
                channel.close()
            }
        }
        // The service request starts here, before the returned flow is collected. Results are
        // delivered to the subscriber as they arrive.
        fetchInlineCompletions(request, cycling, delegatingSubscriber)
        // consumeEach ends when the channel closes and cancels the channel if collection stops
        // early.
        return flow { channel.consumeEach { emit(it) } }
    }
}
