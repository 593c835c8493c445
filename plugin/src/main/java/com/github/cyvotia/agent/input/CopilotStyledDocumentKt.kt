/*
 * Document helpers for undo. One runs a block with the undoable-edit listeners detached, so its
 * edits are not recorded. The other clears every UndoManager attached as a listener.
 */
@file:JvmName("CopilotStyledDocumentKt")

package com.github.cyvotia.agent.input

import javax.swing.text.AbstractDocument
import javax.swing.text.StyledDocument
import javax.swing.undo.UndoManager

inline fun StyledDocument.withoutUndoableEdits(block: () -> Unit) {
    if (this !is AbstractDocument) {
        block()
        return
    }
    // The listeners are copied first, and the finally block reattaches them even if the block
    // throws.
    val listeners = undoableEditListeners.toList()
    listeners.forEach { removeUndoableEditListener(it) }
    try {
        block()
    } finally {
        listeners.forEach { addUndoableEditListener(it) }
    }
}

fun StyledDocument.discardUndoHistory() {
    if (this !is AbstractDocument) return
    undoableEditListeners.filterIsInstance<UndoManager>().forEach { it.discardAllEdits() }
}
