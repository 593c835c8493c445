package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotInputPanelWrapper
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BorderFactory
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Wrapper panel that hosts the input text pane and its scroll pane,
 * with viewport height control
 */
class CopilotAgentInputPanelWrapper(private val textArea: CopilotAgentInputTextArea) :
    AbstractCopilotInputPanelWrapper(textArea, BorderLayout()) {

    private val maxLines = 12  // Maximum lines before scrolling
    private var updateQueued = false  // Prevent queuing duplicate updates
    
    init {
        border = BorderFactory.createEmptyBorder()
        
        // Add scrollPane (which was created with the textArea in super constructor)
        add(scrollPane, BorderLayout.CENTER)

        // Listen for document changes to adjust size
        textArea.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = scheduleUpdate()
            override fun removeUpdate(e: DocumentEvent) = scheduleUpdate()
            override fun changedUpdate(e: DocumentEvent) = scheduleUpdate()
        })

        // Listen to component resize to keep viewport height in sync
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = scheduleUpdate()
        })

        // Initial size adjustment
        scheduleUpdate()
    }

    /**
     * Coalesces bursts of document and resize events into one sizing pass on the event thread; the
     * flag is cleared in finally so a throwing pass cannot block later updates.
     */
    private fun scheduleUpdate() {
        if (updateQueued) return
        updateQueued = true
        SwingUtilities.invokeLater {
            try {
                updateSizingAndScrollbarPolicy()
            } finally {
                updateQueued = false
            }
        }
    }
    
    /**
     * Example: line height 16 and insets 4 + 4 give a cap of 16 * 12 + 8 = 200 and a floor of 24,
     * so content preferring 300 gets a 200-pixel viewport.
     */
    private fun updateSizingAndScrollbarPolicy() {
        val lineHeight = textArea.getFontMetrics(textArea.font).height
        val maxHeight = lineHeight * maxLines + textArea.insets.top + textArea.insets.bottom
        val viewPreferredHeight = textArea.preferredSize.height
        
        // Set minimum height for single line
        val minHeight = lineHeight + textArea.insets.top + textArea.insets.bottom

        // Determine target viewport height (clamped)
        val targetViewportHeight = maxOf(minOf(viewPreferredHeight, maxHeight), minHeight)

        // Adjust scrollbar policy based on actual content preferred height
        scrollPane.verticalScrollBarPolicy = if (viewPreferredHeight > maxHeight + 1) {
            // Content within one pixel of the cap keeps the scrollbar hidden.
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        } else {
            ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
        }

        // Only update if there's a real change to avoid recursive invalidation
        val currentPreferred = scrollPane.preferredSize
        if (currentPreferred.height != targetViewportHeight) {
            scrollPane.preferredSize = Dimension(currentPreferred.width, targetViewportHeight)
            // Minimum and maximum are pinned to the same height so layouts honoring them cannot
            // stretch or squash the viewport; width stays free.
            scrollPane.minimumSize = Dimension(0, targetViewportHeight)
            scrollPane.maximumSize = Dimension(Int.MAX_VALUE, targetViewportHeight)
        }

        // Runs even when the height is unchanged, because the scrollbar policy may have changed.
        revalidate()
    }
}
