// Stand-in for the IntelliJ Platform's CodeVisionState: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.util.TextRange

/** What a provider computed for an editor: not ready yet, or its lenses, each on a range. */
sealed class CodeVisionState {
    object NotReady : CodeVisionState()
    class Ready(val result: List<Pair<TextRange, CodeVisionEntry>>) : CodeVisionState()

    companion object {
        @JvmField
        val READY_EMPTY: CodeVisionState = Ready(emptyList())
    }
}
