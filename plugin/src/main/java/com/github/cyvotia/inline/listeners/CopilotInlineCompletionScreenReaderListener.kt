/*
 * Announces the text of the active Copilot suggestion to screen readers whenever a suggestion is
 * shown or changed. Both handlers call one routine that joins the active variant's element texts,
 * skips blank or already-announced text, and sends the prefixed announcement. The last announced
 * text is shared between calls and guarded by a volatile field plus a lock, so the same text is
 * not announced twice in a row.
 */
package com.github.cyvotia.inline.listeners

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.util.CopilotScreenReaderUtil
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor

/**
 * Listener dedicated to announcing Copilot ghost text content to screen readers.
 *
 * Uses [CopilotScreenReaderUtil] for the announcement.
 */
internal class CopilotInlineCompletionScreenReaderListener(
    private val editor: Editor,
) : CopilotInlineCompletionEventAdapter(editor) {

    /**
     * The prefix is resolved on first use. If the bundle lookup throws, the fixed English prefix
     * below is used instead.
     */
    private val announcementPrefix: String by lazy {
        try {
            CopilotBundle.get("action.copilot.inlayShowAccessible.text")
        } catch (e: Exception) {
            Logger.getInstance(CopilotInlineCompletionScreenReaderListener::class.java).debug(
                "Failed to load announcement prefix from bundle", e
            )
            "Copilot Suggestion:"
        }
    }

    @Volatile
    private var lastAnnouncedText = ""

    override fun onShow(event: InlineCompletionEventType.Show) {
        try {
            announceCompletion()
        } catch (e: Exception) {
            Logger.getInstance(CopilotInlineCompletionScreenReaderListener::class.java).debug(
                "Failed to announce completion to screen reader", e
            )
        }
        // Announcement failures are logged and swallowed, so the base handler still runs.
        super.onShow(event)
    }

    override fun onChange(event: InlineCompletionEventType.Change) {
        try {
            announceCompletion()
        } catch (e: Exception) {
            Logger.getInstance(CopilotInlineCompletionScreenReaderListener::class.java).debug(
                "Failed to announce completion change to screen reader", e
            )
        }
        super.onChange(event)
    }

    private fun announceCompletion() {
        val session = InlineCompletionSession.getOrNull(editor) ?: return
        val snapshot = session.capture() ?: return
        val variant = snapshot.activeVariant
        // For example, the elements "val x" and " = 1" join to "val x = 1", which is announced
        // after the prefix and a single space.
        val fullText = buildString {
            for (element in variant.elements) {
                append(element.text)
            }
        }

        if (fullText.isBlank()) return

        // Check if text has changed (no lock needed in most cases)
        if (fullText == lastAnnouncedText) return

        // Only synchronize the actual announcement
        synchronized(this) {
            // The text is checked again inside the lock, so two threads that see the same new text
            // announce it only once.
            if (fullText != lastAnnouncedText) {
                try {
                    val announcement = "$announcementPrefix $fullText"
                    CopilotScreenReaderUtil.announce(announcement, false)
                    // This is set only after a successful announce, so a failed attempt is retried
                    // on the next show or change.
                    lastAnnouncedText = fullText
                } catch (e: Exception) {
                    Logger.getInstance(CopilotInlineCompletionScreenReaderListener::class.java)
                        .debug("Error during announcement preparation", e)
                }
            }
        }
    }
}
