/*
 * Overrides plain Page Up, Page Down, Home and End in every focused CopilotAgentInputTextArea
 * through one global key dispatcher. addActions attaches a caret listener to each text area, which
 * records its current and previous caret offsets in maps keyed by identity hash. The dispatcher
 * reads these offsets to choose where Home and End start from. It consumes the key and moves the
 * caret later on the event thread. Page Up and Page Down jump to the start and end of the
 * document. removeActions drops one text area's listener and entries, while the dispatcher stays
 * registered once for all text areas.
 */
package com.github.cyvotia.agent.input.textAreaActions

import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.input.InputTextAreaActionVisitor

import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.SwingUtilities
import javax.swing.event.CaretEvent
import javax.swing.event.CaretListener
import javax.swing.text.BadLocationException
import javax.swing.text.JTextComponent
import javax.swing.text.Utilities

object NavigationInputTextAreaActionVisitor : InputTextAreaActionVisitor {
    /**
     * Keyed by System.identityHashCode of the text area. previousCaretPositions holds the offset
     * the caret had before its latest update.
     */
    private val currentCaretPositions = ConcurrentHashMap<Int, Int>()
    private val previousCaretPositions = ConcurrentHashMap<Int, Int>()
    private val caretListeners = ConcurrentHashMap<Int, CaretListener>()
    /**
     * Set by the first addActions call, so the dispatcher is added to the focus manager only once.
     */
    private val dispatcherRegistered = AtomicBoolean(false)

    /**
     * Returning true consumes the key, so the text area's own action does not also run. Returning
     * false passes the key on unchanged.
     */
    private val keyEventDispatcher = KeyEventDispatcher { e ->
        // Only handle KEY_PRESSED events
        if (e.id != KeyEvent.KEY_PRESSED) return@KeyEventDispatcher false
        
        // Check if the focused component is a CopilotAgentInputTextArea
        val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        // Keys for any other focused component are left alone.
        if (focusOwner !is CopilotAgentInputTextArea) return@KeyEventDispatcher false
        
        val focusedTextArea = focusOwner as JTextComponent
        val focusedId = System.identityHashCode(focusedTextArea)
        
        // Get current and previous caret positions
        val currentPos = currentCaretPositions[focusedId] ?: 0
        // An area that was never passed to addActions has no entries, so both offsets default to
        // 0.
        val prevPos = previousCaretPositions[focusedId] ?: 0
        
        // A key counts only with modifiersEx equal to 0, so Shift+Home and similar selection keys
        // keep their default behaviour.
        when (e.keyCode) {
            KeyEvent.VK_PAGE_UP -> {
                if (e.modifiersEx == 0) {
                    // Runs after the dispatcher returns, so the key is already consumed when the
                    // caret moves.
                    SwingUtilities.invokeLater {
                        movePageUp(focusedTextArea)
                    }
                    return@KeyEventDispatcher true
                }
            }
            KeyEvent.VK_PAGE_DOWN -> {
                if (e.modifiersEx == 0) {
                    SwingUtilities.invokeLater {
                        movePageDown(focusedTextArea)
                    }
                    return@KeyEventDispatcher true
                }
            }
            // End works from the current caret offset.
            KeyEvent.VK_END -> {
                if (e.modifiersEx == 0) {
                    SwingUtilities.invokeLater {
                        moveToLineEnd(focusedTextArea, currentPos)
                    }
                    return@KeyEventDispatcher true
                }
            }
            KeyEvent.VK_HOME -> {
                if (e.modifiersEx == 0) {
                    SwingUtilities.invokeLater {
                        moveToLineStart(focusedTextArea, currentPos)
                    }
                    return@KeyEventDispatcher true
                }
            }
        }
        false
    }

