/*
 * Collapses or restores the code block containers inside markdown panes under a given root
 * component. The public method walks the whole hierarchy, and for every MarkdownPane it
 * recursively collects CodeBlockContainer descendants. It then either pins their sizes to zero and
 * hides them, or clears the size overrides and shows them. Each pane is revalidated and repainted
 * once, after all of its blocks have changed.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.message.codeblock.CodeBlockContainer
import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Container
import java.awt.Dimension

/**
 * Helper class for managing code block visibility.
 * Provides semantic methods for showing/hiding code blocks without branching in calling code.
 */
object CodeBlockVisibilityHelper {
  
  /**
   * Sets the visibility of all code block containers within the given component.
   * This is the primary method for controlling code block visibility across the component hierarchy.
   * 
   * @param component The root component to search for MarkdownPane instances
   * @param visible true to show code blocks, false to hide them
   */
  fun setCodeBlocksVisibility(component: Component, visible: Boolean) {
    // Other component types are ignored. A pane nested inside another pane is toggled again, which
    // ends in the same state because only fixed values are assigned.
    UIUtil.forEachComponentInHierarchy(component) { comp ->
      when (comp) {
        is MarkdownPane -> toggleCodeBlocksInMarkdownPane(comp, visible)
      }
    }
  }
  
  /**
   * Toggles code blocks within a single MarkdownPane.
   * This is a private helper method that handles the actual visibility toggling for a specific MarkdownPane.
   * When hiding, code blocks are made invisible with zero size (collapsed).
   * When showing, code blocks are visible with their content.
   */
  private fun toggleCodeBlocksInMarkdownPane(markdownPane: MarkdownPane, visible: Boolean) {
    val codeBlocks = findCodeBlockContainers(markdownPane)
    
    for (codeBlockContainer in codeBlocks) {
      // Set visibility using consistent model - show/hide with layout collapse
      if (visible) {
        // Null removes the overrides, so sizes come from the container's content again; this also
        // drops any sizes set on it before it was hidden.
        codeBlockContainer.preferredSize = null
        codeBlockContainer.minimumSize = null
        codeBlockContainer.maximumSize = null
        codeBlockContainer.isVisible = true
      } else {
        // Pinning preferred, minimum and maximum size to 0x0 in addition to hiding keeps layouts
        // that read the size hints of hidden components from reserving space.
        val collapsedSize = Dimension(0, 0)
        codeBlockContainer.preferredSize = collapsedSize
        codeBlockContainer.minimumSize = collapsedSize
        codeBlockContainer.maximumSize = collapsedSize
        codeBlockContainer.isVisible = false
      }
      
      // Force layout update
      codeBlockContainer.revalidate()
    }
    
    // Force container revalidation only once after all code blocks are processed
    markdownPane.revalidate()
    markdownPane.repaint()
  }
  
  /**
   * Finds all CodeBlockContainer instances within a component hierarchy.
   */
  private fun findCodeBlockContainers(component: Component): List<CodeBlockContainer> {
    val result = mutableListOf<CodeBlockContainer>()
    
    // A matching container is still searched below, so code blocks nested inside another code
    // block are collected too.
    if (component is CodeBlockContainer) {
      result.add(component)
    }
    
    if (component is Container) {
      for (child in component.components) {
        result.addAll(findCodeBlockContainers(child))
      }
    }
    
    return result
  }
}
