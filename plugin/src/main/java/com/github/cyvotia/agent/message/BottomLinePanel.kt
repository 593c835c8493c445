/*
 * Lays out a transparent, non-focusable strip with action button panels on the left and an
 * optional small gray label on the right, and hides the whole strip whenever both sides are empty.
 * The constructor fills both sides through the same replace methods used for later updates, so
 * initial content and updates share one path. Each public method first re-posts itself to the
 * Swing event thread when called from elsewhere. It then clears and rebuilds its side,
 * revalidates, repaints and recomputes visibility. updateActionButtons refreshes whichever button
 * panels are present at that moment.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.configuration.Configuration
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Bottom-line panel that displays toolbar actions on the left side and model information on the right side.
 *
 * @param toolbarActions List of AnAction items to display in the left toolbar area
 * @param toolbarDeveloperActions List of developer AnAction items to display in the left toolbar area
 *   when chat debug tools are enabled
 * @param modelInformation Model information to display in the right side, null to hide
 */
class BottomLinePanel(
  private val toolbarActions: List<AnAction> = emptyList(),
  private val toolbarDeveloperActions: List<AnAction> = emptyList(),
  private val modelInformation: String? = null
) : JPanel(BorderLayout()) {

  // Create left and right panels
  private val leftPanel: JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply {
    // Transparent so the parent background shows through, and not focusable so this container is
    // never a focus stop itself.
    isOpaque = false
    isFocusable = false
  }
  private val rightPanel: JPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
    isOpaque = false
    isFocusable = false
  }

  /**
   * Both side panels already exist as fields at this point, so the replace calls below fill
   * containers that are attached to this panel.
   */
  init {
    isOpaque = false
    isFocusable = false

    // Add left and right panels to the main layout
    add(leftPanel, BorderLayout.WEST)
    // WEST and EAST pin actions and model text to opposite edges, and the center region stays
    // empty between them.
    add(rightPanel, BorderLayout.EAST)

    // Initial population
    replaceToolbarActions(toolbarActions, toolbarDeveloperActions)
    replaceModelInformation(modelInformation)
  }

  /**
   * Replaces all existing toolbar actions with new ones.
   *
   * Thread-safe method that can be called from any thread. If not on EDT,
   * the operation will be scheduled on the Event Dispatch Thread.
   *
   * @param actions New list of AnAction items to display in the left toolbar area
   */
  fun replaceToolbarActions(actions: List<AnAction>, developerActions: List<AnAction> = emptyList()) {
    // Off the event thread, the same arguments are queued and this call returns at once, so the
    // rebuild runs later in queue order with other posted calls.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater { replaceToolbarActions(actions, developerActions) }
      return
    }

    // Clear existing toolbar actions
    leftPanel.removeAll()

    // The developer toolbar appears only when the debug flag is on and developer actions exist. It
    // is added first so it sits leftmost, followed by a one-pixel right-side line and a 5-pixel
    // gap before the regular actions.
    if (Configuration.isChatDebugToolsEnabled() && developerActions.isNotEmpty()) {
      val devToolbar =
          actionButtonsPanel(developerActions).apply {
            border =
                BorderFactory.createCompoundBorder(
                    // TODO: This should take from theme rather than being hardcoded.
                    BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                    BorderFactory.createEmptyBorder(0, 0, 0, 5),
                )
          }
      // TODO: Schedule updates for this toolbar.
      leftPanel.add(devToolbar)
    }

    // Add new toolbar actions if provided
    if (actions.isNotEmpty()) {
      // An empty list adds nothing. If there is no developer toolbar either, the left side ends up
      // with zero components and may hide the whole strip.
      leftPanel.add(actionButtonsPanel(actions))
    }

    // Refresh the panel and update visibility
    leftPanel.revalidate()
    leftPanel.repaint()
    // Called after every rebuild because this side may have just gone from empty to filled or
    // back.
    updateVisibility()
  }

  /**
   * Replaces all existing model information with new one.
   *
   * Thread-safe method that can be called from any thread. If not on EDT,
   * the operation will be scheduled on the Event Dispatch Thread.
   *
   * @param modelInformation New model information to display in the right side, null to hide
   */
  fun replaceModelInformation(modelInformation: String?) {
    // Same deferral as the toolbar method: the label is rebuilt on the event thread with the value
    // captured here.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater { replaceModelInformation(modelInformation) }
      return
    }

    // Clear existing model information from UI
    rightPanel.removeAll()

    // Add new model information label if provided
    if (modelInformation != null) {
      // The text starts gray at one point below the default font size, and both hovering and
      // focusing switch it to the theme foreground.
      val label =
          JLabel(modelInformation).apply {
            // Enable focus for accessibility
            isFocusable = true
            // TODO: This should pull in the current theme instead of defaulting to gray.
            foreground = JBColor.GRAY

            // Slightly smaller version of the default font
            font = font.deriveFont(font.size2D - 1)
            // Add hover effect
            addMouseListener(
                object : MouseAdapter() {
                  override fun mouseEntered(e: MouseEvent) {
                    foreground = JBColor.foreground()
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                  }
                  override fun mouseExited(e: MouseEvent) {
                    // Keeping the highlight while the label owns focus avoids dropping the focus
                    // styling when the pointer leaves; focusLost restores gray later.
                    if (!isFocusOwner) {
                      foreground = JBColor.GRAY
                      cursor = Cursor.getDefaultCursor()
                    }
                  }
                })

            // Add focus listener for accessibility
            addFocusListener(
                object : FocusAdapter() {
                  override fun focusGained(e: FocusEvent) {
                    // TODO: These may not be correct for certain themes.
                    foreground = JBColor.foreground()
                    border = BorderFactory.createLineBorder(JBColor.BLUE, 1)
                  }
                  override fun focusLost(e: FocusEvent) {
                    // TODO: These may not be correct for certain themes.
                    foreground = JBColor.GRAY
                    border = null
                  }
                })
          }
      rightPanel.add(label)
    }

    // Refresh the panel and update visibility
    rightPanel.revalidate()
    rightPanel.repaint()
    updateVisibility()
  }

  /** Updates the enabled state of all currently added action buttons. */
  fun updateActionButtons() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater { updateActionButtons() }
      return
    }
    // Only ActionButtonsPanel children are refreshed, which covers both the developer and the
    // regular toolbar built by actionButtonsPanel.
    leftPanel.components.filterIsInstance<ActionButtonsPanel>().forEach { it.update() }
  }

  /** Updates the visibility of this panel based on whether it has any content to display. */
  private fun updateVisibility() {
    // Example: no actions and null model information leave both counts at 0, so the strip is
    // hidden; a single label on the right is enough to keep it shown.
    val hasContent = (leftPanel.componentCount > 0) || (rightPanel.componentCount > 0)
    isVisible = hasContent
  }

  /**
   * Shared factory so the developer and regular toolbars get the same transparent, non-focusable
   * container.
   */
  private fun actionButtonsPanel(actions: List<AnAction>): ActionButtonsPanel =
      ActionButtonsPanel(actions).apply {
        isOpaque = false
        isFocusable = false
      }
}
