/*
 * Renders the outcome of a built-in tool call, deciding whether a details section exists and what
 * text it shows. hasExpandableContent and createDetailsContent use the same priority: a meaningful
 * error, then the fallback text, then the result text on success. Status, error and results come
 * from BaseToolContentRenderer. getStatusSuffix adds a short label for failed or cancelled calls.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.intellij.openapi.project.Project

import java.awt.BorderLayout

import javax.swing.JPanel

/**
 * Specialized renderer for built-in tools.
 *
 * The details show a meaningful error, the fallback error text, or the result text on success.
 */
class BuiltInToolRenderer(
      project: Project,
      status: ToolCallStatus,
      error: String?,
      results: List<ToolCallResultData>?,
      /** Fallback error text shown when the error message is not meaningful. */
      private val expandableContent: String?,
) : BaseToolContentRenderer(project, status, error, results) {

      /**
       * Only ERROR and SUCCESS can be expandable; any other status always returns false.
       */
      override fun hasExpandableContent(): Boolean {
            // On error, expandable if the error message is meaningful or there is fallback text
            if (status == ToolCallStatus.ERROR) {
                  // ToolCallUtils decides whether the error text is worth showing; if not, the
                  // fallback text is checked next.
                  if (ToolCallUtils.isErrorMeaningful(error)) {
                        return true
                  }
                  // Check if expandableContent exists
                  if (!expandableContent.isNullOrBlank()) {
                        return true
                  }
            }

            // For success, check if there's result content
            if (status == ToolCallStatus.SUCCESS && hasResultContent()) {
                  return true
            }

            return false
      }

      /**
       * Produces an empty transparent panel when no text qualifies, so callers always get a
       * non-null component.
       */
      override fun createDetailsContent(): JPanel {
            val panel = JPanel(BorderLayout())
            panel.isOpaque = false

            // Get content to display (priority: meaningful error > expandableContent > results)
            val contentText =
                  when {
                        // Meaningful error message takes precedence
                        status == ToolCallStatus.ERROR && ToolCallUtils.isErrorMeaningful(error) -> "Error: $error"

                        // Fall back to expandableContent if error is not meaningful
                        status == ToolCallStatus.ERROR && !expandableContent.isNullOrBlank() -> "Error: $expandableContent"

                        // For success, show result content
                        status == ToolCallStatus.SUCCESS && hasResultContent() -> extractResultText()

                        // Otherwise nothing to show
                        else -> null
                  }

            // Only add content area if we have text to show
            if (!contentText.isNullOrBlank()) {
                  // The whole chosen text goes into one text area centered in the panel.
                  val contentPanel = ToolContentComponents.createTextArea(contentText)
                  panel.add(contentPanel, BorderLayout.CENTER)
            }

            return panel
      }

      /**
       * For example, ERROR gives " - failed", CANCELLED gives " - cancelled", and SUCCESS gives an
       * empty suffix.
       */
      override fun getStatusSuffix(): String =
            when (status) {
                  ToolCallStatus.ERROR -> " - failed"
                  ToolCallStatus.CANCELLED -> " - cancelled"
                  else -> ""
            }
}
