/*
 * Lets editor tabs be dropped on a Swing component through the IDE docking system. After register,
 * the dock manager asks this container for its accept area, then whether a dragged item is wanted,
 * then calls add on drop. A dropped VirtualFile is passed to the file processor tagged as coming
 * from an editor tab and is then activated. Every step logs failures instead of throwing, so a
 * broken drop never breaks the drag itself.
 */
package com.github.cyvotia.context.listeners

import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.CopilotPluginService
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.ui.docking.DockContainer
import com.intellij.ui.docking.DockManager
import com.intellij.ui.docking.DockableContent
import java.awt.Dimension
import java.awt.Point
import javax.swing.JComponent

/**
 * Handles drag-and-drop operations from editor tabs onto the target component.
 * Implements the DockContainer interface to integrate with IntelliJ's docking system.
 * When a file is dragged from an editor tab and dropped onto the target component,
 * this handler passes it to the file processor and activates it in the editor.
 */
class DockContainerHandler(
    private val project: Project,
    private val targetComponent: JComponent,
    private val fileProcessor: FileProcessorService
) : DockContainer {
    companion object {
        private val logger = thisLogger()
    }

    /**
     * Registers this handler with the IntelliJ DockManager to enable drag-and-drop functionality.
     */
    fun register() {
        // If registration fails, the error is only logged and the component just won't accept tab
        // drops.
        try {
            val dockManager = DockManager.getInstance(project)
            // The plugin service is cast to Disposable and given as the parent, so the
            // registration lasts until that service is disposed.
            dockManager.register(this, CopilotPluginService.getInstance(project) as Disposable)
            logger.info("DockContainer registered for component: ${targetComponent.javaClass.simpleName}")
        } catch (e: Exception) {
            logger.error("Failed to register DockContainer", e)
        }
    }

    /**
     * Defines the drop acceptance area using the target component's bounds.
     * An empty area is returned when the component is not displayable or on error.
     */
    override fun getAcceptArea(): RelativeRectangle {
        return try {
            // A component that is not displayable has no screen position. A zero-size rectangle at
            // its origin contains no drop point, which turns drops off without throwing.
            if (!targetComponent.isDisplayable) {
                logger.debug("Target component is not displayable, cannot compute accept area")
                RelativeRectangle(RelativePoint(targetComponent, Point(0, 0)), Dimension(0, 0))
            } else {
                val acceptArea = RelativeRectangle(targetComponent)

                logger.info("Accept area computed successfully: bounds=${targetComponent.bounds}")
                acceptArea
            }
        } catch (ex: Exception) {
            logger.error("Error computing accept area for DockContainer", ex)

            // Besides the log entry, the user gets an error notification. The same empty area is
            // returned, so drops are refused.
            val notification =
                CopilotNotifications.createFullContentNotification(
                    "GitHub Copilot",
                    "Drag file from editor tab failed. See log for more details.",
                    NotificationType.ERROR,
                    true
                )
            notification.notify(project)

            RelativeRectangle(RelativePoint(targetComponent, Point(0, 0)), Dimension(0, 0))
        }
    }

    /**
     * Determines whether to accept dragged content.
     * Only VirtualFile content is accepted, all other content types are denied.
     */
    override fun getContentResponse(content: DockableContent<*>, point: RelativePoint?): ContentResponse {
        // Only file-backed tabs are accepted, with a copy response rather than a move. Anything
        // else is denied and never reaches add.
        return if (content.key is VirtualFile) {
            logger.info("Content is VirtualFile: ${(content.key as VirtualFile).name} (path: ${(content.key as VirtualFile).path}), returning ACCEPT_COPY")
            ContentResponse.ACCEPT_COPY
        } else {
            logger.info("Content is not VirtualFile, returning DENY")
            ContentResponse.DENY
        }
    }

    /**
     * Returns the target component that accepts drops.
     */
    override fun getContainerComponent(): JComponent {
        return targetComponent
    }

    /**
     * Processes the file when dropped from an editor tab, then activates it in the editor.
     */
    override fun add(content: DockableContent<*>, dropTarget: RelativePoint?) {
        try {
            // A non-file key yields null, so the activation below is skipped.
            val file = when (val key = content.key) {
                is VirtualFile -> {
                    logger.info("Processing VirtualFile: ${key.name} (path: ${key.path})")
                    // If processing throws, the catch below skips activation, so only a processed
                    // file is brought to the front.
                    fileProcessor.processFile(key, "Editor Tab")
                    logger.info("File processed successfully: ${key.name}")
                    key
                }
                else -> {
                    logger.info("Content key is not VirtualFile, skipping processing")
                    null
                }
            }

            // After processing the file, activate it in the editor
            file?.let {
                logger.info("Activating file in editor: ${it.name}")
                fileProcessor.activateFileInEditor(it)
            }
        } catch (e: Exception) {
            // Exceptions are swallowed after logging so a failing processor does not break the
            // docking system's drop handling.
            logger.error("Error processing dockable content", e)
        }
    }

    /**
     * This handler is never considered empty as it represents a persistent drop target.
     */
    override fun isEmpty(): Boolean = false

    /**
     * Nothing to close for this persistent handler.
     */
    override fun closeAll() {
    }

    /**
     * This handler is never disposed when empty.
     */
    override fun isDisposeWhenEmpty(): Boolean = false
}
