/*
 * Keeps a scroll pane pinned to its bottom while content grows, and lets go once the user scrolls
 * up. Three listeners share isSticky, lastVerticalValue and currentDebounceCount. Clicks on the
 * bar set stickiness from the bar's position. Adjustment events clear it after two decreases in a
 * row and set it again on reaching the bottom. Resizes of the bar or the target call the inherited
 * scrollToBottom only while sticky.
 */
package com.github.cyvotia.ui.manager

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JScrollPane

/**
 * Represents a scroll manager that can dynamically change stickiness (ie. ability to auto-scroll to bottom) based on user interaction.
 */
class StickyScrollingManager(private val target: JComponent, private val scrollPane: JScrollPane, private var isSticky: Boolean = true) : ScrollingManager(scrollPane) {
    private var lastVerticalValue = 0
    /**
     * This is the number of decreasing adjustments in a row that clears stickiness, so one
     * decrease alone leaves isSticky unchanged.
     */
    private val debounceCount = 2
    private var currentDebounceCount = 0

    init {
        this.scrollPane.verticalScrollBar.addMouseListener(object: MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                e?.point?.let {
                    // A click on the bar decides stickiness by whether the bar's value plus extent
                    // reaches its maximum.
                    this@StickyScrollingManager.isSticky = this@StickyScrollingManager.scrollPane.verticalScrollBar.let { bar -> bar.value + bar.visibleAmount >= bar.maximum }
                    this@StickyScrollingManager.currentDebounceCount = 0
                }
            }
        })
        this.scrollPane.verticalScrollBar.addAdjustmentListener {
            if (this.lastVerticalValue > it.value) {
                this.currentDebounceCount += 1
            } else {
                // Here the bottom means within the bar's height of maximum: with maximum 1000 and
                // height 200, any value from 800 up makes the pane sticky again.
                if (it.value >= this.scrollPane.verticalScrollBar.maximum - this.scrollPane.verticalScrollBar.height) {
                    this.isSticky = true
                }
                this.currentDebounceCount = 0
            }
            if(this.currentDebounceCount >= this.debounceCount) {
                this.isSticky = false
                this.currentDebounceCount = 0
            }
            this.lastVerticalValue = it.value
        }
        val scrollOnResizeListener = object: ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                if (this@StickyScrollingManager.isSticky) {
                    this@StickyScrollingManager.scrollToBottom()
                }
            }
        }
        this.scrollPane.verticalScrollBar.addComponentListener(scrollOnResizeListener)
        // Because both components share one listener, resizing either the bar or the target
        // scrolls back to the bottom.
        this.target.addComponentListener(scrollOnResizeListener)
    }
}
