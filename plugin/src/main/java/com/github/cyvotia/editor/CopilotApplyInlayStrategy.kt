/*
 * How much of a suggestion the user accepted: all of it, the next word or the next line.
 */
package com.github.cyvotia.editor

enum class CopilotApplyInlayStrategy {
    WHOLE,
    NEXT_WORD,
    NEXT_LINE,
}
