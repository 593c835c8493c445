package com.github.cyvotia.template

import javax.swing.text.JTextComponent

/**
 * Replaces the text up to the caret with [replacement], keeping the leading whitespace and the text after the caret,
 * and moves the caret to the end of the inserted replacement.
 */
internal fun replaceSlashCommandText(
    textComponent: JTextComponent,
    replacement: String,
) {
    val caretPos = textComponent.caretPosition
    val text = textComponent.text
    val leadingWhitespace = text.takeWhile { it.isWhitespace() }
    // Clamped so a caret beyond the text gives an empty suffix instead of throwing.
    val afterCaret = text.substring(minOf(caretPos, text.length))
    textComponent.text = leadingWhitespace + replacement + afterCaret
    // For example, "  /fo" with replacement "/fix " puts the caret at 2 + 5 = 7.
    textComponent.caretPosition = minOf(leadingWhitespace.length + replacement.length, textComponent.text.length)
}

fun shouldResetPreviousResultsAfterDismiss(
    previousResultsNotEmpty: Boolean,
    isPopupVisible: Boolean,
): Boolean = previousResultsNotEmpty && !isPopupVisible

private val splitRegex = "\\s+".toRegex()

/**
 * Returns `true` when the text before the caret consists of a single word starting with `/`
 * (i.e. the user is still selecting the command name). Returns `false` once the user has
 * typed whitespace after the command name.
 */
fun shouldTriggerSlashPopup(
    text: String,
    caretPos: Int,
): Boolean {
    val textBeforeCursor = text.substring(0, caretPos.coerceIn(0, text.length))
    val trimmed = textBeforeCursor.trimStart()
    // A trailing space makes two pieces: "/fix " splits into "/fix" and "".
    val isSingleWord = trimmed.split(splitRegex).size == 1
    return trimmed.isNotEmpty() && trimmed.first() == PromptTemplateService.PROMPT_TEMPLATE_TRIGGER && isSingleWord
}
