/*
 * Bundles the predicate, executor source and key strokes that one wrapped editor action needs.
 */
package com.github.cyvotia.chat.inline

import javax.swing.KeyStroke

data class ConditionalActionConfiguration (
    val predicate: ConditionalEditorActionPredicate,
    val keyStrokeExecutorProvider: KeyStrokeExecutorProvider,
    val boundKeyStrokes: List<KeyStroke>
)
