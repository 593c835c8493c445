/*
 * Keeps a scroll pane pinned to the bottom as its content grows, until the user scrolls away.
 * Mouse clicks and value adjustments on the vertical scrollbar set and clear the shared isSticky
 * flag. A resize listener on both the scrollbar and the target calls scrollToBottom while that
 * flag is set.
 */
package com.github.cyvotia.ui.manager

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JScrollPane

internal class StickyScrollingManager(
    private val target: JComponent,
    private val scrollPane: JScrollPane,
    private var isSticky: Boolean = true,
) : ScrollingManager(scrollPane) {
    private var lastVerticalValue: Int = 0
    /**
     * Two upward adjustments in a row are needed before pinning is dropped, so a single upward
     * step leaves it pinned.
     */
    private val debounceCount = 2
    private var currentDebounceCount = 0

    init {
        scrollPane.verticalScrollBar.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                e?.point?.let {
                    // A click counts as at the bottom when the scrollbar's value plus extent
                    // reaches its maximum. The count restarts so that earlier upward steps don't
                    // carry over.
                    val bar = scrollPane.verticalScrollBar
                    isSticky = bar.value + bar.visibleAmount >= bar.maximum
                    currentDebounceCount = 0
                }
            }
        })

        // Scrolling up over several consecutive adjustments releases the stickiness;
        // reaching the bottom restores it.
        scrollPane.verticalScrollBar.addAdjustmentListener {
            if (lastVerticalValue > it.value) {
                currentDebounceCount++
            } else {
                // The bottom tolerance is the scrollbar's pixel height, not its extent: with
                // maximum 1000 and height 200, any value of 800 or more re-pins.
                if (it.value >= scrollPane.verticalScrollBar.maximum - scrollPane.verticalScrollBar.height) {
                    isSticky = true
                }
                currentDebounceCount = 0
            }

            // With values 500, 480 and then 460, the count reaches 2, pinning is dropped and the
            // count starts over.
            if (currentDebounceCount >= debounceCount) {
                isSticky = false
                currentDebounceCount = 0
            }

            // This is stored only after the comparison, so the next event is measured against this
            // one.
            lastVerticalValue = it.value
        }

        val scrollOnResizeListener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                if (isSticky) {
                    scrollToBottom()
                }
            }
        }

        // Either resize can change the scroll range, so both re-pin while sticky.
        scrollPane.verticalScrollBar.addComponentListener(scrollOnResizeListener)
        target.addComponentListener(scrollOnResizeListener)
    }
}
