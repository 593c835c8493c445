/*
 * Keeps an ordered list of components that sets the Tab and Shift+Tab order for the inline chat
 * panel, apart from how the Swing tree is laid out. Components are added one at a time or by a
 * recursive walk of a container that collects action buttons and collapsible panels in tree order.
 * Lookups step through that list, skip hidden entries and return null at either end instead of
 * wrapping.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.ui.component.KeyboardAccessibleActionButton
import java.awt.Component
import java.awt.Container
import java.awt.FocusTraversalPolicy

/**
 * Focus traversal policy for inline chat panel.
 * Handles Tab navigation between all interactive elements (buttons and expandable panels).
 * Supports dynamically added components.
 */
class InlineChatFocusPolicy : FocusTraversalPolicy() {

    /**
     * Insertion order is traversal order; duplicates are kept and indexOf only sees the first one.
     */
    private val components = mutableListOf<Component>()

    /**
     * Add a component to the traversal order.
     */
    fun addComponent(component: Component) {
        components.add(component)
    }

    /**
     * Add all focusable components from a container recursively.
     * Recursively searches the entire component tree for CollapsiblePanel and KeyboardAccessibleActionButton instances.
     */
    fun addComponents(container: Container) {
        // A match is added before its children are walked, so a collapsible panel comes before the
        // buttons inside it.
        container.components.forEach { component ->
            if (component is KeyboardAccessibleActionButton || component is CollapsiblePanel) {
                components.add(component)
            }

            // Recursively process child containers
            if (component is Container) {
                // A matching component that is also a Container is both added and searched.
                addComponents(component)
            }
        }
    }

    override fun getComponentAfter(aContainer: Container?, aComponent: Component?): Component? {
        val index = components.indexOf(aComponent)
        val nextIndex = when {
            // An untracked component, including null, has no successor.
            index == -1 -> null
            index == components.size - 1 -> null
            else -> index + 1
        }
        var nextComponent = nextIndex?.let { components[it] }

        // Skip invisible components recursively
        if (nextComponent?.isVisible != true && nextComponent != null) {
            // Continues from the hidden entry: with [a, b hidden, c], after a yields b, then
            // recursion returns c; if every later entry is hidden the result is null.
            nextComponent = getComponentAfter(aContainer, nextComponent)
        }
        return nextComponent
    }

    override fun getComponentBefore(aContainer: Container?, aComponent: Component?): Component? {
        val index = components.indexOf(aComponent)
        val prevIndex = when {
            index == -1 -> null
            index == 0 -> null
            else -> index - 1
        }
        var prevComponent = prevIndex?.let { components[it] }

        // Skip invisible components recursively
        if (prevComponent?.isVisible != true && prevComponent != null) {
            // Mirrors the forward case, so with [a, b hidden, c] the entry before c is a.
            prevComponent = getComponentBefore(aContainer, prevComponent)
        }
        return prevComponent
    }

    override fun getFirstComponent(aContainer: Container?): Component? {
        // Returns the first entry whether or not it is visible.
        return if (components.isEmpty()) null else components.first()
    }

    override fun getLastComponent(aContainer: Container?): Component? {
        return if (components.isEmpty()) null else components.last()
    }

    override fun getDefaultComponent(aContainer: Container?): Component? {
        return getFirstComponent(aContainer)
    }

    /**
     * Find the next visible component after the current focus owner.
     * Returns null when the focus owner is the last element or not tracked.
     */
    fun findNextFocusableComponent(): Component? {
        // A null owner, or a child of a tracked panel, is not in the list, so the result is null.
        val currentFocus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        return getComponentAfter(null, currentFocus)
    }

    /**
     * Find the previous visible component before the current focus owner.
     * Returns null when the focus owner is the first element or not tracked.
     */
    fun findPreviousFocusableComponent(): Component? {
        val currentFocus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        return getComponentBefore(null, currentFocus)
    }
}
