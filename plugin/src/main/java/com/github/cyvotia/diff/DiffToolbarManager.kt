/*
 * Keeps a floating toolbar with Keep, Undo and navigation controls above the selected editor while
 * its file has a pending diff in DiffService. A change of editor selection runs updateToolbars,
 * which removes every toolbar and then shows one for the selected editor if its file has a pending
 * diff. Releasing an editor hides that editor's toolbar. Each toolbar is a DiffToolbarComponent
 * inside a non-focusable JBPopup, tracked in the toolbars map by editor. When the editor is
 * resized or moved, the popup is rebuilt after a debounce; when the IDE frame moves, existing
 * popup windows are only relocated, and the frame listener lives from the first toolbar until the
 * map is empty.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.CopilotPluginService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Alarm
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.SwingUtilities

class DiffToolbarManager(private val project: Project, private val diffService: DiffService) {
    /**
     * One entry per editor that has a toolbar. showToolbar refuses to add a second one and
     * hideToolbar removes the entry, so the key set is the set of live toolbars.
     */
    private val toolbars = mutableMapOf<Editor, ToolbarData>()
    /**
     * Runs its requests on the Swing thread and is tied to the project's lifetime. One alarm
     * serves every editor, so a refresh scheduled for one editor cancels a pending refresh for any
     * other.
     */
    private val resizeAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, project)
    /**
     * Quiet period, in milliseconds, after the last resize or move event before a rebuild runs.
     */
    private val RESIZE_DELAY_MS = 150

    /**
     * Remembers which frame the move listener was added to, so removeWindowListener detaches it
     * from that same window.
     */
    private var ideWindow: Window? = null
    private var windowListener: ComponentAdapter? = null

    /**
     * Holds everything needed to tear down one toolbar. component and popup are vars because
     * refreshToolbar swaps in new ones.
     */
    private inner class ToolbarData(
        val editor: Editor,
        val file: VirtualFile,
        var component: DiffToolbarComponent,
        var popup: JBPopup,
        var resizeListener: ComponentAdapter
    ) {
        /**
         * Releases the component, closes the popup and detaches the resize listener from the
         * editor so it stops scheduling refreshes.
         */
        fun dispose() {
            try {
                component.dispose()
                popup.cancel()
                editor.component.removeComponentListener(resizeListener)
            } catch (e: Exception) {
                // Ignore if disposal fails
            }
        }
    }

    init {
        // Any selection change in the project's file editors re-evaluates which toolbar should be
        // shown.
        val messageBusConnection = project.messageBus.connect()

        messageBusConnection.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    updateToolbars()
                }
            }
        )

        // The plugin service is the parent disposable, so this listener is removed when that
        // service is disposed. Until then, a released editor never keeps an entry in the map.
        EditorFactory.getInstance().addEditorFactoryListener(
            object : EditorFactoryListener {
                override fun editorReleased(event: EditorFactoryEvent) {
                    hideToolbar(event.editor)
                }
            },
            CopilotPluginService.getInstance(project) as Disposable
        )
    }

    /**
     * Does nothing if the editor already has a toolbar or the file has no diff handler.
     */
    fun showToolbar(editor: Editor, file: VirtualFile) {
        if (toolbars.containsKey(editor)) return

        try {
            val diffHandler = diffService.getDiffHandler(file) ?: return

            // Keep and Undo act on the whole file through the service. Navigation and block info
            // use the handler captured here.
            val component = DiffToolbarComponent(
                editor,
                { diffService.acceptChanges(file) },
                { diffService.discardChanges(file) },
                { diffHandler.navigateToNextDiffBlock() },
                { diffHandler.navigateToPreviousDiffBlock() },
                { diffHandler.getCurrentDiffBlockInfo() }
            )

            // The popup cannot take focus, so typing stays in the editor. Clicking outside,
            // deactivating the window or pressing Escape does not close it; only hideToolbar or
            // refreshToolbar does.
            val popup = JBPopupFactory.getInstance()
                .createComponentPopupBuilder(component, null)
                .setFocusable(false)
                .setCancelOnClickOutside(false)
                .setCancelOnWindowDeactivation(false)
                .setCancelKeyEnabled(false)
                .setShowBorder(false)
                .setShowShadow(true)
                .setResizable(false)
                .setMovable(false)
                .setMinSize(component.preferredSize)
                .createPopup()

            component.popup = popup

            // Moving or resizing the editor changes where the toolbar belongs. The map check makes
            // events that arrive after hideToolbar do nothing.
            val resizeListener = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    if (toolbars.containsKey(editor)) {
                        debouncedRefreshToolbar(editor)
                    }
                }

                override fun componentMoved(e: ComponentEvent) {
                    if (toolbars.containsKey(editor)) {
                        debouncedRefreshToolbar(editor)
                    }
                }
            }
            editor.component.addComponentListener(resizeListener)

            val toolbarData = ToolbarData(editor, file, component, popup, resizeListener)
            // The entry is stored before the popup is shown, so listener callbacks that fire right
            // away can find it.
            toolbars[editor] = toolbarData

            // Adds the frame listener only once; later calls return early.
            setupWindowListener()

            val position = component.calculatePosition()
            showPopupAtPosition(popup, position)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each call restarts the timer, so a burst of events gives one refresh 150 ms after the last
     * one. For example, a drag that fires an event every 20 ms causes a single rebuild after the
     * drag ends.
     */
    private fun debouncedRefreshToolbar(editor: Editor) {
        resizeAlarm.cancelAllRequests()
        resizeAlarm.addRequest({
            refreshToolbar(editor)
        }, RESIZE_DELAY_MS)
    }

    /**
     * Rebuilds the component and popup instead of moving them, so size and position are computed
     * again for the new editor bounds.
     */
    private fun refreshToolbar(editor: Editor) {
        SwingUtilities.invokeLater {
            val toolbarData = toolbars[editor] ?: return@invokeLater

            try {
                // Skips a popup that is not showing, so a refresh never brings back a hidden
                // toolbar.
                if (!toolbarData.popup.isVisible) {
                    return@invokeLater
                }

                // If the handler lookup below returns null, the entry keeps this cancelled popup.
                // Later refreshes and repositions then skip it because isVisible is false.
                toolbarData.popup.cancel()

                val diffHandler = diffService.getDiffHandler(toolbarData.file) ?: return@invokeLater
                val newComponent = DiffToolbarComponent(
                    editor,
                    { diffService.acceptChanges(toolbarData.file) },
                    { diffService.discardChanges(toolbarData.file) },
                    { diffHandler.navigateToNextDiffBlock() },
                    { diffHandler.navigateToPreviousDiffBlock() },
                    { diffHandler.getCurrentDiffBlockInfo() }
                )

                val newPopup = JBPopupFactory.getInstance()
                    .createComponentPopupBuilder(newComponent, null)
                    .setFocusable(false)
                    .setCancelOnClickOutside(false)
                    .setCancelOnWindowDeactivation(false)
                    .setCancelKeyEnabled(false)
                    .setShowBorder(false)
                    .setShowShadow(true)
                    .setResizable(false)
                    .setMovable(false)
                    .setMinSize(newComponent.preferredSize)
                    .createPopup()

                // The old component is disposed only after the new popup exists. The entry is then
                // updated so hideToolbar disposes the current pair.
                toolbarData.component.dispose()

                newComponent.popup = newPopup

                toolbarData.component = newComponent
                toolbarData.popup = newPopup

                val position = newComponent.calculatePosition()
                showPopupAtPosition(newPopup, position)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called when the IDE frame moves. It only moves the existing popup windows and does not
     * rebuild them.
     */
    private fun repositionAllToolbars() {
        toolbars.values.forEach { toolbarData ->
            repositionToolbar(toolbarData)
        }
    }

    /**
     * Leaves the map unchanged for an editor with no toolbar. Removing the last toolbar also
     * detaches the frame listener.
     */
    fun hideToolbar(editor: Editor) {
        toolbars[editor]?.dispose()
        toolbars.remove(editor)

        if (toolbars.isEmpty()) {
            removeWindowListener()
        }
    }

    /**
     * Deferred with invokeLater so the file editor manager reflects the new selection. If there is
     * no selected text editor, it returns before hiding anything, so existing toolbars stay.
     */
    fun updateToolbars() {
        ApplicationManager.getApplication().invokeLater {
            try {
                val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeLater
                // The keys are copied first because hideToolbar removes entries during the loop.
                val editorsToHide = toolbars.keys.toList()
                editorsToHide.forEach { hideToolbar(it) }

                val selectedFiles = FileEditorManager.getInstance(project).selectedFiles
                // The editor and the file come from separate queries: the selected text editor and
                // the first selected file.
                val currentFile = selectedFiles.firstOrNull() ?: return@invokeLater

                if (diffService.hasPendingDiff(currentFile)) {
                    showToolbar(editor, currentFile)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupWindowListener() {
        if (windowListener != null) return

        // If no parent window is found, windowListener stays null, so the next showToolbar tries
        // again.
        val ideFrame = WindowManager.getInstance().suggestParentWindow(project)
        if (ideFrame != null) {
            ideWindow = ideFrame
            windowListener = object : ComponentAdapter() {
                override fun componentMoved(e: ComponentEvent) {
                    repositionAllToolbars()
                }
            }
            ideFrame.addComponentListener(windowListener)
        }
    }

    private fun removeWindowListener() {
        windowListener?.let { listener ->
            ideWindow?.removeComponentListener(listener)
        }
        windowListener = null
        ideWindow = null
    }

    /**
     * Moves the popup's window straight to the newly computed screen point and keeps the same
     * component and popup.
     */
    private fun repositionToolbar(toolbarData: ToolbarData) {
        SwingUtilities.invokeLater {
            try {
                if (!toolbarData.popup.isVisible) {
                    return@invokeLater
                }

                val newPosition = toolbarData.component.calculatePosition()
                val screenPoint = newPosition.screenPoint
                // If the popup content has no window ancestor, nothing is moved.
                val popupWindow = SwingUtilities.getWindowAncestor(toolbarData.popup.content)
                popupWindow?.setLocation(screenPoint)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Turns the position into a point relative to the IDE frame before showing the popup. If there
     * is no frame, it uses the position as given.
     */
    private fun showPopupAtPosition(popup: JBPopup, position: RelativePoint) {
        val ideFrame = WindowManager.getInstance().suggestParentWindow(project)
        if (ideFrame != null) {
            val point = position.getPoint(ideFrame)
            val relativePoint = RelativePoint(ideFrame, point)
            popup.show(relativePoint)
        } else {
            popup.show(position)
        }
    }
}
