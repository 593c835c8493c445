// Stand-in for the IntelliJ Platform's TypingEvent: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.util.TextRange

/** Text typed into the document at [range] (the range the typed text occupies now). */
class TypingEvent(val typed: String, val range: TextRange)
