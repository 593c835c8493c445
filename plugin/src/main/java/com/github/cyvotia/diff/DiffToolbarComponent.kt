/*
 * Builds a floating toolbar panel for reviewing diff blocks, with keep-all and undo-all buttons,
 * previous and next navigation buttons, and an "X of N" label. Every button action is a callback
 * passed in by the owner, and the two bulk actions first cancel the optional popup and then run
 * their callback. A Swing timer polls getDiffBlockInfo every 200 ms to refresh the label, and it
 * keeps running until dispose is called. getPreferredSize and calculatePosition together set the
 * toolbar's size and place it at the bottom centre of the editor.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.util.ButtonUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Point
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.Timer

/**
 * Toolbar component for diff review operations.
 *
 * This component provides:
 * - Accept/Discard all buttons
 * - Navigation buttons (previous/next diff block)
 * - Position indicator (X of N)
 */
class DiffToolbarComponent(
    val editor: Editor,
    val onAccept: () -> Unit,
    val onDiscard: () -> Unit,
    val onNextDiffBlock: () -> Unit,
    val onPreviousDiffBlock: () -> Unit,
    val getDiffBlockInfo: () -> Pair<Int, Int>,
    var popup: JBPopup? = null
) : JPanel(FlowLayout(FlowLayout.CENTER, JBUI.scale(10), 0)) {

    private val acceptButton: JButton
    private val discardButton: JButton
    private val previousButton: JButton
    private val nextButton: JButton
    private val positionLabel: JLabel
    private val updateTimer: javax.swing.Timer

    init {
        // Create buttons with standardized colors from DiffConstants
        acceptButton = ButtonUtils.createButton(
            "Keep All",
            bgColor = DiffConstants.Colors.ACCEPT_BUTTON,
            hoverColor = DiffConstants.Colors.ACCEPT_BUTTON_HOVER,
            action = { popup?.cancel(); onAccept() },
            height = editor.lineHeight
        )

        discardButton = ButtonUtils.createButton(
            "Undo All",
            bgColor = DiffConstants.Colors.DISCARD_BUTTON,
            hoverColor = DiffConstants.Colors.DISCARD_BUTTON_HOVER,
            action = { popup?.cancel(); onDiscard() },
            height = editor.lineHeight
        )

        // The navigation buttons leave the popup open, so the user can keep stepping through
        // blocks.
        previousButton = ButtonUtils.createButton(
            icon = AllIcons.Actions.PreviousOccurence,
            bgColor = DiffConstants.Colors.TOOLBAR_BUTTON_BG,
            hoverColor = DiffConstants.Colors.TOOLBAR_BUTTON_HOVER,
            action = { onPreviousDiffBlock() },
            height = editor.lineHeight
        )

        nextButton = ButtonUtils.createButton(
            icon = AllIcons.Actions.NextOccurence,
            bgColor = DiffConstants.Colors.TOOLBAR_BUTTON_BG,
            hoverColor = DiffConstants.Colors.TOOLBAR_BUTTON_HOVER,
            action = { onNextDiffBlock() },
            height = editor.lineHeight
        )

        // Create position label
        positionLabel = JLabel("", SwingConstants.CENTER).apply {
            font = JBUI.Fonts.label(11f).deriveFont(Font.BOLD)
            foreground = DiffConstants.Colors.TOOLBAR_TEXT_COLOR
            isOpaque = false
        }

        // Update timer to refresh position label
        updateTimer = javax.swing.Timer(200) {
            updatePositionLabel()
        }

        // Build toolbar layout
        isOpaque = true
        background = DiffConstants.Colors.TOOLBAR_BG
        border = JBUI.Borders.empty(5)
        add(acceptButton)
        add(discardButton)
        add(previousButton)
        add(positionLabel)
        add(nextButton)

        // Initial position update
        updatePositionLabel()

        // Start the update timer
        updateTimer.start()
    }

    override fun getPreferredSize(): Dimension {
        val maxButtonHeight = maxOf(
            acceptButton.preferredSize.height,
            discardButton.preferredSize.height,
            previousButton.preferredSize.height,
            nextButton.preferredSize.height
        )

        // Height is the tallest button plus a scaled 10, which matches the 5-pixel empty border
        // above and below.
        val toolbarHeight = maxButtonHeight + JBUI.scale(10)
        // The label's width is not measured; a fixed scaled 60 is added for it, plus four scaled
        // gaps of 10 for the FlowLayout spacing between the five components and a further 10 for
        // the left and right border. At scale 1, with buttons 80, 80, 30 and 30 wide, this gives
        // 220 + 60 + 40 + 10 = 330.
        val horizontalWidth = acceptButton.preferredSize.width +
                discardButton.preferredSize.width +
                previousButton.preferredSize.width +
                nextButton.preferredSize.width +
                JBUI.scale(60) +
                JBUI.scale(10) * 4 +
                JBUI.scale(10)

        return Dimension(horizontalWidth, toolbarHeight)
    }

    /**
     * Update the position label showing "X of N" diff blocks.
     */
    private fun updatePositionLabel() {
        val (current, total) = getDiffBlockInfo()
        // The label is empty when there are no blocks, and for (2, 5) it reads "2 of 5"; the font
        // and colour are reapplied on every tick.
        positionLabel.text = if (total > 0) "$current of $total" else ""
        positionLabel.font = JBUI.Fonts.label(11f).deriveFont(Font.BOLD)
        positionLabel.foreground = DiffConstants.Colors.TOOLBAR_TEXT_COLOR
    }

    /**
     * Calculate the screen position where the toolbar should be displayed.
     * Centers it horizontally near the bottom of the editor.
     */
    fun calculatePosition(): RelativePoint {
        val editorComponent = editor.component
        // Both coordinates are relative to the editor component: for an 800 x 600 editor and a 330
        // x 34 toolbar, x = 400 - 165 = 235 and y = 600 - (30 + 34) = 536.
        val x = editorComponent.width / 2 - preferredSize.width / 2
        val bottomOffset = JBUI.scale(30) + preferredSize.height
        val y = editorComponent.height - bottomOffset
        return RelativePoint(editorComponent, Point(x, y))
    }
    /**
     * Clean up resources when the component is disposed.
     */
    fun dispose() {
        // Stops the polling timer; the owner must call this when the toolbar is discarded, since
        // nothing else in this class stops it.
        updateTimer.stop()
    }
}