    /**
     * Calling this again for the same text area replaces its listener rather than stacking a
     * second one.
     */
    override fun addActions(textArea: JTextComponent) {
        val textAreaId = System.identityHashCode(textArea)

        // Remove any existing caret listener first
        caretListeners.remove(textAreaId)?.let { textArea.removeCaretListener(it) }

        // Create new caret listener to track position changes - this is passive and won't interfere
        val caretListener = object : CaretListener {
            // Each update shifts current into previous: a caret moving from 5 to 9 leaves previous
            // 5 and current 9.
            override fun caretUpdate(e: CaretEvent) {
                // Store the old position as previous before updating current
                previousCaretPositions[textAreaId] = currentCaretPositions[textAreaId] ?: 0
                currentCaretPositions[textAreaId] = e.dot
            }
        }

        textArea.addCaretListener(caretListener)
        caretListeners[textAreaId] = caretListener
        
        // Initialize positions
        currentCaretPositions[textAreaId] = textArea.caretPosition
        // Both offsets start at the live caret, so the first Home or End works from the real
        // position.
        previousCaretPositions[textAreaId] = textArea.caretPosition

        // Register the global key event dispatcher if not already registered
        if (dispatcherRegistered.compareAndSet(false, true)) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(keyEventDispatcher)
        }
    }
    
    /**
     * Removes the caret listener and tracked caret positions for a text area.
     * The global key event dispatcher stays registered, as it is shared across all text areas.
     */
    fun removeActions(textArea: JTextComponent) {
        // This is the same identity hash that addActions used as the key.
        val textAreaId = System.identityHashCode(textArea)
        
        // Remove caret listener for this specific text area
        caretListeners.remove(textAreaId)?.let { textArea.removeCaretListener(it) }
        
        // Clean up tracking maps
        currentCaretPositions.remove(textAreaId)
        previousCaretPositions.remove(textAreaId)
    }

    /**
     * getElementIndex finds the logical line containing the offset. getRowStart gives the start of
     * the visual, possibly wrapped, row. If getRowStart throws, the line element's start is used
     * instead. A negative result is raised to 0, and the result is capped at the document length.
     */
    internal fun moveToLineStart(textArea: JTextComponent, caretPos: Int = textArea.caretPosition) {
        val doc = textArea.document
        val rootElement = doc.defaultRootElement
        val currentLineIndex = rootElement.getElementIndex(caretPos)
        val lineElement = rootElement.getElement(currentLineIndex)
        
        // Prefer the visual row start; fall back to the line start
        val rowStart: Int? = try { // can throw BadLocationException
            Utilities.getRowStart(textArea, caretPos)
        } catch (e: BadLocationException) {
            null
        }
        val targetStart = (rowStart ?: lineElement.startOffset).coerceAtLeast(0)
        
        textArea.caretPosition = minOf(targetStart, doc.length)
    }

    /**
     * For a line that is not the last, its endOffset counts the newline, so one is subtracted. In
     * "ab\ncd" the first line ends at 3 and lineEnd becomes 2.
     */
    internal fun moveToLineEnd(textArea: JTextComponent, caretPos: Int = textArea.caretPosition) {
        val doc = textArea.document
        val rootElement = doc.defaultRootElement
        val currentLineIndex = rootElement.getElementIndex(caretPos)
        val lineElement = rootElement.getElement(currentLineIndex)
        
        // Calculate the actual line end (excluding newline for non-last lines)
        val lineEnd = if (currentLineIndex < rootElement.elementCount - 1) {
            // Not the last line: exclude the newline character
            lineElement.endOffset - 1
        } else {
            // Last line: use the full end offset
            lineElement.endOffset
        }
        
        // Prefer the visual row end; fall back to the line end
        val rowEnd = try {
            Utilities.getRowEnd(textArea, caretPos)
        } catch (e: BadLocationException) {
            null
        }
        
        val rawEnd = rowEnd ?: lineEnd
        // The last line's endOffset can exceed the text. In "ab\ncd" (length 5) it is 6, and it is
        // capped to 5 here.
        val boundedEnd = minOf(rawEnd.coerceAtLeast(0), doc.length)
        
        // If the character before the calculated position is a newline within this line, back up one position
        val textValue = textArea.text
        // A position just after a newline, past the start of its own line, is moved back onto it.
        // On an empty line the position stays at the line start.
        val adjustedEnd = if (boundedEnd > 0 && boundedEnd > lineElement.startOffset && boundedEnd <= textValue.length && textValue[boundedEnd - 1] == '\n') {
            boundedEnd - 1
        } else {
            boundedEnd
        }
        
        textArea.caretPosition = adjustedEnd
    }

    /**
     * Page Up goes straight to the start of the document rather than scrolling by a page.
     */
    internal fun movePageUp(textArea: JTextComponent) {
        textArea.caretPosition = 0
    }

    /**
     * Page Down goes straight to the end of the document, just after its last character.
     */
    internal fun movePageDown(textArea: JTextComponent) {
        textArea.caretPosition = textArea.document.length
    }
}
