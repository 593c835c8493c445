/*
 * Displays a directory from a chat reference as a label showing its icon and name, with the full
 * path as a tooltip; clicks on it do nothing. The companion's from method resolves the reference
 * URI to a VirtualFile and returns null unless the result is a directory, so components built
 * through it always wrap a directory. The file-level getIcon is evaluated as a superclass
 * constructor argument, before the init block runs, and it calls IconUtil.getIcon with flags 0 for
 * the given project.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.agent.message.references.AbstractReferenceComponent
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.IconUtil
import java.awt.event.MouseEvent
import javax.swing.Icon

/**
 * Represents a directory reference in the chat UI.
 *
 * This class is a specialized component that displays directory references. It shows
 * the directory name and its icon.
 */
class DirectoryReferenceComponent(private val project: Project, private val directory: VirtualFile) :
  AbstractReferenceComponent(getIcon(directory, project), directory.name) {

  /**
   * Initialization block.
   *
   * Initializes the UI component and sets the tooltip.
   */
  init {
    // Initialize the UI component with the panel layout/style
    initialize()
    // Set tooltip showing the full path when user hovers over the label
    toolTipText = directory.path
  }

  /**
   * Mouse click event handler.
   *
   * When the user clicks on the label, this method is called.
   * Here we don't need to handle clicks, so we leave this method empty.
   *
   * @param e The mouse event object containing click information
   */
  override fun mouseClicked(e: MouseEvent) {
    // Directory references are not clickable, so no action is performed
  }

  /**
   * Defines a factory method for creating DirectoryReferenceComponent instances.
   */
  companion object {
    /**
     * Factory method that creates a DirectoryReferenceComponent from a DirectoryChatReference.
     *
     * The method resolves the URI from the Directory reference and converts it to a VirtualFile.
     * If the URI cannot be resolved or does not point to a directory, returns null.
     *
     * @param project The current IDE project instance
     * @param reference The directory reference containing the URI
     * @return A DirectoryReferenceComponent instance, or null if the URI cannot be resolved to a directory
     */
    fun from(project: Project, reference: DirectoryChatReference): DirectoryReferenceComponent? {
      // Resolve the URI to a VirtualFile
      val virtualFile = reference.uri.toVirtualFileByUrlOrNull() ?: return null

      // Make sure it's a directory
      if (!virtualFile.isDirectory) {
        // Plain files are rejected in the same way as unresolvable URIs, so callers get null in
        // both cases and cannot tell them apart.
        return null
      }

      // Create and return the component
      return DirectoryReferenceComponent(project, virtualFile)
    }
  }
}

// Icon shown for the directory in the given project
internal fun getIcon(directory: VirtualFile, project: Project): Icon = IconUtil.getIcon(directory, 0, project)
