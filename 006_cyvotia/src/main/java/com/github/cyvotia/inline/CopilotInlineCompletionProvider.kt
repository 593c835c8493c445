package com.github.cyvotia.inline

import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.lang.agent.commands.InlineCompletionResult
import com.github.cyvotia.lang.agent.lsp.Range
import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.request.EditorRequest
import com.github.cyvotia.request.LineInfo
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.util.CopilotStringUtil
import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Inline completion provider for GitHub Copilot.
 *
 * Delegates completion fetching to [CopilotCompletionService], renders results as
 * inline variants, and supports cycling through alternative completions.
 */
class CopilotInlineCompletionProvider(
  val coroutineScope: CoroutineScope
) : DebouncedInlineCompletionProvider() {

  companion object {
    val PROVIDER_ID = InlineCompletionProviderID("com.github.cyvotia.inline.CopilotInlineCompletionProvider")
  }

  /**
   * Unique identifier for this provider instance.
   */
  override val id: InlineCompletionProviderID = PROVIDER_ID

  /**
   * Presentation of this provider.
   */
  override val providerPresentation: InlineCompletionProviderPresentation
    get() = ProviderPresentation()

  /**
   * Returns the debounce delay before fetching completions.
   */
  override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration {
    // The 45 ms wait means each keystroke in a fast typing burst restarts the wait rather than
    // starting a fetch.
    return 45.toDuration(DurationUnit.MILLISECONDS)
  }

  /**
   * Gets inline completion suggestion after debounce delay.
   *
   * Fetches completions from the CopilotCompletionService and converts them
   * to inline completion variants. If no completions are found, attempts to
   * fetch next edit suggestions.
   */
  override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion {
    val service = CopilotCompletionService.getInstance()!!

    val variants = fetchCompletions(
      completionService = service,
      request = request,
      collectBlock = SuggestionVariants(request, this),
      variantInitializer = { editorRequest, completion, data ->
        CopilotInlineCompletionVariantState.setRawCompletion(data, completion)
        adjustLeadingWhitespaceIfNeed(editorRequest, completion, data)
      }
    )

    // An empty result falls back to next edit suggestions at the request's end offset. Any failure
    // there is only logged at debug level, so this call still returns Empty.
    if (variants.isEmpty()) {
      try {
        NextEditSuggestionsManager.getInstance().fetchAndShowNextEditSuggestions(request.editor, request.endOffset)
      } catch (ex: Exception) {
        thisLogger().debug("Failed to fetch next edit suggestions", ex)
      }
      return InlineCompletionSuggestion.Empty
    }

    return VariantsSuggestion(variants)
  }

  /**
   * Determines if this provider should handle the given event.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    return CopilotInlineCompletionGate.isEnabled(event)
  }

  /**
   * Determines if the completion should restart for the given event.
   */
  override fun restartOn(event: InlineCompletionEvent): Boolean {
    // Lookup changes restart the session only when IDE completions are not shown alongside
    // Copilot's.
    return when (event) {
      is InlineCompletionEvent.ManualCall -> true
      is CopilotInlineCompletionEvent.Cycling -> true
      is InlineCompletionEvent.LookupChange -> !CopilotApplicationSettings.settings().isShowIdeCompletions
      else -> super.restartOn(event)
    }
  }

  /**
   * Returns the insert handler for applying completions.
   */
  override val insertHandler: CopilotInlineCompletionInsertHandler
    get() = CopilotInlineCompletionInsertHandler.INSTANCE

  /**
   * Returns the suggestion update manager.
   */
  override val suggestionUpdateManager: InlineCompletionSuggestionUpdateManager
    get() = CopilotInlineCompletionSuggestionUpdateManager.INSTANCE

  /**
   * Fetches completions and converts them to inline completion variants.
   */
  private suspend fun fetchCompletions(
    completionService: CopilotCompletionService,
    request: InlineCompletionRequest,
    collectBlock: suspend FlowCollector<InlineCompletionElement>.(
      EditorRequest, InlineCompletionResult.InlineCompletion
    ) -> Unit,
    variantInitializer: (EditorRequest, InlineCompletionResult.InlineCompletion, UserDataHolderBase) -> Unit
  ): List<InlineCompletionVariant> {
    val editorRequest = readAction {
      // A null request from the service ends the fetch with no variants.
      completionService.createRequest(request.editor, request.endOffset, CompletionType.GhostText)?.let { editorRequest ->
        InlineCompletionContext.getOrNull(editorRequest.editor)?.let { dataStorage ->
          if (!Disposer.tryRegister(dataStorage, editorRequest.disposable)) {
            Disposer.dispose(editorRequest.disposable)
            return@readAction null
          }
        }
        editorRequest
      }
    } ?: return emptyList()

    CopilotInlineCompletionState.setLastEditorRequest(request.editor, editorRequest)

    // This is read after the request is stored, and it decides both whether the service is asked
    // for alternatives and whether the result is rotated below.
    val isCycling = CopilotInlineCompletionState.isProcessingCycling(request.editor)

    val variants: MutableList<InlineCompletionVariant> = ArrayList()

    fetchCompletions(completionService, editorRequest, isCycling)
      .collect(
        FetchCollector(
          variants = variants,
          collectBlock = collectBlock,
          editorRequest = editorRequest,
          variantInitializer = variantInitializer
        )
      )

    // A cycling event that carries a rotate function receives the variants in its own order.
    // Otherwise the plain list is returned.
    if (isCycling) {
      CopilotInlineCompletionState.completeCycling(request.editor)
      (request.event as? CopilotInlineCompletionEvent.Cycling)?.rotateFunction?.let { rotateFunction ->
        return rotateFunction(variants)
      }
    }
    // More than one variant means alternatives are already present, so any pending cycling state
    // is closed.
    if (variants.size > 1) {
      CopilotInlineCompletionState.completeCycling(request.editor)
    }
    return variants
  }

  private fun fetchCompletions(
    completionService: CopilotCompletionService,
    request: EditorRequest,
    cycling: Boolean
  ): Flow<InlineCompletionResult> {
    // This is a rendezvous channel: each send from the subscriber suspends until the flow
    // collector takes the result.
    val channel: Channel<InlineCompletionResult> = Channel(0)
    val subscriber = DelegatingSubscriber(this@CopilotInlineCompletionProvider, channel)
    completionService.fetchInlineCompletions(request, cycling, subscriber)
    return channel.fetchCompletionsFlow()
  }

  /**
   * Creates inline completion elements from the raw completion text.
   *
   * This method computes the diff between the completion and existing
   * text in the editor, producing a sequence of text and skip elements.
   */
  suspend fun FlowCollector<InlineCompletionElement>.createCompletionElements(
    editorRequest: EditorRequest,
    lines: List<String>,
    range: Range
  ) {
    if (lines.isEmpty()) return

    val editorLineInfo = editorRequest.lineInfo

    // Special case for blank lines
    if (!editorLineInfo.isBlankLine || !lines.first().isEmpty()) {
      // On a blank line whose completion starts with an empty line, nothing is emitted for the
      // first line; only the following lines are shown.
      val editorLinePrefix = editorLineInfo.linePrefix

      // When the completion starts on the cursor's line, the editor text before the range start is
      // added back so the full line can be compared with what is already typed.
      val completionLine = if (editorLineInfo.lineNumber == range.start.line) {
        val completionLinePrefix = editorLineInfo.line.substring(0, range.start.character)
        completionLinePrefix + lines.first()
      } else {
        // Completion starts on different line than cursor - use just the first line
        lines.first()
      }.trimOverlappingPrefix(editorLinePrefix)

      val editorLineSuffix = editorLineInfo.lineSuffix

      var lastPosition = 0
      val diff = CopilotStringUtil.createDiffInlays(editorLineSuffix, completionLine)

      if (!diff.isNullOrEmpty()) {
        for (entry in diff) {
          val splitPosition = entry.first
          // A split at position 0 puts the inlay before any existing suffix text, so there is
          // nothing to skip first.
          if (splitPosition != 0) {
            val textToSkip = editorLineSuffix.substring(lastPosition, splitPosition)
            emit(InlineCompletionSkipTextElement(textToSkip))
            lastPosition = splitPosition
          }
          emit(getInlineCompletionTextElement(entry.second))
        }

        // Suffix text after the last inlay is emitted as skip text, so the rest of the existing
        // line is covered by the elements.
        if (lastPosition < editorLineSuffix.length) {
          emit(InlineCompletionSkipTextElement(editorLineSuffix.substring(lastPosition)))
        }
      }
    }

    // The remaining lines are joined after a leading newline, e.g. ["a", "b", "c"] gives "\nb\nc".
    if (lines.size > 1) {
      // Join lines after the first one, prefixed with newline
      emit(getInlineCompletionTextElement(lines.drop(1).joinToString("\n", prefix = "\n")))
    }
  }

  /**
   * Gets the appropriate text element based on settings.
   * Uses gray text by default, with optional custom color.
   */
  private fun getInlineCompletionTextElement(text: String): InlineCompletionTextElement {
    val color = CopilotApplicationSettings.settings().inlayTextColor

    return if (color == null) {
      // No custom color set - use gray text by default
      InlineCompletionGrayTextElement(text)
    } else {
      // Use custom color
      fun getAttributes(editor: Editor): TextAttributes =
        InlineCompletionFontUtils.attributes(editor).clone().apply { foregroundColor = color }
      // The font attributes are cloned per editor, so setting the custom foreground color leaves
      // the shared inline attributes unchanged.
      InlineCompletionTextElement(text) { editor -> getAttributes(editor) }
    }
  }

  /**
   * Adjusts leading whitespace if needed and sets up replacement after insertion.
   */
  private fun adjustLeadingWhitespaceIfNeed(
    editorRequest: EditorRequest,
    completion: InlineCompletionResult.InlineCompletion,
    data: UserDataHolderBase
  ) {
    adjustLeadingWhitespaceIfNeed(
      lineInfo = editorRequest.lineInfo,
      firstLine = CopilotStringUtil.splitLines(completion.insertText).first(),
      data = data
    )
  }

  /**
   * Adjusts leading whitespace if needed (blank line fix).
   */
  private fun adjustLeadingWhitespaceIfNeed(
    lineInfo: LineInfo,
    firstLine: String,
    data: UserDataHolderBase
  ) {
    // On a blank line, the completion's first-line indentation replaces the editor's after
    // insertion. For example, 4 editor spaces against 8 in the completion replaces offsets
    // lineStart to lineStart+4 with 8 spaces.
    if (lineInfo.isBlankLine && firstLine.isNotEmpty()) {
      val editorWhitespacePrefix = lineInfo.whitespaceBeforeCursor

      val completionWhitespacePrefix = CopilotStringUtil.leadingWhitespace(firstLine)

      if (editorWhitespacePrefix != completionWhitespacePrefix) {
        CopilotInlineCompletionVariantState.setReplaceAfterInsertion(
          data, ReplaceAfterInsertion(
            lineInfo.lineStartOffset,
            lineInfo.lineStartOffset + editorWhitespacePrefix.length,
            completionWhitespacePrefix
          )
        )
      }
    }
  }

  /**
   * Trims overlapping prefix between completion line and editor prefix.
   */
  private fun String.trimOverlappingPrefix(editorLinePrefix: String): String {
    // Leading whitespace is skipped separately on each side, so indentation may differ. Then only
    // the length of the prefix's non-whitespace part is dropped from the completion, and
    // characters are not compared. For example, prefix "  foo(" and completion "    foo(bar)" give
    // "bar)".
    var editorOffset = 0
    var completionOffset = 0

    // Skip leading whitespace in prefix
    while (editorOffset < editorLinePrefix.length && editorLinePrefix[editorOffset].isWhitespace()) {
      editorOffset++
    }

    // Skip leading whitespace in completion
    while (completionOffset < this.length && this[completionOffset].isWhitespace()) {
      completionOffset++
    }

    // Skip the overlapping prefix
    completionOffset += editorLinePrefix.length - editorOffset

    return substring(completionOffset)
  }
}
